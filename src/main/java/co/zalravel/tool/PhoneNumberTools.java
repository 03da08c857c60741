/*
 * Turns phone numbers that the user typed or stored into digit-only international form, turns them
 * back into a national form, and formats them for display. Two static tables drive this: countries
 * maps keys to a calling code and to IDD and trunk prefixes, and countryRules attaches regex sets
 * and ordered lists of related countries to some of those keys. normalizeNumber cleans the input
 * and then either hands it to CountryRule.normalizeNationalNumber, which strips IDD prefixes and
 * tries each related country's patterns before adding that country's code, or just swaps a trunk
 * prefix for the calling code. formatPhoneNumber takes its own path, falling back through Korean,
 * US and Japanese domestic patterns when the user's country gives no answer. Both tables are
 * filled in static blocks when the class loads, countries first, and the remaining helpers wrap
 * libphonenumber and the platform PhoneNumberUtils or strip prefixes listed in carrierCodeTable.
 */
package co.zalravel.tool;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for normalizing and formatting phone numbers per country.
 * */
public class PhoneNumberTools {

    /**
     * Used as the log tag when normalizeNationalNumber reports a country code 1 number whose
     * remainder is not NANP.
     */
    public static final String TAG = PhoneNumberTools.class.getSimpleName();

    /**
     * Resolved once when the class loads. CountryInfo.getName reads string resources through this
     * instance on every call.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Also resolved once at class load. The SIM country ISO it reports is upper-cased with
     * Locale.US before any lookup, because the keys in countries and countryRules are upper case.
     */
    public static final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * The patterns in this block that the methods use are applied with Matcher.matches(), so each
     * one must span the whole digit string. Because of that, ^ and $ do not change any result, and
     * an unanchored pattern such as vietnamServicePattern still needs a full match.
     */
    static Pattern nanpLocalPattern = Pattern.compile("^1[0-9]{9,}");
    static Pattern nanpSpecialPattern = Pattern.compile("^1(544|577|588|599|688)[0-9]{4,}");
    static Pattern puertoRicoPattern = Pattern.compile("^1787[0-9]{3,}");
    static Pattern canadianNanpAreaCodes = Pattern.compile("^1(204|250|289|306|403|416|418|450|506|514|519|604|613|647|705|709|778|780|807|819|902|905)[0-9]{4,}");
    static Pattern mobile770Pattern = Pattern.compile("^770[01257]+[0-9]*");
    static Pattern russia79Pattern = Pattern.compile("^79");
    /**
     * A trunk 0, then area code 2 or one of the listed two-digit codes, then 7 or 8 digits. For
     * example, "0212345678" matches as 0, 2 and 8 digits. In formatPhoneNumber a match replaces
     * the leading 0 with 82, giving "82212345678".
     */
    static Pattern koreaLandlinePattern = Pattern.compile("^0(2|31|32|33|41|42|43|44|49|51|52|53|54|55|61|62|63|64)[0-9]{7,8}$");
    static Pattern koreaOtherLandlinePattern = Pattern.compile("^(030|050|060|070|080)[0-9]{7,8}$");
    /**
     * 01 followed by 8 or 9 digits, so 10 or 11 digits in all. "01012345678" matches.
     * isValidForCountry uses this as the whole test for KR, so a Korean landline number is
     * reported as invalid there.
     */
    static Pattern koreaMobilePattern = Pattern.compile("^01[0-9]{8,9}$");
    /**
     * Exactly three digits, 1 then 0, 1, 2, 3 or 8, then any digit. For example, "112" and "131"
     * match but "150" does not. formatPhoneNumber checks this before the US and Japanese short
     * patterns, so these codes always get 82.
     */
    static Pattern koreaSpecialPattern = Pattern.compile("^1[01238][0-9]$");
    /**
     * Eight digits beginning 13 through 19, such as "15881234". formatPhoneNumber and
     * normalizeNationalNumber both use it to separate these numbers from an eight-digit mobile
     * body, which gets a 10 or 010 prefix instead.
     */
    static Pattern koreaEightDigitPattern = Pattern.compile("^1[3-9][0-9]{6}$");
    static Pattern koreaTrunklessPattern = Pattern.compile("^13[0356789][0-9]$");
    /**
     * The KR rule's set. matchesAnyPattern tries the entries in this order and stops at the first
     * full match. Only the boolean result is used, so the order affects speed, not the outcome.
     */
    static Pattern[] koreaPatterns = new Pattern[] {
            koreaLandlinePattern, koreaOtherLandlinePattern, koreaMobilePattern,
            koreaSpecialPattern, koreaEightDigitPattern, koreaTrunklessPattern  };
    /**
     * An optional three-digit area code, then a three-digit exchange and four digits, where the
     * area code and exchange start with 2 to 9, so 7 or 10 digits. "2125551234" and "5551234"
     * match, but "1125551234" and "12125551234" do not. That is why callers test the part after a
     * leading 1 separately.
     */
    static Pattern usNumberPattern = Pattern.compile("^([2-9][0-9]{2})?[2-9][0-9]{2}[0-9]{4}$");
    /**
     * N11 short codes: "911" and "411" match, while "111" and "011" do not.
     */
    static Pattern usShortPattern = Pattern.compile("^[2-9]11$");
    static Pattern[] usPatterns = new Pattern[] {
            usNumberPattern, usShortPattern };
    /**
     * Ten digits: 0, then 1 to 9, then eight more. For example, "0312345678" matches.
     * formatPhoneNumber replaces the leading 0 of a match with 81.
     */
    static Pattern japanLandlinePattern = Pattern.compile("^0[1-9][0-9]{8}$");
    /**
     * Eleven digits starting 050, 070, 080 or 090, such as "09012345678".
     */
    static Pattern japanMobilePattern = Pattern.compile("^0[5789]0[0-9]{8}$");
    /**
     * Any three digits starting with 1. In formatPhoneNumber, Korean special codes (10x, 11x, 12x,
     * 13x, 18x) are caught earlier, so only codes such as "150" reach this pattern and get 81.
     */
    static Pattern japanServicePattern = Pattern.compile("^1[0-9]{2}$");
    static Pattern[] japanPatterns = new Pattern[] {
            japanLandlinePattern, japanMobilePattern, japanServicePattern };
    static Pattern canadaPattern = Pattern.compile("^0?1\\d{3,12}|[2-7][1-9]{2}\\d{3,10}$");
    static Pattern canadaMobilePattern = Pattern.compile("^0?6(44|5[0-3579]|6[013-9]|[7-9]\\d)\\d{4,10}$");
    /**
     * Attached to the AT rule in countryRules. CH uses multiFormatPatterns.
     */
    static Pattern[] swissPatterns = new Pattern[] {
            canadaPattern, canadaMobilePattern };
    static Pattern australiaLandlinePattern = Pattern.compile("^0(2|3|7|8)[0-9]{8}$");
    static Pattern australiaMobilePattern = Pattern.compile("^04[0-9]{8}$");
    static Pattern australiaServicePattern = Pattern.compile("^(000|106|1100|112|1225|1282|15|1891|18919|18933|18899|18874|18875|18876|18866|18810|18811)$");
    static Pattern australiaEmergencyPattern = Pattern.compile("^(119|122|123|1268)[0-9]$");
    static Pattern australiaShortPattern = Pattern.compile("^(124|128)[0-9]{2}$");
    static Pattern australiaInfoPattern = Pattern.compile("^(125)[0-9]{3}$");
    static Pattern australiaSpecialPattern = Pattern.compile("^(13|1268|1345|180|188|19)[0-9]{4}$");
    static Pattern australiaDirectoryPattern = Pattern.compile("^(114)[0-9]{5}$");
    static Pattern australiaFreephonePattern = Pattern.compile("^(1800|19|1268|1300|0550|0145|0141|0142|0143|0147|0198)[0-9]{6}$");
    static Pattern australiaPremiumPattern = Pattern.compile("^(190)[0-9]{7}$");
    /**
     * The AU rule's set. normalizeNumber strips an Australian carrier prefix before these are
     * tried, so "14110412345678" is tested as "0412345678" and matches australiaMobilePattern.
     */
    static Pattern[] australiaPatterns = new Pattern[] {
            australiaLandlinePattern, australiaMobilePattern, australiaServicePattern,
            australiaEmergencyPattern, australiaShortPattern, australiaInfoPattern,
            australiaSpecialPattern, australiaDirectoryPattern, australiaFreephonePattern,
            australiaPremiumPattern };
    /**
     * Checked only when normalizeNumber is called with "AU". At most one prefix is stripped: the
     * first entry, in array order, that leads the cleaned number.
     */
    static String[] carrierCodesAu = new String[] {
            "1411", "1414", "1434", "1441", "1447",
            "1456", "1466", "1474", "1477", "1488"
    };
    static Pattern generalLandlinePattern = Pattern.compile("^(1[0-69]|[49][23]|5\\d|6[013-57-9]|71|8[0-79])[1-9]\\d{5}|[23][2-8]\\d{6}$");
    static Pattern generalMobilePattern = Pattern.compile("^4([679]\\d|8[03-9])\\d{6}$");
    static Pattern[] generalPatterns = new Pattern[] {
            generalMobilePattern, generalLandlinePattern };
    static Pattern regionalLandlinePattern = Pattern.compile("^(0(12|14|15|21|25|31|41)?[1-9]{2})?[2-5][0-9]{7}$");
    static Pattern regionalMobilePattern = Pattern.compile("^(0?[1-9]{2})?([6-9]|9[0-9])[0-9]{7}$");
    public static Pattern twoDigitCodePattern = Pattern.compile("^(11|12|13|14|15|16|17|18|19|22|21|24|27|28|31|32|33|34|35|37|38|41|42|43|44|45|46|47|48|49|51|53|54|55|61|62|63|64|65|66|67|68|69|71|73|74|75|77|79|81|82|83|84|85|86|87|88|89|91|92|93|94|95|96|97|98|99)");
    public static Pattern sharedPremiumPattern = Pattern.compile("^(550|55)");
    static Pattern specialServicePattern = Pattern.compile("^(100|128|181|190|191|192|193|194|197|198|199)$");
    static Pattern servicePattern = Pattern.compile("^((103|106)[0-9]{2}|105[0-9])$");
    static Pattern premiumPattern = Pattern.compile("^(9090|90(12|14|15|21|25|31|41)[1-9]{2})[2-5][0-9]{7}$");
    /**
     * Shared by the BE and BR rules.
     */
    static Pattern[] multiNumberPatterns = new Pattern[] {
            regionalLandlinePattern, regionalMobilePattern, specialServicePattern,
            servicePattern, premiumPattern };
    static Pattern japaneseLandlinePattern = Pattern.compile("^0?(2[12467]|3[1-4]|4[134]|5[256]|6[12]|[7-9]1)\\d{7}$");
    static Pattern japaneseMobilePattern = Pattern.compile("^0?7[5-9]\\d{7}$");
    static Pattern[] multiFormatPatterns = new Pattern[] {
            japaneseLandlinePattern, japaneseMobilePattern };
    static Pattern mobileOrLandlinePattern = Pattern.compile("^01([358][0-9]|45|47|77)[0-9]{8}$");
    static Pattern localLandlinePattern = Pattern.compile("^(0(10|2[0-9]|[3-9][0-9]{2}))?[0-9]{8}$");
    static Pattern emergencyPattern = Pattern.compile("^(110|114|119|120|122|999|12117|12121)$");
    /**
     * Attached to the CN rule.
     */
    static Pattern[] emergencyPatterns = new Pattern[] {
            mobileOrLandlinePattern, localLandlinePattern, emergencyPattern };
    static Pattern secondaryLandlinePattern = Pattern.compile("^2\\d{8}|(3[1257-9]|4[16-9]|5[13-9])\\d{7}$");
    static Pattern mobileAreaPattern = Pattern.compile("(60[1-8]|7(0[2-5]|[2379]\\d)|91)\\d{6}");
    /**
     * Attached to the CZ rule.
     */
    static Pattern[] mobileAreaPatterns = new Pattern[] {
            mobileAreaPattern, secondaryLandlinePattern };
    /**
     * The top-level alternatives are joined by |, so ^ binds only to the first one and $ only to
     * the last. Because matching uses matches(), each alternative still has to cover the whole
     * input.
     */
    static Pattern broadNumberPattern = Pattern.compile("^0?[246]\\d{5,13}|3(0\\d{3,13}|2\\d{9}|[3-9]\\d{4,13})|5(0[2-8]|[1256]\\d|[38][0-8]|4\\d{0,2}|[79][0-7])\\d{3,11}|[78]\\d{5,12}9(0[6-9]\\d{3,10}|1\\d{4,12}|[2-9]\\d{4,11})$");
    static Pattern mobileNumberPattern = Pattern.compile("0?1(5[0-2579]\\d{8}|6[023]\\d{7,8}|7([0-57-9]\\d?|6\\d)\\d{7})");
    /**
     * Attached to the DE rule.
     */
    static Pattern[] broadNumberPatterns = new Pattern[] {
            broadNumberPattern, mobileNumberPattern };
    static Pattern localNumberPattern = Pattern.compile("^0?[1-5]\\d{8}$");
    static Pattern mobileNumberAltPattern = Pattern.compile("^0?6\\d{8}|7[5-9]\\d{7}$");
    /**
     * Attached to the FR rule.
     */
    static Pattern[] localNumberPatterns = new Pattern[] {
            localNumberPattern, mobileNumberAltPattern };
    static Pattern shortNumberPattern = Pattern.compile("^[569][0-9]{7}$");
    static Pattern shortNumberAltPattern = Pattern.compile("^[23][0-9]{7}$");
    static Pattern shortNumberThirdPattern = Pattern.compile("^[78][0-9]{7}$");
    /**
     * Attached to the HK rule. Each entry requires exactly eight digits and differs only in the
     * first digit.
     */
    static Pattern[] shortNumberPatterns = new Pattern[] {
            shortNumberPattern, shortNumberAltPattern, shortNumberThirdPattern };
    static Pattern cityCodePattern = Pattern.compile("^0(11)?[2-79][0-9]{7,10}$");
    static Pattern mobileRangePattern = Pattern.compile("^0?(174|175|178)[0-9]{5,6}$");
    static Pattern mobileRangeAltPattern = Pattern.compile("^0?177[0-9]{8}$");
    static Pattern trunkCityPattern = Pattern.compile("^0(11)?8[0-9]{8,10}$");
    static Pattern specialCodePattern = Pattern.compile("^013[0-9]{6}$");
    static Pattern emergencyCodePattern = Pattern.compile("^(110|113|108|118|119)$");
    /**
     * Attached to the ID rule.
     */
    static Pattern[] cityPatterns = new Pattern[] {
            cityCodePattern, mobileRangePattern, mobileRangeAltPattern,
            trunkCityPattern, specialCodePattern, emergencyCodePattern
    };
    static Pattern generalNumberPattern = Pattern.compile("^0?1\\d{7,8}|(2(1\\d{1,2}|3\\d{2}|[24-9])|4(0[24]|[1-469]\\d{2}|5\\d|7|8[0-46-9]\\d{2})|5(0[45]|1\\d|[23679]\\d{2}|8)|6(1\\d|[237-9]|[4-6]\\d{2})|7[14]\\d{2}|9(1\\d|[04]\\d{2}|[35-9]))\\d{5}$");
    static Pattern mobileGeneralPattern = Pattern.compile("^0?8(22|[35-9]\\d)\\d{6}$");
    /**
     * Attached to the IE rule.
     */
    static Pattern[] generalPatternsAlt = new Pattern[] {
            generalNumberPattern, mobileGeneralPattern
    };
    static Pattern regionalCodePattern = Pattern.compile("^0(11|2[02]|33|4[04]|79|80)[2-7]\\d{7}$");
    static Pattern regionalCodeAltPattern = Pattern.compile("^0[1-8]\\d{2}[2-7]\\d{6}$");
    static Pattern regionalCodeWidePattern = Pattern.compile("^0[1-8]\\d{3}[2-7]\\d{5}$");
    static Pattern mobileFreePattern = Pattern.compile("^0?[7-9]\\d{9}$");
    /**
     * Attached to the IN rule.
     */
    static Pattern[] regionalPatterns = new Pattern[] {
            regionalCodePattern, regionalCodeAltPattern, regionalCodeWidePattern,
            mobileFreePattern
    };
    static Pattern mobileCityPattern = Pattern.compile("^0([189][0-9]|67|68|69|70|76|77)[1-9][0-9]{5,6}$");
    static Pattern cityLandlinePattern = Pattern.compile("^0[2-7][0-9]{8,9}$");
    /**
     * Attached to the KH rule.
     */
    static Pattern[] cityPatternsAlt = new Pattern[] {
            mobileCityPattern, cityLandlinePattern
    };
    static Pattern serviceLandlinePattern = Pattern.compile("^0(20)?3[0-9]{8}$");
    static Pattern serviceMobilePattern = Pattern.compile("^0(20)?[456789][0-9]{7}$");
    static Pattern serviceAltPattern = Pattern.compile("^01[02346789][0-9]{7}$");
    static Pattern serviceShortPattern = Pattern.compile("^01[15][0-9]{8}$");
    static Pattern serviceCodesPattern = Pattern.compile("^(100|101|102|103|104|108|112|121|1315|1511|1515|15454|999)$");
    static Pattern serviceFreePattern = Pattern.compile("^(1300|1500|1508|1600|1700|1800|1900)[0-9]{6}$");
    /**
     * Attached to the MY rule.
     */
    static Pattern[] servicePatterns = new Pattern[] {
            serviceLandlinePattern, serviceMobilePattern, serviceAltPattern,
            serviceShortPattern, serviceCodesPattern, serviceFreePattern
    };
    static Pattern generalAreaPattern = Pattern.compile("^0?(1[0135-8]|2[02-69]|3[0-68]|4[0135-9]|[57]\\d|8[478])\\d{7}$");
    static Pattern mobileSixPattern = Pattern.compile("^0?6[1-58]\\d{7}$");
    /**
     * Attached to the NL rule.
     */
    static Pattern[] generalPatternsSecond = new Pattern[] {
            mobileSixPattern, generalAreaPattern
    };
    static Pattern mobileAreaAltPattern = Pattern.compile("^0(81|9[0-9])[0-9]{8}$");
    static Pattern landlineAreaPattern = Pattern.compile("^0(2|([3-8][2-9]))[0-9]{7}$");
    static Pattern shortSpecialPattern = Pattern.compile("^(114|166|7575)$");
    /**
     * Attached to the PH rule.
     */
    static Pattern[] specialPatterns = new Pattern[] {
            mobileAreaAltPattern, landlineAreaPattern, shortSpecialPattern
    };
    static Pattern regionalMixedPattern = Pattern.compile("^(1[2-8]|2[2-59]|3[2-4]|4[1-468]|5[24-689]|6[1-3578]|7[14-7]|8[1-79]|9[145])\\d{7}|[12]2\\d{5}$");
    static Pattern mobileMixedPattern = Pattern.compile("^(5[0137]|6[069]|7[2389]|88)\\d{7}$");
    /**
     * Attached to the PL rule.
     */
    static Pattern[] mixedPatterns = new Pattern[] {
            regionalMixedPattern, mobileMixedPattern
    };
    static Pattern landlineCityPattern = Pattern.compile("^(02)?[36][0-9]{7}$");
    static Pattern cityMobilePattern = Pattern.compile("^(02)?8[1-9][0-9]{6,7}$");
    static Pattern cityNinePattern = Pattern.compile("^(02)?9[0-8][0-9]{6,7}$");
    static Pattern freephonePattern = Pattern.compile("^(02)?(800|1800|1900)[0-9]{7}$");
    static Pattern serviceNumbersPattern = Pattern.compile("^(1711|171|999|995|993|1777)$");
    static Pattern shortServicePattern = Pattern.compile("^(16|13|18)[0-9]{2}$");
    /**
     * Attached to the SG rule. Several of these patterns accept an optional leading 02.
     */
    static Pattern[] cityPatternsThird = new Pattern[] {
            landlineCityPattern, cityMobilePattern, cityNinePattern,
            freephonePattern, serviceNumbersPattern, shortServicePattern
    };
    static Pattern mobileSixNinePattern = Pattern.compile("^0(6|8|9)[0-9]{8}$");
    static Pattern landlineSixPattern = Pattern.compile("^0(2|((3|4|5|7)[0-9]))[0-9]{7}$");
    static Pattern specialNumbersPattern = Pattern.compile("^(100|101|102|1100|1111|1112|1133|1155|1175|1193|1331|1580|1581|1669|1678|1691|191|199)$");
    static Pattern freephoneAltPattern = Pattern.compile("^(1401|1800|1900)[0-9]{6}$");
    /**
     * Attached to the TH rule.
     */
    static Pattern[] thailandPatterns = new Pattern[] {
            mobileSixNinePattern, landlineSixPattern, specialNumbersPattern,
            freephoneAltPattern
    };
    /**
     * An optional 0, then 9 and eight digits, so "0912345678" and "912345678" both match.
     */
    static Pattern mobileNinePattern = Pattern.compile("^0?9[0-9]{8}$");
    static Pattern landlineNinePattern = Pattern.compile("^0([3-8][0-9]{7}|[2346][0-9]{8})$");
    /**
     * Attached to the TW rule.
     */
    static Pattern[] taiwanPatterns = new Pattern[] {
            mobileNinePattern, landlineNinePattern
    };
    static Pattern vietnamMobilePattern = Pattern.compile("^0(9[0-9]|1[2689][0-9])[0-9]{7}$");
    static Pattern vietnamLandlinePattern = Pattern.compile("^0[23567][0-9]{8,9}$");
    static Pattern vietnamShortPattern = Pattern.compile("^0[48][0-9]{8}$");
    static Pattern vietnamServicePattern = Pattern.compile("069[345][0-9]{5}");
    static Pattern vietnamFreePattern = Pattern.compile("080[0-9]{5}");
    /**
     * Under matches(), the alternation accepts exactly "113", "114" or "115".
     */
    static Pattern vietnamEmergencyPattern = Pattern.compile("^113|114|115$");
    /**
     * Attached to the VN rule.
     */
    static Pattern[] vietnamPatterns = new Pattern[] {
            vietnamMobilePattern, vietnamLandlinePattern, vietnamShortPattern,
            vietnamServicePattern, vietnamFreePattern, vietnamEmergencyPattern
    };
    /**
     * Keys are mostly ISO 3166 alpha-2 codes, plus the extra keys "DO2" and "DO3". Insertion order
     * matters because findDialCode walks this map in that order and returns the first country code
     * that prefixes the number.
     */
    public static LinkedHashMap<String, CountryInfo> countries = new LinkedHashMap<>();
    /**
     * Filled in the second static block. Java runs static initializers in textual order, so
     * countries is already populated when each CountryRule looks up its CountryInfo.
     */
    public static LinkedHashMap<String, CountryRule> countryRules;

    // International calling codes
    public static final int[] callingCodes = new int[] {
            1,
            1340, 1670, 1671, 1684, 1787, 1939,
            1, 1441, 1242, 1246, 1264, 1268, 1284, 1345, 1473, 1649, 1664, 1758,
            1767, 1784, 1809, 1829, 1868, 1869, 1876,
            20,
            211,
            212, 213, 216, 218,
            220, 221, 222, 223, 224, 225, 226, 227, 228, 229,
            230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
            240, 241, 242, 243, 244, 245, 246, 247, 248, 249,
            250, 251, 252, 253, 254, 255, 256, 257, 258, 260,
            261, 262, 263, 264, 265, 266, 267, 268, 269,
            27,
            290, 291, 297, 298, 299,
            30, 31, 32, 33, 34,
            350, 351, 352, 353, 354, 355, 356, 357, 358, 359,
            36,
            370, 371, 372, 373, 374, 375, 376, 377, 378, 380,
            381, 382, 385, 386, 387, 389,
            39,
            40, 41,
            420, 421, 423,
            43, 44, 45, 46, 47, 48, 49,
            500, 501, 502, 503, 504, 505, 506, 507, 508, 509,
            51, 52, 53, 54, 55, 56, 57, 58,
            590, 591, 592, 593, 594, 595, 596, 597, 598, 599,
            60, 61, 62, 63, 64, 65, 66,
            670, 672, 673, 674, 675, 676, 677, 678, 679,
            680, 681, 682, 683, 685, 686, 687, 688, 689,
            690, 691, 692,
            7,
            81, 82, 84,
            850, 852, 853, 855, 856,
            86,
            880,
            886,
            90, 90392,
            91, 92, 93, 94, 95,
            961, 962, 963, 964, 965, 966, 967, 968,
            970, 971, 972, 973, 974, 975, 976, 977,
            98,
            992, 993, 994, 995, 996, 998};

    // Korean carrier prefixes for international calls
    public static final String[][] carrierCodeTable = new String[][] {
                        { "001",      "KT" },
                        { "00727",    "KT(별정)" },
                        { "002",      "LG u+" },
                        { "00300",    "LG u+" },
                        { "00306",     "LG u+" },
                        { "005",      "하나로텔레콤" },
                        { "00700",    "SK텔링크(별정)" },
                        { "00365",    "온세통신(별정)" },
                        { "006",      "SK텔링크" },
                        { "00345",    "KT(별정)" },
                        { "00770",    "새롬기술(별정)" },
                        { "008",      "온세통신" },
                        { "00321",    "나래텔레콤(별정)" },
                        { "00755",    "와이즈070(별정)" }        };

    private static final String[][] countryTable = new String[][] {
            { "AF", "93", "AFGHANISTAN", "아프가니스탄" },
            { "AX", "353", "ALAND ISLANDS", "올란드제도" },
            { "AL", "355", "ALBANIA", "알바니아" },
            { "DZ", "213", "ALGERIA", "알제리아" },
            { "AS", "685", "AMERICAN SAMOA", "서사모아" },
            { "AD", "376", "ANDORRA", "안도라" },
            { "AO", "244", "ANGOLA", "앙골라" },
            { "AI", "1264", "ANGUILLA", "앵길라" },
            { "AQ", "672", "ANTARCTICA", "남극대륙" },
            { "AG", "1268", "ANTIGUA AND BARBUDA", "엔티가바부다" },
            { "AR", "54", "ARGENTINA", "아르헨티나" },
            { "AM", "374", "ARMENIA", "아르메니아" },
            { "AW", "297", "ARUBA", "아루바" },
            { "AU", "61", "AUSTRALIA", "호주" },
            { "AT", "43", "AUSTRIA", "오스트리아" },
            { "AZ", "994", "AZERBAIJAN", "아제르바이잔" },
            { "BS", "1242", "BAHAMAS", "바하마제도" },
            { "BH", "973", "BAHRAIN", "바레인" },
            { "BD", "880", "BANGLADESH", "방글라데시" },
            { "BB", "1246", "BARBADOS", "바베이도스" },
            { "BY", "375", "BELARUS", "벨라루스" },
            { "BE", "32", "BELGIUM", "벨기에" },
            { "BJ", "501", "BELIZE", "벨리즈" },
            { "BM", "229", "BENIN", "베냉" },
            { "BT", "1441", "BERMUDA", "버뮤다" },
            { "BO", "591", "BOLIVIA", "볼리비아" },
            { "BA", "387", "BOSINIA AND HERZEGOVINA", "보즈니아 헤르체코비나" },
            { "BW", "267", "BOTSWANA", "보츠와나" },
            { "BV", "47", "BOUVET ISLAND", "부베 섬 (노르웨이령)" },
            { "BR", "55", "BRAZIL", "브라질" },
            { "IO", "246", "BRITISH INDIAN OCEAN TERRIRORY", "인디언특별보호구" },
            { "BN", "673", "BRUNEI DARUSSALAM", "브루나이" },
            { "BG", "359", "BULGARIA", "불가리아" },
            { "BF", "226", "BURKINA FASO", "부르키나파소" },
            { "BI", "257", "BURUNDI", "부룬디" },
            { "KH", "855", "CAMBODIA", "캄보디아" },
            { "CM", "237", "CAMEROON", "카메룬" },
            { "CA", "1", "CANADA", "캐나다" },
            { "CV", "238", "CAPE VERDE", "카보베르데" },
            { "KY", "1345", "CAYMAN ISLAND", "케이만제도" },
            { "CF", "236", "CENTRAL AFRICAN REPUBLIC", "중앙아프리카공화국" },
            { "TD", "235", "CHAD", "차드" },
            { "CL", "56", "CHILE", "칠레" },
            { "CN", "86", "CHINA", "중국" },
            { "CX", "6191", "CHRISMAS ISLAND", "크리스마스섬" },
            { "CC", "61691", "COCOS(KELLING) ISLANDS", "코코스제도" },
            { "CO", "57", "COLOMBIA", "콜롬비아" },
            { "KM", "269", "COMOROS", "코모로" },
            { "CG", "242", "CONGO", "콩고" },
            { "CD", "243", "CONGO, THE DEMOCRATIC REPUBLIC OF THE", "콩고민주공화국" },
            { "CK", "682", "COOK ISLANDS", "쿡크제도" },
            { "CR", "506", "COSTA RICA", "코스타리카" },
            { "CI", "225", "COTE D'IVOIRE", "코르디부아르" },
            { "HR", "385", "CROATIA", "크로아티아" },
            { "CU", "53", "CUBA", "쿠바" },
            { "CY", "357", "CYPRUS", "사이프러스" },
            { "CZ", "420", "CZECH REPUBLIC", "체코" },
            { "DK", "45", "DENMARK", "덴마크" },
            { "DJ", "253", "DJIBOUTI", "지부티" },
            { "DM", "1809", "DOMINICA", "도미니카" },
            { "DO", "1809", "DOMINICA REPUBLIC", "도미니카 공화국" },
            { "EC", "593", "ECUAADOR", "에콰도르" },
            { "EG", "20", "EGYPT", "이집트" },
            { "SV", "503", "EL SALVADOR", "엘살바도르" },
            { "GQ", "240", "EQUATORIAL GUINEA", "적도 기니" },
            { "ER", "291", "ERITREA", "에리트레아" },
            { "EE", "372", "ESTONIA", "에스토니아" },
            { "ET", "251", "ETHIOPIA", "에티오피아" },
            { "FK", "500", "FALKLAND ISLANDS (MALVINAS)", "포클랜드제도" },
            { "FO", "298", "FAROE ISLANDS", "페로제도" },
            { "FJ", "679", "FIJI", "피지" },
            { "FI", "358", "FINLAND", "핀란드" },
            { "FR", "33", "FRANCE", "프랑스" },
            { "GF", "594", "FRENCH GUIANA", "프랑스령 기아나" },
            { "PF", "685", "FRENCHPOYNESIA", "폴리네시아 (프랑스령)" },
            { "TF", "672", "FRENCH SOUTHERN TERRITORIES", "남극지역 (프랑스령)" },
            { "GA", "241", "GABON", "가봉" },
            { "GM", "260", "GAMBIA", "잠비아" },
            { "GE", "995", "GEORGIA", "그루지아" },
            { "DE", "49", "GERMANY", "독일" },
            { "GH", "233", "GHANA", "가나" },
            { "GI", "350", "GIBRALTAR", "지브롤터" },
            { "GR", "30", "GREECE", "그리스" },
            { "GL", "299", "GREENLAND", "그린란드" },
            { "GD", "1473", "GRENADA", "그레나다" },
            { "GP", "590", "GUADELOUPE", "과들루프섬" },
            { "GU", "1671", "GUAM", "괌" },
            { "GT", "502", "GUATEMALA", "과테말라" },
            { "GG", "44", "GUERNSEY", "건지 (영국령)" },
            { "GN", "224", "GUINEA", "기니" },
            { "GW", "245", "GUINEA-BISSAU", "기니비사우" },
            { "GY", "594", "GUYANA", "가이아나" },
            { "HT", "509", "HAITI", "아이티" },
            { "HM", "0", "HEARD ISLAND AND MCDONALD ISLAND", "허드 맥도널드제도 (호주령)" },
            { "VA", "681", "HOLY SEE(VATICAN CITY STATE)", "바티간시국" },
            { "HN", "504", "HONDURAS", "온두라스" },
            { "HK", "852", "HONG KONG", "홍콩" },
            { "HU", "36", "HUNGARY", "헝가리" },
            { "IS", "354", "ICELAND", "아이슬랜드" },
            { "IN", "91", "INDIA", "인도" },
            { "ID", "62", "INDONESIA", "인도네시아" },
            { "IR", "98", "IRAN, ISLAMIC REPUBLIC OF", "이란" },
            { "IQ", "964", "IRAQ", "이라크" },
            { "IE", "353", "IRELAND", "아일랜드" },
            { "IM", "44", "ISLE OF MAN", "맨섬" },
            { "IL", "972", "ISRAEL", "이스라엘" },
            { "IT", "39", "ITERY", "이탈리아" },
            { "JM", "1876", "JAMAICA", "자메이카" },
            { "JP", "81", "JAPAN", "일본" },
            { "JE", "44", "JERSEY", "저지" },
            { "JO", "962", "JORDAN", "요르단" },
            { "KZ", "73", "KAZAKHSTAN", "카자흐스탄" },
            { "KE", "255", "KENYA", "케냐" },
            { "KI", "686", "KIRIBATI", "키리바티" },
            { "KP", "85", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF", "북한" },
            { "KR", "82", "KOREA, REPUBLIC OF", "대한민국" },
            { "KW", "965", "KUWAIT", "쿠웨이트" },
            { "KG", "992", "KYRGYZSTAN", "키리지스탄" },
            { "LA", "856", "LAO PEOPLE'S DEMOCRATIC REPUBLIC", "라오스" },
            { "LV", "371", "LATVIA", "라트비아" },
            { "LB", "961", "LEBANON", "레바논" },
            { "LS", "266", "LESOTHO", "레소토" },
            { "LR", "231", "LIBERIA", "라이베리아" },
            { "LY", "218", "LIBYAN ARAB JAMAHIRIYA", "리비아사회주의인민아랍국" },
            { "LI", "423", "LIECHTENSTEIN", "리히텐슈타인" },
            { "LT", "370", "LITHUANIA", "리투아니아" },
            { "LU", "352", "LUXEMBOURG", "룩셈부르크" },
            { "MO", "853", "MACAO", "마카오" },
            { "MK", "389", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF", "마케도니아" },
            { "MG", "261", "MADAGASCAR", "마다가스카르" },
            { "MW", "265", "MALAWI", "말라위" },
            { "MY", "60", "MALAYSIA", "말레이시아" },
            { "MV", "960", "MALDIVES", "몰디브" },
            { "ML", "223", "MALI", "말리" },
            { "MT", "356", "MALTA", "몰타" },
            { "MH", "692", "MARSHALL ISLANDS", "마샬제도" },
            { "MQ", "59687", "MARTINQUE", "말티니크" },
            { "MR", "222", "MAURITANIA", "모리타니아" },
            { "MU", "230", "MAURITIUS", "모리셔스" },
            { "YT", "269", "MAYOTTE", "마요트" },
            { "MX", "52", "MEXICO", "멕시코" },
            { "FM", "691", "MICRONESIA, FEDERATED STATE OF", "미크로네시아 연방수도" },
            { "MD", "373", "MOLDOVA", "몰도바" },
            { "MC", "377", "MONACO", "모나코" },
            { "MN", "976", "MONGOLIA", "몽골" },
            { "ME", "382", "MONTENEGRO", "몬테네그로" },
            { "MS", "1664", "MONTSERRAT", "몬트세라트섬" },
            { "MA", "212", "MOROCCO", "모로코" },
            { "MZ", "258", "MOZAMBIQUE", "모잠비크" },
            { "MM", "95", "MYANMAR", "미얀마" },
            { "NA", "264", "NAMIBIA", "나미비아" },
            { "NR", "674", "NAURU", "나우루" },
            { "NP", "977", "NEPAL", "네팔" },
            { "NL", "31", "NETHELANDS", "네덜란드" },
            { "AN", "599", "NETHELANDS ANTILLES", "네덜란드령 안틸레스" },
            { "NC", "687", "NEW CALEDONIA", "뉴칼레도니아" },
            { "NZ", "64", "NEW ZEALAND", "뉴질랜드" },
            { "NI", "505", "NICARAGUA", "니카라과" },
            { "NE", "227", "NIGER", "니제르" },
            { "NG", "234", "NIGERIA", "나이지리아" },
            { "NU", "683", "NIUE", "니우에" },
            { "NF", "672", "NORFOLK ISLAND", "노르폭섬" },
            { "MP", "1670", "NORTHERN MARIANA ISLANDS", "북마리아나제도" },
            { "NO", "47", "NORWAY", "노르웨이" },
            { "OM", "968", "OMAN", "오만" },
            { "PK", "92", "PAKISTAN", "파키스탄" },
            { "PW", "680", "PALAU", "팔라우" },
            { "PS", "970", "PALESTINIAN TERRIROTY, OCCUPIED", "팔레스타인" },
            { "PA", "507", "PANAMA", "파나마" },
            { "PG", "675", "PAPUA NEW GUINEA", "파푸아 뉴기니" },
            { "PY", "595", "PARAGUAY", "파라과이" },
            { "PE", "51", "PERU", "페루" },
            { "PH", "63", "PHLIPPINES", "필리핀" },
            { "PN", "0", "PITCAIRN", "핏케언섬" },
            { "PL", "48", "POLAND", "폴란드" },
            { "PT", "351", "PORTUGAL", "포르투갈" },
            { "PR", "1787", "PUERTO RICO", "푸에르토리코" },
            { "QA", "974", "QATAR", "카타르" },
            { "RE", "262", "REUNION", "레위니옹제도 (프랑즈령)" },
            { "RQ", "40", "ROMANIA", "루마니아" },
            { "RU", "7", "RUSSIAN FEDERATION", "러시아" },
            { "RW", "250", "RWANDA", "르완다" },
            { "BL", "97133", "SAINT BARTHELEMY", "세인트 바셀레미 (프랑스령)" },
            { "SH", "290", "SAINT HELENA", "세인트헬레나" },
            { "KN", "1869", "SAINT KITTS AND NEVIS", "세인트키츠네비스" },
            { "LC", "1758", "SAINT LUCIA", "세인트 루시아" },
            { "MF", "590", "SAINT MARTIN", "세인트 마틴" },
            { "PM", "508", "SAINT PIRRE AND MIQUELON", "생피에르미클롱" },
            { "VC", "1784", "SAINT VINCENT AND THE GRENADINES", "빈센트" },
            { "WS", "685", "SAMOA", "서사모아" },
            { "SM", "378", "SAN MARINO", "산마리노" },
            { "ST", "239", "SAO TOME AND PRINCIPE", "상투메프린시페" },
            { "SA", "966", "SAUDI ARABIA", "사우디 아라비아" },
            { "SN", "221", "SENEGAL", "세네갈" },
            { "RS", "381", "SERBIA", "세르비아" },
            { "SC", "248", "SEYCHELLES", " 세이셸" },
            { "SL", "232", "SIERRA LEONE", "씨에라리온" },
            { "SG", "65", "SINGAPORE", "싱가폴" },
            { "SK", "421", "SLOVAKIA", " 슬로바키아" },
            { "SI", "421", "SLOVENIA", "슬로베니아" },
            { "SB", "677", "SOLOMON ISLANDS", "솔로몬 제도" },
            { "SO", "252", "SOMALIA", "소말리아" },
            { "ZA", "27", "SOUTH AFRICA", "남아프리카" },
            { "GS", "44", "SOUTH GEORGIA AND THE SOURTH SANDWICH ISLANDS", "사우스조지아 사우스센드위치제도 (영국령)" },
            { "ES", "34", "SPAIN", "스페인" },
            { "LK", "94", "SRI LANKA", "스리랑카" },
            { "SD", "249", "SUDAN", "수단" },
            { "SR", "597", "SURINAME", "수리남" },
            { "SJ", "47", "SVALBARD AND JAN MAYEN", "스발바르 얀 마옌" },
            { "SZ", "268", "SWAZILAND", "스와질렌드" },
            { "SE", "46", "SWEDEN", "스웨덴" },
            { "CH", "41", "SWITZERLAND", "스위스" },
            { "SY", "963", "SIRIAN ARAB REPUBLIC", "시리아" },
            { "TW", "886", "TAIWAN, PROVINCE OF CHINA", "대만" },
            { "TJ", "992", "TAJKISTAN", "타지키스탄" },
            { "TZ", "255", "TANZANIA, UNITED REPUBLIC OF", "탄자니아 공화국" },
            { "TH", "66", "THAILAND", "태국" },
            { "TL", "670", "TIMOR-LESTE", "동티모르" },
            { "TG", "228", "TOGO", "토고" },
            { "TK", "690", "TOKELAU", "토켈라우" },
            { "TO", "676", "TONGA", "통가" },
            { "TT", "1868", "TRINIDAD AND TOBAGO", "트리니다드 토바고" },
            { "TN", "216", "TUNISIA", "튀니지" },
            { "TR", "90", "TURKEY", "터키" },
            { "TM", "993", "TURKMENISTAN", "투르크메니스탄" },
            { "TC", "1649", "TURKS AND CAICOS ISLANDS", "턱스케이코스제도" },
            { "TV", "688", "TUVALU", "투발루" },
            { "UG", "256", "UGANDA", "우간다" },
            { "UA", "380", "UKRAINE", "우크라이나" },
            { "AE", "971", "UNITED ARAB EMIRATES", "아랍에미리트" },
            { "GB", "44", "UNITED KINGDOM", "영국" },
            { "US", "1", "UNITED STATES", "미국" },
            { "UM", "0", "UNITED STATES MINOR OUTLYING ISLANDS", "미국령 군소제도" },
            { "UY", "598", "URUGUAY", "우루과이" },
            { "UZ", "998", "UZBEKISTAN", "우즈베키스탄" },
            { "VU", "678", "VANUATU", "바누아투" },
            { "VE", "58", "VENEZUELA", "베네수엘라" },
            { "VN", "84", "VIET NAM", "베트남" },
            { "VG", "1284", "VIRGIN ISLANDS, BRITISH", "버진 아일랜드 (영국령)" },
            { "VI", "1340", "VIRGIN ISLANDS, U.S", "버진 아일랜드 (미국령)" },
            { "WF", "212", "WESTERN SAHARA", "서사하라 (모로코령)" },
            { "EH", "0", "EASTERN SAHARA", "동사하라" },
            { "YE", "967", "YEMEN", "예멘" },
            { "ZM", "260", "ZAMBIA", "잠비아" },
            { "ZW", "263", "ZIMBABWE", "잠바브웨" }
    };

    static {
        /* Countries with their name resource, dial code, country code, IDD prefixes, trunk prefixes
         * and whether they are enabled. */
        countries.put("CA", new CountryInfo("CA", R.string.country_code_ca, "+1", "1", new String[] { "011" }, new String[] { "1" }, true ));
        // US has no trunk prefixes. formatPhoneNumber therefore reaches its country code "1"
        // branch for US users, while CA and PR users, whose trunk is "1", take the trunk branch.
        countries.put("US", new CountryInfo("US", R.string.country_code_us, "+1", "1", new String[] { "011" }, new String[] {}, true));
        countries.put("PR", new CountryInfo("PR", R.string.country_code_pr, "+1", "1", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("KZ", new CountryInfo("KZ", R.string.country_code_kz, "+7", "7", new String[] { "8-10" }, new String[] { "8" }, true));
        // RU lists two trunk prefixes. applyDialCode removes whichever of "8" or "0" leads the
        // number, in that order, while formatPhoneNumber and stripCountryCode use only the first.
        countries.put("RU", new CountryInfo("RU", R.string.country_code_ru, "+7", "7", new String[] { "0-0" }, new String[] { "8", "0" }, true));
        countries.put("AD", new CountryInfo("AD", R.string.country_code_ad, "+376", "376", new String[] { "00" }, new String[] {}, true));
        countries.put("AE", new CountryInfo("AE", R.string.country_code_ae, "+971", "971", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AF", new CountryInfo("AF", R.string.country_code_af, "+93", "93", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AG", new CountryInfo("AG", R.string.country_code_ag, "+1 268", "1268", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("AI", new CountryInfo("AI", R.string.country_code_ai, "+1 264", "1264", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("AL", new CountryInfo("AL", R.string.country_code_al, "+355", "355", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AM", new CountryInfo("AM", R.string.country_code_am, "+374", "374", new String[] { "00" }, new String[] { "8" }, true));
        countries.put("AN", new CountryInfo("AN", R.string.country_code_an, "+599", "599", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AO", new CountryInfo("AO", R.string.country_code_ao, "+244", "244", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AQ", new CountryInfo("AQ", R.string.country_code_aq, "+672", "672", new String[] {}, new String[] {}, true));
        countries.put("AR", new CountryInfo("AR", R.string.country_code_ar, "+54", "54", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("AS", new CountryInfo("AS", R.string.country_code_as, "+1 684", "1684", new String[] { "00" }, new String[] { "1" }, true));
        countries.put("AT", new CountryInfo("AT", R.string.country_code_at, "+43", "43", new String[] { "00" }, new String[] { "0" }, true));
        // With several IDD prefixes, findIddPrefix returns the first one in this order that leads
        // the number. For example, "0011 44..." yields "0011".
        countries.put("AU", new CountryInfo("AU", R.string.country_code_au, "+61", "61", new String[] { "0011", "0014", "0015", "0016", "0019" }, new String[] { "0" }, true));
        countries.put("AW", new CountryInfo("AW", R.string.country_code_aw, "+297", "297", new String[] { "00" }, new String[] {}, true));
        countries.put("AZ", new CountryInfo("AZ", R.string.country_code_az, "+994", "994", new String[] { "00" }, new String[] { "8" }, true));
        countries.put("BA", new CountryInfo("BA", R.string.country_code_ba, "+387", "387", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("BB", new CountryInfo("BB", R.string.country_code_bb, "+1 246", "1246", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("BD", new CountryInfo("BD", R.string.country_code_bd, "+880", "880", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("BE", new CountryInfo("BE", R.string.country_code_be, "+32", "32", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("BF", new CountryInfo("BF", R.string.country_code_bf, "+226", "226", new String[] { "00" }, new String[] {}, true));
        countries.put("BG", new CountryInfo("BG", R.string.country_code_bg, "+359", "359", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("BH", new CountryInfo("BH", R.string.country_code_bh, "+973", "973", new String[] { "00" }, new String[] {}, true));
        countries.put("BI", new CountryInfo("BI", R.string.country_code_bi, "+257", "257", new String[] { "00" }, new String[] {}, true));
        countries.put("BJ", new CountryInfo("BJ", R.string.country_code_bj, "+229", "229", new String[] { "00" }, new String[] {}, true));
        countries.put("BL", new CountryInfo("BL", R.string.country_code_bl, "+590", "590", new String[] { "00" }, new String[] {}, false));
        countries.put("BM", new CountryInfo("BM", R.string.country_code_bm, "+1 441", "1441", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("BN", new CountryInfo("BN", R.string.country_code_bn, "+673", "673", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("BO", new CountryInfo("BO", R.string.country_code_bo, "+591", "591", new String[] { "001" }, new String[] { "01" }, true));
        countries.put("BR", new CountryInfo("BR", R.string.country_code_br, "+55", "55", new String[] { "0012", "0014", "0015", "0021", "0023", "0025", "0031", "0041", "0043" }, new String[] { "0" }, true));
        countries.put("BS", new CountryInfo("BS", R.string.country_code_bs, "+1 242", "1242", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("BT", new CountryInfo("BT", R.string.country_code_bt, "+975", "975", new String[] { "00" }, new String[] {}, true));
        countries.put("BW", new CountryInfo("BW", R.string.country_code_bw, "+267", "267", new String[] { "00" }, new String[] {}, true));
        countries.put("BY", new CountryInfo("BY", R.string.country_code_by, "+375", "375", new String[] { "8-10" }, new String[] { "8" }, true));
        countries.put("BZ", new CountryInfo("BZ", R.string.country_code_bz, "+501", "501", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CC", new CountryInfo("CC", R.string.country_code_cc, "+61", "61", new String[] { "0011" }, new String[] { "0" }, false));
        countries.put("CD", new CountryInfo("CD", R.string.country_code_cd, "+243", "243", new String[] { "00" }, new String[] {}, true));
        countries.put("CF", new CountryInfo("CF", R.string.country_code_cf, "+236", "236", new String[] { "00" }, new String[] {}, true));
        countries.put("CG", new CountryInfo("CG", R.string.country_code_cg, "+242", "242", new String[] { "00" }, new String[] {}, true));
        countries.put("CH", new CountryInfo("CH", R.string.country_code_ch, "+41", "41", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CI", new CountryInfo("CI", R.string.country_code_ci, "+225", "225", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CK", new CountryInfo("CK", R.string.country_code_ck, "+682", "682", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CL", new CountryInfo("CL", R.string.country_code_cl, "+56", "56", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CM", new CountryInfo("CM", R.string.country_code_cm, "+237", "237", new String[] { "00" }, new String[] {}, true));
        countries.put("CN", new CountryInfo("CN", R.string.country_code_cn, "+86", "86", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("CO", new CountryInfo("CO", R.string.country_code_co, "+57", "57", new String[] { "005", "007", "009", "555", "999" }, new String[] { "0" }, true));
        countries.put("CR", new CountryInfo("CR", R.string.country_code_cr, "+506", "506", new String[] { "00" }, new String[] {}, true));
        countries.put("CU", new CountryInfo("CU", R.string.country_code_cu, "+53", "53", new String[] { "119" }, new String[] { "0" }, true));
        countries.put("CV", new CountryInfo("CV", R.string.country_code_cv, "+238", "238", new String[] { "0" }, new String[] {}, true));
        countries.put("CX", new CountryInfo("CX", R.string.country_code_cx, "+61", "61", new String[] { "0011" }, new String[] { "0" }, false));
        countries.put("CY", new CountryInfo("CY", R.string.country_code_cy, "+357", "357", new String[] { "00" }, new String[] {}, true));
        countries.put("CZ", new CountryInfo("CZ", R.string.country_code_cz, "+420", "420", new String[] { "00" }, new String[] {}, true));
        countries.put("DE", new CountryInfo("DE", R.string.country_code_de, "+49", "49", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("DJ", new CountryInfo("DJ", R.string.country_code_dj, "+253", "253", new String[] { "00" }, new String[] {}, true));
        countries.put("DK", new CountryInfo("DK", R.string.country_code_dk, "+45", "45", new String[] { "00" }, new String[] {}, true));
        countries.put("DM", new CountryInfo("DM", R.string.country_code_dm, "+1 767", "1767", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("DO", new CountryInfo("DO", R.string.country_code_do, "+1 809", "1809", new String[] { "011" }, new String[] { "1" }, true));
        // "DO2" and "DO3" share the DO name resource and differ only in their codes. findDialCode
        // can return their codes, but getCountryInfo finds them only by these keys.
        countries.put("DO2", new CountryInfo("DO2", R.string.country_code_do, "+1 829", "1829", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("DO3", new CountryInfo("DO3", R.string.country_code_do, "+1 849", "1849", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("DZ", new CountryInfo("DZ", R.string.country_code_dz, "+213", "213", new String[] { "00" }, new String[] { "7" }, true));
        countries.put("EC", new CountryInfo("EC", R.string.country_code_ec, "+593", "593", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("EE", new CountryInfo("EE", R.string.country_code_ee, "+372", "372", new String[] { "00" }, new String[] {}, true));
        countries.put("EG", new CountryInfo("EG", R.string.country_code_eg, "+20", "20", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ER", new CountryInfo("ER", R.string.country_code_er, "+291", "291", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ES", new CountryInfo("ES", R.string.country_code_es, "+34", "34", new String[] { "00" }, new String[] {}, true));
        countries.put("ET", new CountryInfo("ET", R.string.country_code_et, "+251", "251", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("FI", new CountryInfo("FI", R.string.country_code_fi, "+358", "358", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("FJ", new CountryInfo("FJ", R.string.country_code_fj, "+679", "679", new String[] { "00" }, new String[] {}, true));
        countries.put("FK", new CountryInfo("FK", R.string.country_code_fk, "+500", "500", new String[] { "00" }, new String[] {}, true));
        countries.put("FM", new CountryInfo("FM", R.string.country_code_fm, "+691", "691", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("FO", new CountryInfo("FO", R.string.country_code_fo, "+298", "298", new String[] { "00" }, new String[] {}, true));
        countries.put("FR", new CountryInfo("FR", R.string.country_code_fr, "+33", "33", new String[] { "00", "40", "50", "70", "90" }, new String[] { "0" }, true));
        countries.put("GA", new CountryInfo("GA", R.string.country_code_ga, "+241", "241", new String[] { "00" }, new String[] {}, true));
        countries.put("GB", new CountryInfo("GB", R.string.country_code_gb, "+44", "44", new String[] { "00" }, new String[] {}, true));
        countries.put("GD", new CountryInfo("GD", R.string.country_code_gd, "+1 473", "1473", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("GE", new CountryInfo("GE", R.string.country_code_ge, "+995", "995", new String[] { "8-10" }, new String[] { "8" }, true));
        countries.put("GF", new CountryInfo("GF", R.string.country_code_gf, "+594", "594", new String[] { "00" }, new String[] {}, true));
        countries.put("GH", new CountryInfo("GH", R.string.country_code_gh, "+233", "233", new String[] { "00" }, new String[] {}, true));
        countries.put("GI", new CountryInfo("GI", R.string.country_code_gi, "+350", "350", new String[] { "00" }, new String[] {}, true));
        countries.put("GL", new CountryInfo("GL", R.string.country_code_gl, "+299", "299", new String[] { "00" }, new String[] {}, true));
        countries.put("GM", new CountryInfo("GM", R.string.country_code_gm, "+220", "220", new String[] { "00" }, new String[] {}, true));
        countries.put("GN", new CountryInfo("GN", R.string.country_code_gn, "+224", "224", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("GP", new CountryInfo("GP", R.string.country_code_gp, "+590", "590", new String[] { "00" }, new String[] {}, true));
        countries.put("GQ", new CountryInfo("GQ", R.string.country_code_gq, "+240", "240", new String[] { "00" }, new String[] {}, true));
        countries.put("GR", new CountryInfo("GR", R.string.country_code_gr, "+30", "30", new String[] { "00" }, new String[] {}, true));
        countries.put("GT", new CountryInfo("GT", R.string.country_code_gt, "+502", "502", new String[] { "00 130+00", "147-00" }, new String[] {}, true));
        countries.put("GU", new CountryInfo("GU", R.string.country_code_gu, "+1 671", "1671", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("GW", new CountryInfo("GW", R.string.country_code_gw, "+245", "245", new String[] { "00" }, new String[] {}, true));
        countries.put("GY", new CountryInfo("GY", R.string.country_code_gy, "+592", "592", new String[] { "001" }, new String[] { "0" }, true));
        countries.put("HK", new CountryInfo("HK", R.string.country_code_hk, "+852", "852", new String[] { "001", "0080", "009" }, new String[] {}, true));
        countries.put("HN", new CountryInfo("HN", R.string.country_code_hn, "+504", "504", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("HR", new CountryInfo("HR", R.string.country_code_hr, "+385", "385", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("HT", new CountryInfo("HT", R.string.country_code_ht, "+509", "509", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("HU", new CountryInfo("HU", R.string.country_code_hu, "+36", "36", new String[] { "00" }, new String[] { "6" }, true));
        countries.put("ID", new CountryInfo("ID", R.string.country_code_id, "+62", "62", new String[] { "001", "007", "008", "009", "01000", "01010", "01012", "01016", "01017", "01018", "01019" }, new String[] { "0" }, true));
        countries.put("IE", new CountryInfo("IE", R.string.country_code_ie, "+353", "353", new String[] { "00", "048" }, new String[] { "0" }, true));
        countries.put("IL", new CountryInfo("IL", R.string.country_code_il, "+972", "972", new String[] { "00", "012", "013", "014" }, new String[] { "0" }, true));
        countries.put("IM", new CountryInfo("IM", R.string.country_code_im, "+44", "44", new String[] { "44" }, new String[] {}, false));
        countries.put("IN", new CountryInfo("IN", R.string.country_code_in, "+91", "91", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("IQ", new CountryInfo("IQ", R.string.country_code_iq, "+964", "964", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("IR", new CountryInfo("IR", R.string.country_code_ir, "+98", "98", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("IS", new CountryInfo("IS", R.string.country_code_is, "+354", "354", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("IT", new CountryInfo("IT", R.string.country_code_it, "+39", "39", new String[] { "00" }, new String[] {}, true));
        countries.put("JM", new CountryInfo("JM", R.string.country_code_jm, "+1 876", "1876", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("JO", new CountryInfo("JO", R.string.country_code_jo, "+962", "962", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("JP", new CountryInfo("JP", R.string.country_code_jp, "+81", "81", new String[] { "001", "010", "0061", "0041" }, new String[] { "0" }, true));
        countries.put("KE", new CountryInfo("KE", R.string.country_code_ke, "+254", "254", new String[] { "000", "006", "007" }, new String[] { "0" }, true));
        countries.put("KG", new CountryInfo("KG", R.string.country_code_kg, "+996", "996", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("KH", new CountryInfo("KH", R.string.country_code_kh, "+855", "855", new String[] { "001" }, new String[] { "0" }, true));
        countries.put("KI", new CountryInfo("KI", R.string.country_code_ki, "+686", "686", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("KM", new CountryInfo("KM", R.string.country_code_km, "+269", "269", new String[] { "00" }, new String[] {}, true));
        countries.put("KN", new CountryInfo("KN", R.string.country_code_kn, "+1 869", "1869", new String[] { "011" }, new String[] { "1" }, true));
        // Each prefix here that leads a digit-only number is removed by formatPhoneNumber (when
        // more than 8 digits remain) and by normalizeNationalNumber. For example, "00700 82 10..."
        // becomes "8210...".
        countries.put("KR", new CountryInfo("KR", R.string.country_code_kr, "+82", "82", new String[] { "001", "002", "00365", "00345", "005", "006", "008", "00700", "00727", "00755", "00770", "00766", "00794" }, new String[] { "0" }, true));
        countries.put("KW", new CountryInfo("KW", R.string.country_code_kw, "+965", "965", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("KY", new CountryInfo("KY", R.string.country_code_ky, "+1 345", "1345", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("LA", new CountryInfo("LA", R.string.country_code_la, "+856", "856", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("LB", new CountryInfo("LB", R.string.country_code_lb, "+961", "961", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("LC", new CountryInfo("LC", R.string.country_code_lc, "+1 758", "1758", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("LI", new CountryInfo("LI", R.string.country_code_li, "+423", "423", new String[] { "00" }, new String[] {}, true));
        countries.put("LK", new CountryInfo("LK", R.string.country_code_lk, "+94", "94", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("LR", new CountryInfo("LR", R.string.country_code_lr, "+231", "231", new String[] { "00" }, new String[] { "22" }, true));
        countries.put("LS", new CountryInfo("LS", R.string.country_code_ls, "+266", "266", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("LT", new CountryInfo("LT", R.string.country_code_lt, "+370", "370", new String[] { "00" }, new String[] { "8" }, true));
        countries.put("LU", new CountryInfo("LU", R.string.country_code_lu, "+352", "352", new String[] { "00" }, new String[] {}, true));
        countries.put("LV", new CountryInfo("LV", R.string.country_code_lv, "+371", "371", new String[] { "00" }, new String[] {}, true));
        countries.put("LY", new CountryInfo("LY", R.string.country_code_ly, "+218", "218", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MA", new CountryInfo("MA", R.string.country_code_ma, "+212", "212", new String[] { "00" }, new String[] {}, true));
        countries.put("MC", new CountryInfo("MC", R.string.country_code_mc, "+377", "377", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MD", new CountryInfo("MD", R.string.country_code_md, "+373", "373", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ME", new CountryInfo("ME", R.string.country_code_me, "+382", "382", new String[] { "99" }, new String[] { "0" }, true));
        countries.put("MF", new CountryInfo("MF", R.string.country_code_mf, "+1 721", "1721", new String[] { "00" }, new String[] { "0" }, false));
        countries.put("MG", new CountryInfo("MG", R.string.country_code_mg, "+261", "261", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MH", new CountryInfo("MH", R.string.country_code_mh, "+692", "692", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("MK", new CountryInfo("MK", R.string.country_code_mk, "+389", "389", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ML", new CountryInfo("ML", R.string.country_code_ml, "+223", "223", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MM", new CountryInfo("MM", R.string.country_code_mm, "+95", "95", new String[] {}, new String[] {}, true));
        countries.put("MN", new CountryInfo("MN", R.string.country_code_mn, "+976", "976", new String[] { "011" }, new String[] { "0" }, true));
        countries.put("MO", new CountryInfo("MO", R.string.country_code_mo, "+853", "853", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MP", new CountryInfo("MP", R.string.country_code_mp, "+1 670", "1670", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("MR", new CountryInfo("MR", R.string.country_code_mr, "+222", "222", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MS", new CountryInfo("MS", R.string.country_code_ms, "+1 664", "1664", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("MT", new CountryInfo("MT", R.string.country_code_mt, "+356", "356", new String[] { "00" }, new String[] {}, true));
        countries.put("MU", new CountryInfo("MU", R.string.country_code_mu, "+230", "230", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MV", new CountryInfo("MV", R.string.country_code_mv, "+960", "960", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("MW", new CountryInfo("MW", R.string.country_code_mw, "+265", "265", new String[] { "00" }, new String[] {}, true));
        countries.put("MX", new CountryInfo("MX", R.string.country_code_mx, "+52", "52", new String[] { "00" }, new String[] { "1" }, true));
        countries.put("MY", new CountryInfo("MY", R.string.country_code_my, "+60", "60", new String[] { "00", "13100", "13200", "13300" }, new String[] { "0" }, true));
        countries.put("MZ", new CountryInfo("MZ", R.string.country_code_mz, "+258", "258", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NA", new CountryInfo("NA", R.string.country_code_na, "+264", "264", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NC", new CountryInfo("NC", R.string.country_code_nc, "+687", "687", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NE", new CountryInfo("NE", R.string.country_code_ne, "+227", "227", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NG", new CountryInfo("NG", R.string.country_code_ng, "+234", "234", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NI", new CountryInfo("NI", R.string.country_code_ni, "+505", "505", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NL", new CountryInfo("NL", R.string.country_code_nl, "+31", "31", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NO", new CountryInfo("NO", R.string.country_code_no, "+47", "47", new String[] { "00" }, new String[] {}, true));
        countries.put("NP", new CountryInfo("NP", R.string.country_code_np, "+977", "977", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NR", new CountryInfo("NR", R.string.country_code_nr, "+674", "674", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NU", new CountryInfo("NU", R.string.country_code_nu, "+683", "683", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("NZ", new CountryInfo("NZ", R.string.country_code_nz, "+64", "64", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("OM", new CountryInfo("OM", R.string.country_code_om, "+968", "968", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("PA", new CountryInfo("PA", R.string.country_code_pa, "+507", "507", new String[] { "00", "088+00", "055+00" }, new String[] { "0" }, true));
        countries.put("PE", new CountryInfo("PE", R.string.country_code_pe, "+51", "51", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("PF", new CountryInfo("PF", R.string.country_code_pf, "+689", "689", new String[] { "00" }, new String[] {}, true));
        countries.put("PG", new CountryInfo("PG", R.string.country_code_pg, "+675", "675", new String[] { "05" }, new String[] { "0" }, true));
        countries.put("PH", new CountryInfo("PH", R.string.country_code_ph, "+63", "63", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("PK", new CountryInfo("PK", R.string.country_code_pk, "+92", "92", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("PL", new CountryInfo("PL", R.string.country_code_pl, "+48", "48", new String[] { "00" }, new String[] {}, true));
        countries.put("PM", new CountryInfo("PM", R.string.country_code_pm, "+508", "508", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("PN", new CountryInfo("PN", R.string.country_code_pn, "+870", "870", new String[] {}, new String[] {}, false));
        countries.put("PT", new CountryInfo("PT", R.string.country_code_pt, "+351", "351", new String[] { "00882" }, new String[] {}, true ));
        countries.put("PW", new CountryInfo("PW", R.string.country_code_pw, "+680", "680", new String[] { "011" }, new String[] {}, true));
        countries.put("PY", new CountryInfo("PY", R.string.country_code_py, "+595", "595", new String[] { "002" }, new String[] { "0" }, true));
        countries.put("QA", new CountryInfo("QA", R.string.country_code_qa, "+974", "974", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("RE", new CountryInfo("RE", R.string.country_code_re, "+262", "262", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("RO", new CountryInfo("RO", R.string.country_code_ro, "+40", "40", new String[] { "00022" }, new String[] { "0" }, true));
        countries.put("RS", new CountryInfo("RS", R.string.country_code_rs, "+381", "381", new String[] { "99" }, new String[] { "0" }, true));
        countries.put("RW", new CountryInfo("RW", R.string.country_code_rw, "+250", "250", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SA", new CountryInfo("SA", R.string.country_code_sa, "+966", "966", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SB", new CountryInfo("SB", R.string.country_code_sb, "+677", "677", new String[] { "00" }, new String[] {}, true));
        countries.put("SC", new CountryInfo("SC", R.string.country_code_sc, "+248", "248", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SD", new CountryInfo("SD", R.string.country_code_sd, "+249", "249", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SE", new CountryInfo("SE", R.string.country_code_se, "+46", "46", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SG", new CountryInfo("SG", R.string.country_code_sg, "+65", "65", new String[] { "001", "002", "008", "012" }, new String[] {}, true));
        countries.put("SH", new CountryInfo("SH", R.string.country_code_sh, "+290", "290", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SI", new CountryInfo("SI", R.string.country_code_si, "+386", "386", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SK", new CountryInfo("SK", R.string.country_code_sk, "+421", "421", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SL", new CountryInfo("SL", R.string.country_code_sl, "+232", "232", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SM", new CountryInfo("SM", R.string.country_code_sm, "+378", "378", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SN", new CountryInfo("SN", R.string.country_code_sn, "+221", "221", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SO", new CountryInfo("SO", R.string.country_code_so, "+252", "252", new String[] { "00" }, new String[] {}, true));
        countries.put("SR", new CountryInfo("SR", R.string.country_code_sr, "+597", "597", new String[] { "00" }, new String[] {}, true));
        countries.put("ST", new CountryInfo("ST", R.string.country_code_st, "+239", "239", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("SV", new CountryInfo("SV", R.string.country_code_sv, "+503", "503", new String[] { "00" }, new String[] {}, true));
        countries.put("SY", new CountryInfo("SY", R.string.country_code_sy, "+963", "963", new String[] { "00" }, new String[] {}, true));
        countries.put("SZ", new CountryInfo("SZ", R.string.country_code_sz, "+268", "268", new String[] { "00" }, new String[] {}, true));
        countries.put("TC", new CountryInfo("TC", R.string.country_code_tc, "+1 649", "1649", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("TD", new CountryInfo("TD", R.string.country_code_td, "+235", "235", new String[] { "15" }, new String[] {}, true));
        countries.put("TG", new CountryInfo("TG", R.string.country_code_tg, "+228", "228", new String[] { "00" }, new String[] {}, true));
        countries.put("TH", new CountryInfo("TH", R.string.country_code_th, "+66", "66", new String[] { "001" }, new String[] { "0" }, true));
        countries.put("TJ", new CountryInfo("TJ", R.string.country_code_tj, "+992", "992", new String[] { "8-10" }, new String[] { "8" }, true));
        countries.put("TK", new CountryInfo("TK", R.string.country_code_tk, "+690", "690", new String[] { "00" }, new String[] {}, true));
        countries.put("TL", new CountryInfo("TL", R.string.country_code_tl, "+670", "670", new String[] {}, new String[] {}, true));
        countries.put("TM", new CountryInfo("TM", R.string.country_code_tm, "+993", "993", new String[] { "8-10" }, new String[] { "8" }, true));
        countries.put("TN", new CountryInfo("TN", R.string.country_code_tn, "+216", "216",new  String[] { "00" }, new String[] { "0" }, true));
        countries.put("TO", new CountryInfo("TO", R.string.country_code_to, "+676", "676", new String[] { "00" }, new String[] {}, true));
        countries.put("TR", new CountryInfo("TR", R.string.country_code_tr, "+90", "90", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("TT", new CountryInfo("TT", R.string.country_code_tt, "+1 868", "1868", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("TV", new CountryInfo("TV", R.string.country_code_tv, "+688", "688", new String[] { "00" }, new String[] {}, true));
        countries.put("TW", new CountryInfo("TW", R.string.country_code_tw, "+886", "886", new String[] { "002" }, new String[] { "0" }, true));
        countries.put("TZ", new CountryInfo("TZ", R.string.country_code_tz, "+255", "255", new String[] { "000" }, new String[] { "0" }, true));
        countries.put("UA", new CountryInfo("UA", R.string.country_code_ua, "+380", "380", new String[] { "8#10" }, new String[] { "8" }, true));
        countries.put("UG", new CountryInfo("UG", R.string.country_code_ug, "+256", "256", new String[] { "000" }, new String[] { "0" }, true));
        countries.put("UY", new CountryInfo("UY", R.string.country_code_uy, "+598", "598", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("UZ", new CountryInfo("UZ", R.string.country_code_uz, "+998", "998", new String[] { "8#10" }, new String[] { "8" }, true));
        countries.put("VA", new CountryInfo("VA", R.string.country_code_va, "+39", "39", new String[] { "00" }, new String[] {}, true));
        countries.put("VC", new CountryInfo("VC", R.string.country_code_vc, "+1 784", "1784", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("VE", new CountryInfo("VE", R.string.country_code_ve, "+58", "58", new String[] { "00", "01-02-0", "01-07-0", "01-10-0" }, new String[] {}, true));
        countries.put("VG", new CountryInfo("VG", R.string.country_code_vg, "+1 284", "1284", new String[] { "011" }, new String[] { "1" }, true));
        countries.put("VI", new CountryInfo("VI", R.string.country_code_vi, "+1 340", "1340", new String[] { "011" }, new String[] {}, true));
        countries.put("VN", new CountryInfo("VN", R.string.country_code_vn, "+84", "84", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("VU", new CountryInfo("VU", R.string.country_code_vu, "+678", "678", new String[] { "00" }, new String[] {}, true));
        countries.put("WF", new CountryInfo("WF", R.string.country_code_wf, "+681", "681", new String[] { "19" }, new String[] {}, true));
        // WS uses "0" as both its IDD prefix and its trunk prefix. normalizeNationalNumber strips
        // the IDD prefix first, so a leading 0 never survives to the pattern stage for WS numbers.
        countries.put("WS", new CountryInfo("WS", R.string.country_code_ws, "+685", "685", new String[] { "0" }, new String[] { "0" }, true));
        countries.put("YE", new CountryInfo("YE", R.string.country_code_ye, "+967", "967", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("YT", new CountryInfo("YT", R.string.country_code_yt, "+269", "269", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ZA", new CountryInfo("ZA", R.string.country_code_za, "+27", "27", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ZM", new CountryInfo("ZM", R.string.country_code_zm, "+260", "260", new String[] { "00" }, new String[] { "0" }, true));
        countries.put("ZW", new CountryInfo("ZW", R.string.country_code_zw, "+263", "263", new String[] { "00" }, new String[] { "0" }, true));

        // countries without IDD or trunk prefixes
        countries.put("CW", new CountryInfo("CW", R.string.country_code_cw, "+599", "599", new String[] {}, new String[] {}, false));
        countries.put("EH", new CountryInfo("EH", R.string.country_code_eh, "+212", "212", new String[] {}, new String[] {}, false));
        countries.put("GG", new CountryInfo("GG", R.string.country_code_gg, "+44", "44", new String[] {}, new String[] {}, false));
        countries.put("IO", new CountryInfo("IO", R.string.country_code_io, "+246", "246", new String[] {}, new String[] {}, false));
        countries.put("JE", new CountryInfo("JE", R.string.country_code_je, "+44", "44", new String[] {}, new String[] {}, false));
        countries.put("MQ", new CountryInfo("MQ", R.string.country_code_mq, "+596", "596", new String[] {}, new String[] {}, true));
        countries.put("NF", new CountryInfo("NF", R.string.country_code_nf, "+672", "672", new String[] {}, new String[] {}, false));
        countries.put("SJ", new CountryInfo("SJ", R.string.country_code_sj, "+47", "47", new String[] {}, new String[] {}, false));
        countries.put("SX", new CountryInfo("SX", R.string.country_code_sx, "+1 721", "1721", new String[] {}, new String[] {}, false));
        countries.put("UM", new CountryInfo("UM", R.string.country_code_um, "+699", "699", new String[] {}, new String[] {}, false));

        // SS has empty IDD and trunk arrays, so applyDialCode only prepends "211".
        countries.put("SS", new CountryInfo("SS", R.string.country_code_ss, "+211", "211", new String[] {}, new String[] {}, true));
    }

    static {
        /* Countries with their own number patterns, and the countries whose patterns are tried
         * when normalizing their users' numbers. */
        countryRules = new LinkedHashMap<>();
        // Each rule lists ISO keys whose patterns normalizeNationalNumber tries in order. The
        // country's own key comes first, so its own patterns win whenever they match. Keys that
        // have no entry in countryRules are skipped by that loop.
        countryRules.put("AT", new CountryRule("AT", countries.get("AT"), new String[] { "AT", "DE", "CH", "IT", "CZ", "KR" }, swissPatterns));
        countryRules.put("AU", new CountryRule("AU", countries.get("AU"), new String[] { "AU", "NZ", "ID", "EN", "SG", "KR" }, australiaPatterns));
        countryRules.put("BE", new CountryRule("BE", countries.get("BE"), new String[] { "BE", "NL", "DE", "FR", "GB", "KR" }, multiNumberPatterns));
        countryRules.put("BR", new CountryRule("BR", countries.get("BR"), new String[] { "BR", "AR", "CO", "VE", "PT", "KR" }, multiNumberPatterns));
        // CA shares usPatterns with US. A Canadian ten-digit number such as "4165551234" matches
        // on the first key and becomes "14165551234".
        countryRules.put("CA", new CountryRule("CA", countries.get("CA"), new String[] { "CA", "US", "MX", "FR", "SP", "KR" }, usPatterns));
        countryRules.put("CH", new CountryRule("CH", countries.get("CH"), new String[] { "CH", "DE", "FR", "IT", "AT", "KR" }, multiFormatPatterns));
        countryRules.put("CN", new CountryRule("CN", countries.get("CN"), new String[] { "CN", "HK", "MO", "KR", "US" }, emergencyPatterns));
        countryRules.put("CZ", new CountryRule("CZ", countries.get("CZ"), new String[] { "CZ", "SK", "DE", "PL", "AT", "KR" }, mobileAreaPatterns));
        countryRules.put("DE", new CountryRule("DE", countries.get("DE"), new String[] { "DE", "PL", "FR", "GB", "NL", "KR" }, broadNumberPatterns));
        countryRules.put("FR", new CountryRule("FR", countries.get("FR"), new String[] { "FR", "DE", "GB", "ES", "IT", "KR" }, localNumberPatterns));
        countryRules.put("HK", new CountryRule("HK", countries.get("HK"), new String[] { "HK", "CN", "MO", "KR", "US" }, shortNumberPatterns));
        countryRules.put("ID", new CountryRule("ID", countries.get("ID"), new String[] { "ID", "MY", "SG", "AU", "BN", "KR" }, cityPatterns));
        countryRules.put("IE", new CountryRule("IE", countries.get("IE"), new String[] { "IE", "GB", "FR", "US", "IS", "KR" }, generalPatternsAlt));
        countryRules.put("IN", new CountryRule("IN", countries.get("IN"), new String[] { "IN", "ID", "SG", "CN", "GB", "KR" }, regionalPatterns));
        countryRules.put("JP", new CountryRule("JP", countries.get("JP"), new String[] { "JP", "US", "KR", "CN", "CA" }, japanPatterns));
        countryRules.put("KH", new CountryRule("KH", countries.get("KH"), new String[] { "KH", "VN", "CN", "ID", "SG", "KR" }, cityPatternsAlt));
        // The KR rule's own key is tried first, then the US, JP, CA and SG rules. A number that
        // fits none of their patterns keeps no added country code.
        countryRules.put("KR", new CountryRule("KR", countries.get("KR"), new String[] { "KR", "US", "JP", "CA", "SG" }, koreaPatterns));
        countryRules.put("MY", new CountryRule("MY", countries.get("MY"), new String[] { "MY", "SG", "ID", "BN", "TH", "KR" }, servicePatterns));
        countryRules.put("NL", new CountryRule("NL", countries.get("NL"), new String[] { "NL", "BE", "DE", "GB", "FR", "KR" }, generalPatternsSecond));
        countryRules.put("PL", new CountryRule("PL", countries.get("PL"), new String[] { "PL", "DE", "CZ", "RU", "UA", "KR" }, mixedPatterns));
        countryRules.put("PH", new CountryRule("PH", countries.get("PH"), new String[] { "PH", "ID", "US", "CN", "SG", "KR" }, specialPatterns));
        countryRules.put("SG", new CountryRule("SG", countries.get("SG"), new String[] { "SG", "MY", "ID", "PH", "TH", "KR" }, cityPatternsThird));
        countryRules.put("TH", new CountryRule("TH", countries.get("TH"), new String[] { "TH", "ID", "MY", "SG", "CN", "KR" }, thailandPatterns));
        countryRules.put("TW", new CountryRule("TW", countries.get("TW"), new String[] { "TW", "CN", "ID", "SG", "JP", "KR" }, taiwanPatterns));
        countryRules.put("US", new CountryRule("US", countries.get("US"), new String[] { "US", "CA", "MX", "SP", "GR", "KR" }, usPatterns));
        countryRules.put("VN", new CountryRule("VN", countries.get("VN"), new String[] { "VN", "CN", "ID", "PH", "JP", "KR" }, vietnamPatterns));
    }

    /**
     * Returns the first IDD prefix, in array order, that leads the number, or null when none does
     * or either argument is null. Only all-digit entries can ever lead the digit-only strings that
     * formatPhoneNumber passes in.
     */
    private static String findIddPrefix(String phoneNumber, CountryInfo country) {
        if (phoneNumber == null || country == null) return null;
        for (String iddPrefix : country.idd) {
            if (phoneNumber.startsWith(iddPrefix)) return iddPrefix;
        }
        return null;
    }

    /**
     * Converts a dialed number into an international number without the plus sign. A leading IDD
     * prefix of the user's country is stripped; otherwise the country code of the user's country,
     * Korea, the US or Japan is added where the number matches their domestic patterns.
     *
     * @param dialString Dial number string, probably entered by the user (might have dashes
     *                   and parentheses)
     * @return the number with digits only
     */
    public static String formatPhoneNumber(String dialString, String user_country, String regPhone) {
        // Null or empty input gives an empty string before any country lookup.
        if (StringUtils.isEmptyOrNull(dialString)) return "";

        // user_country must be non-null and must be a key of countries, because c is dereferenced
        // below without a check.
        String userIso = user_country.toUpperCase(Locale.US);
        // Removes every non-digit, including a plus sign, so "+82 10-1234-5678" becomes
        // "821012345678".
        Pattern entryPattern = Pattern.compile("[^0-9]+");
        CountryInfo c = getCountryInfo(userIso);
        String phoneNumber = entryPattern.matcher(dialString).replaceAll("");
        // Taken from the digit-only string. phoneNumber is not rewritten before the fallback
        // branches read this value, so it still equals that string's length there.
        int length = phoneNumber.length();

        String userCountryCode = c.getCountryCode();
        String foundIdd = findIddPrefix(phoneNumber, c);
        // The IDD prefix is dropped only when more than 8 digits follow. For example, a US user's
        // "011 44 20 7946 0000" becomes "442079460000". A shorter remainder is treated as a
        // domestic number and takes the else path.
        if (foundIdd != null && phoneNumber.substring(foundIdd.length()).length() > 8) {
            // The leading country code after the IDD prefix is kept, and no plus sign is added.
            phoneNumber = phoneNumber.replaceAll("^" + foundIdd, "");
        } else {
            // A number already starting with the user's country code is kept, unless the code is 1
            // and the rest is not a NANP number.
            if (!(phoneNumber.startsWith(userCountryCode)) || userCountryCode.equals("1")
                    && !usNumberPattern.matcher(phoneNumber.substring(userCountryCode.length())).matches()) {
                // Replace the trunk prefix with the country code.
                if (c.getTrunkPrefixes().length > 0) {
                    // Only the first trunk prefix is tested, so for RU a leading "0" does not
                    // trigger this replacement.
                    String trunkPrefix = c.getTrunkPrefixes()[0];
                    // Tests the digits-only number, so "010-1234-5678" and "(010) 1234-5678" both
                    // qualify. On a match the method returns at once, skipping the Korean, US and
                    // Japanese fallbacks. For example, KR "010-1234-5678" becomes "821012345678".
                    if (phoneNumber.startsWith(trunkPrefix)) {
                        return phoneNumber.replaceAll("^" + trunkPrefix, userCountryCode);
                    }
                } else if (userCountryCode.equals("1")) {
                    // For example, a US user's "(212) 555-1234" becomes "12125551234". Because the
                    // pattern also takes 7 digits, "5551234" becomes "15551234" with no area code.
                    if (usNumberPattern.matcher(phoneNumber).matches()) {
                        return userCountryCode + phoneNumber;
                    }
                }

                // Korean domestic numbers
                c = getCountryInfo("KR");
                // From here, c and userCountryCode describe the fallback country rather than the
                // user's. This point is reached when the user's first trunk prefix did not lead
                // the number, or, for country code 1, when there was no trunk and the number was
                // not NANP.
                userCountryCode = c.getCountryCode();
                if (koreaLandlinePattern.matcher(phoneNumber).matches()) {
                    // For example, a US user's "0212345678" does not match usNumberPattern, so it
                    // lands here and becomes "82212345678".
                    phoneNumber = phoneNumber.replaceAll("^" + c.getTrunkPrefixes()[0], userCountryCode);
                } else if (length == 8) {
                    if (koreaEightDigitPattern.matcher(phoneNumber).matches()) {
                        // For example, a JP user's "15881234" matches the eight-digit pattern and
                        // becomes "8215881234".
                        phoneNumber = userCountryCode + phoneNumber;
                    } else {
                        // Any other eight digits are taken as a Korean mobile body: a US user's
                        // "23456789" becomes "821023456789".
                        phoneNumber = userCountryCode + "10" + phoneNumber;
                    }
                } else if (length == 3 && koreaSpecialPattern.matcher(phoneNumber).matches()) {
                    // Such a code can come even from a US user. For example, "112" starts with 1,
                    // but its remainder "12" is not NANP, so it passes the outer test and becomes
                    // "82112".
                    phoneNumber = userCountryCode + phoneNumber;
                } else {
                    // US domestic numbers
                    c = getCountryInfo("US");
                    userCountryCode = c.getCountryCode();
                    // For example, a KR user's "5551234" fails every Korean test but matches the
                    // 7-digit form of usNumberPattern, so it becomes "15551234".
                    if (usNumberPattern.matcher(phoneNumber).matches()) {
                        phoneNumber = userCountryCode + phoneNumber;
                    } else if (length == 3 && usShortPattern.matcher(phoneNumber).matches()) {
                        // For example, a KR user's "911" becomes "1911".
                        phoneNumber = userCountryCode + phoneNumber;
                    } else if (length == 7) {
                        // 7-digit US number, assume the user's area code
                        String areaCode = regPhone.substring(1, 4);
                        // Only 7-digit strings that usNumberPattern rejected reach this line, that
                        // is, ones starting with 0 or 1. regPhone must have at least 4 characters,
                        // and its characters 1 to 3 become the area code: with "12125550000",
                        // "1234567" becomes "12121234567".
                        phoneNumber = userCountryCode + areaCode + phoneNumber;
                    } else {
                        // Japanese domestic numbers
                        c = getCountryInfo("JP");
                        userCountryCode = c.getCountryCode();
                        if (japanLandlinePattern.matcher(phoneNumber).matches()
                                || japanMobilePattern.matcher(phoneNumber).matches()) {
                            // For example, a US user's "09012345678" matches japanMobilePattern,
                            // and its leading 0 becomes 81, giving "819012345678".
                            phoneNumber = phoneNumber.replaceAll("^" + c.getTrunkPrefixes()[0], userCountryCode);
                        } else if (japanServicePattern.matcher(phoneNumber).matches()) {
                            // For example, "150" fails the Korean special and US N11 tests, so it
                            // ends here as "81150".
                            phoneNumber = userCountryCode + phoneNumber;
                        }
                    }
                }
            }
        }

        // When no branch matched, the result is just the digit-only input with no country code
        // added.
        return phoneNumber;
    }

    /**
     * Pairs a country's CountryInfo with its own pattern set and with the ordered ISO keys of
     * related countries whose rules normalizeNationalNumber consults.
     */
    public static class CountryRule {
        /**
         * The ISO key of this rule. normalizeNationalNumber compares it with "KR", "US" and "CA"
         * to apply the eight-digit and seven-digit rules.
         */
        String countryCode;
        CountryInfo countryInfo;
        /**
         * Holds ISO keys to look up in countryRules, not trunk prefixes. Order decides which
         * country's code is added when several rules would match.
         */
        String[] trunkCodes;
        /**
         * Tested by matchesAnyPattern with full matches.
         */
        Pattern[] numberPatterns;

        public CountryRule(String countryCode, CountryInfo country, String[] trunkCodes, Pattern[] numbers) {
            this.countryCode = countryCode;
            this.countryInfo = country;
            this.trunkCodes = trunkCodes;
            this.numberPatterns = numbers;
        }

        /**
         * Sets only countryInfo, leaving trunkCodes and numberPatterns null. A rule built this way
         * can only be used through toInternational and applyDialCode, which is how normalizeNumber
         * uses it.
         */
        public CountryRule(CountryInfo country) {
            this.countryInfo = country;
        }

        /**
         * Tests whether the number already begins with the given rule's country code and, once the
         * code is removed and a trunk prefix is restored, fits that rule's national patterns. For
         * example, "821012345678" against the KR rule becomes "01012345678", which matches
         * koreaMobilePattern. The reassignment is local, so the caller's string is unchanged.
         */
        public boolean matchesWithPrefix(String phoneNumber, CountryRule countryRule) {
            boolean matches = false;

            // Reads the countryRule argument, not this, so any instance can test any rule.
            if (phoneNumber.startsWith(countryRule.countryInfo.countryCode)) {
                phoneNumber = phoneNumber.replaceAll("^" + countryRule.countryInfo.countryCode, "");

                // Put a trunk prefix in front of the national number before matching.
                if (countryRule.countryInfo.getTrunkPrefixes().length == 1) {
                    phoneNumber = countryRule.countryInfo.getTrunkPrefixes()[0] + phoneNumber;
                } else if (countryRule.countryInfo.getTrunkPrefixes().length > 1) {
                    phoneNumber = "012" + phoneNumber;
                }
                matches = matchesAnyPattern(phoneNumber, countryRule);
            }
            return matches;
        }

        /**
         * Returns true at the first pattern that matches the whole number. The rule passed in must
         * have numberPatterns set, which the single-argument constructor does not do.
         */
        public boolean matchesAnyPattern(String phoneNumber, CountryRule countryRule) {
            boolean matches = false;
            for (Pattern localPattern : countryRule.numberPatterns) {
                Matcher m = localPattern.matcher(phoneNumber);
                if (m.matches()) {
                    matches = true;
                    break;
                }
            }
            return matches;
        }

        /**
         * Strips a trunk prefix and prepends the calling code, without a plus. With one trunk
         * prefix, a DE "030123456" becomes "4930123456". With several, the first in array order
         * that leads is cut, so RU "89161234567" becomes "79161234567". With none, the code is
         * just prepended.
         */
        public String applyDialCode(String phoneNumber, CountryInfo country) {
            if (country.getTrunkPrefixes().length == 1) {
                // The prefix is removed only at the start. A number without it, such as DE
                // "30123456", is left as is and becomes "4930123456".
                phoneNumber = phoneNumber.replaceAll("^" + country.getTrunkPrefixes()[0], "");
            } else if (country.getTrunkPrefixes().length > 1) {
                for (String trunkPrefix : country.getTrunkPrefixes()) {
                    if (phoneNumber.startsWith(trunkPrefix)) {
                        phoneNumber = phoneNumber.substring(trunkPrefix.length());
                        break;
                    }
                }
            }
            phoneNumber = country.countryCode + phoneNumber;
            return phoneNumber;
        }

        /**
         * Uses this rule's own CountryInfo, so it works on rules made with the single-argument
         * constructor.
         */
        public String toInternational(final String phoneNumber) {
            return applyDialCode(phoneNumber, countryInfo);
        }

        /**
         * Expects the digit-only string from normalizeNumber. It strips IDD prefixes, applies the
         * KR eight-digit and US/CA seven-digit rules, then returns the result of the first related
         * rule that recognises the number as national or already international.
         */
        public String normalizeNationalNumber(String unformattedNumber) {
            String phoneNumber = unformattedNumber;
            // Every listed prefix that leads the current value is removed in turn, since the loop
            // keeps going after a match. For example, KR "001821012345678" becomes "821012345678",
            // and no later KR prefix then applies.
            for (String iddPrefix : countryInfo.idd) {
                if (phoneNumber.startsWith(iddPrefix)) {
                    phoneNumber = phoneNumber.replaceAll("^" + iddPrefix, "");
                }
            }

            // A number after country code 1 that is no NANP number is only logged.
            if (phoneNumber.startsWith("1") && countryInfo.countryCode.equals("1")) {
                Matcher nanpCountryCodeMatcher = usNumberPattern
                        .matcher(phoneNumber.substring(countryInfo.countryCode.length()));
                if (!nanpCountryCodeMatcher.matches()) {
                    Log.d(TAG, "이런 경우는 없을 것");

                }
            }

            // Some unique dial prefix rules apply.
            if ("KR".equals(countryCode) && (phoneNumber.length() == 8)) {
                // For example, with a KR rule, "12345678" becomes "01012345678" and is then
                // matched as a mobile number, while "15881234" is kept as a service number.
                if (!koreaEightDigitPattern.matcher(phoneNumber).matches()) {
                    phoneNumber = "010" + phoneNumber;
                }
            }
            if ("US".equals(countryCode) || "CA".equals(countryCode)) {
                // Both sides of the check call SpUtils.getString2 again. The stored number's
                // characters 2 to 4 become the area code, so with "+12125550000" stored, "5551234"
                // becomes "2125551234" and the US rule then turns it into "12125551234".
                if ((phoneNumber.length() == 7) && (SpUtils.getString2("registered_phone") != null) && (SpUtils.getString2("registered_phone").length() > 0)) {
                  String areaCode = SpUtils.getString2("registered_phone").substring(2, 5);
                    phoneNumber = areaCode + phoneNumber;
                }
            }

            // Try the patterns of the related countries.
            for (String trunkCode : trunkCodes) {
                CountryRule countryCodeRules = PhoneNumberTools.countryRules.get(trunkCode);
                if (countryCodeRules != null) {
                    if (matchesAnyPattern(phoneNumber, countryCodeRules)) {
                        // For example, KR "01012345678" matches koreaMobilePattern on the first
                        // key and becomes "821012345678".
                        phoneNumber = applyDialCode(phoneNumber, countryCodeRules.countryInfo);
                        return phoneNumber;
                    } else if (matchesWithPrefix(phoneNumber, countryCodeRules)) {
                        // matchesWithPrefix rewrote only its own copy, so the number goes back
                        // with its country code intact. For example, "821012345678" is returned as
                        // it is.
                        return phoneNumber;
                    }
                }
            }

            // Return normalized number.
            return phoneNumber;
        }
    }

    /**
     * One entry of the countries table: display data plus the prefixes that the normalizing and
     * stripping code reads.
     */
    public static class CountryInfo {
        String iso;
        int nameResId;
        /**
         * Display form with a plus and a space, such as "+1 268". It is not used in the digit
         * arithmetic.
         */
        String dialCode;
        /**
         * Digits only, such as "1268". Prefix tests and concatenation use this value, so it must
         * contain no plus sign or spaces.
         */
        String countryCode;
        /**
         * Some entries contain separators such as "8-10" or "8#10". Only all-digit entries can
         * lead the digit-only strings tested against them.
         */
        String idd[];
        /**
         * The order matters: formatPhoneNumber and stripCountryCode use only element 0, and
         * applyDialCode tries the elements in order.
         */
        String trunkPrefixes[];
        boolean enabled;

        public CountryInfo(String iso, int nameResId, String dialCode, String countryCode, String[] idd, String[] trunkPrefixes, boolean enabled) {
            // ISO 3166-1 alpha-2 country code
            this.iso = iso;
            // Resource ID for country name
            this.nameResId = nameResId;
            // Calling code, as dialed
            this.dialCode = dialCode;
            // Country code the phone number starts with
            this.countryCode = countryCode;
            // International dialing prefixes
            this.idd = idd;
            // Trunk prefixes, usually 0 if any
            this.trunkPrefixes = trunkPrefixes;
            // Whether this country is enabled
            this.enabled = enabled;
        }

        public String getIso() {
            return iso;
        }

        /**
         * Resolved through the application context on each call, so the name follows the locale in
         * effect at call time.
         */
        public String getName() {
            return app.getString(nameResId);
        }

        public String getDialCode() {
            return dialCode;
        }

        public String getCountryCode() {
            return countryCode;
        }

        /**
         * Returns the stored array itself, so a caller writing into it changes the shared table.
         */
        public String[] getTrunkPrefixes() {
            return trunkPrefixes;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** Gets the associated <code>CountryInfo</code> object for a given ISO 3166-1 alpha-2 code */
    public static CountryInfo getCountryInfo(String iso) {
        // Returns null for any key not in the table. Keys are upper case, so "kr" finds nothing.
        return countries.get(iso);
    }

    /**
     * Returns the numeric calling code that prefixes the number, ignoring one leading plus, or 0
     * for null, empty or unmatched input. Codes are tried from the largest value down, so
     * "+12685551234" yields 1268 rather than 1, and "+447911123456" yields 44.
     */
    public static int findCallingCode(String number) {
        if (number == null || "".equals(number)) {
            return 0;
        }
        // The static array is cloned before sorting, so its listed order stays as written. The
        // sort is repeated on every call.
        int[] tempCallingCodesAsc = callingCodes.clone();
        Arrays.sort(tempCallingCodesAsc);
        String withoutPlus = number.replaceAll("^\\+", "");
        for (int i=tempCallingCodesAsc.length-1; i >= 0; i--) {
            // Compares the decimal text of the code with the start of the number, which is plain
            // prefix matching. Duplicate entries such as the two 1s do no harm.
            if (withoutPlus.startsWith("" + tempCallingCodesAsc[i])) {
                return tempCallingCodesAsc[i];
            }
        }
        return 0;
    }

    /**
     * Reads the stored user country. For US and JP, the platform formats the builder's text in
     * place; any other value uses PhoneNumberUtils.formatNumber on the raw string and returns its
     * result directly.
     */
    public static String formatDisplayNumber(String number) {
        SpannableStringBuilder builder = new SpannableStringBuilder(number);
        String country = SpUtils.getString2("user_country");
        if ("US".equals(country)) {
            PhoneNumberUtils.formatNanpNumber(builder);
        } else if ("JP".equals(country)) {
            PhoneNumberUtils.formatJapaneseNumber(builder);
        } else {
            return PhoneNumberUtils.formatNumber(number);
        }
        return builder.toString();
    }

    /**
     * Parses with libphonenumber using defaultCountryIso for numbers without a plus, and formats
     * in the requested style. Null input and strings starting with # or * come back unchanged, and
     * a NumberParseException leaves the result null.
     */
    public static String formatWithLibrary(String phoneNumber, String defaultCountryIso, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat format, String fromLog) {
        if (phoneNumber == null || phoneNumber.startsWith("#") || phoneNumber.startsWith("*")) {
            return phoneNumber;
        }

        String formattedPhoneNumber = null;
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            formattedPhoneNumber = util.format(util.parse(phoneNumber, defaultCountryIso), format);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            // An unparsable number gives null
        } catch (IllegalStateException e) {
            // On IllegalStateException, each input, the util instance and the exception are passed
            // to com.a.a.a_2.a, and the raw number is returned instead of null.
            com.a.a.a_2.a("phoneNumber: ", phoneNumber);
            com.a.a.a_2.a("defaultCountryIso: ", defaultCountryIso);
            com.a.a.a_2.a("format: ", format + "");
            com.a.a.a_2.a("fromLog: ", fromLog);
            com.a.a.a_2.a("util: ", util + "");
            com.a.a.a_2.a(e);
            return phoneNumber;
        }
        return formattedPhoneNumber;
    }

    /**
     * phoneNumber must be non-null, because startsWith runs before any parsing. For example,
     * "010-1234-5678" with "KR" gives "+821012345678", while # and * codes come back as they are.
     */
    public static String formatE164(String phoneNumber, String defaultCountryIso) {
        String formattedPhoneNumber = null;
        if (phoneNumber.startsWith("#") || phoneNumber.startsWith("*")) {
            return phoneNumber;
        }

        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            // Returns null when the call throws NumberParseException.
            formattedPhoneNumber = util.format(util.parse(phoneNumber, defaultCountryIso), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            // An unparsable number gives null
        }
        return formattedPhoneNumber;
    }

    /** Like {@link #normalizeNumber}, but gets the user's country first */
    public static String normalizeForUser(String phoneNumber) {
        // Falls back from the stored user country, to the SIM country ISO, to the default locale's
        // country, stopping at the first non-empty value.
        String userIso  = SpUtils.getString2("user_country");
        if(userIso.equals(""))
        {
            // The SIM ISO is lower case, so it is upper-cased to match the table keys.
            userIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
        }
        if (userIso.equals("")) {
            // If even the locale country is empty, normalizeNumber finds no rule or CountryInfo
            // and returns the cleaned digits.
            userIso = Locale.getDefault().getCountry();
        }

        return normalizeNumber(phoneNumber, userIso);
    }

    /** Like {@link #normalizeNumber}, but gets the user's country first */
    public static String normalizeForUserOrEmpty(String phoneNumber) {
        // Null or empty input returns at once, without reading any country source.
        if (phoneNumber == null || "".equals(phoneNumber)) {
            return "";
        }

        String userIso  = SpUtils.getString2("user_country");
        if(userIso.equals(""))
        {
            userIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
        }
        if (userIso.equals("")) {
            userIso = Locale.getDefault().getCountry();
        }

        return normalizeNumber(phoneNumber, userIso);
    }

    /**
     * Normalizes the phone number with the rules of the given country into an international
     * number without the plus sign.
     */
    public static String normalizeNumber(String numberRaw, String countryCode) {
        // Returns "" for null or empty input. countryCode must be non-null, since equals is called
        // on it below.
        if (numberRaw == null || numberRaw.length() <= 0) {
            return "";
        }

        // Numbers of 20 or more characters starting with 00 are returned as they are
        if (numberRaw.length() >= 20 && numberRaw.startsWith("00")) {
            return numberRaw;
        }

        // Keep only digits and plus signs
        String clean = Pattern.compile("[^0-9+]+").matcher(numberRaw).replaceAll("");

        // A number with a plus sign is already international
        if (clean.startsWith("+")) {
            // Every plus sign is removed, not only the first, so "+821012345678" gives
            // "821012345678" with no country rules applied.
            return clean.replace("+", "");
        }

        if (countryCode.equals("AU")) {
            // Strip an Australian carrier prefix
            for (String opCode : carrierCodesAu) {
                if (clean.startsWith(opCode)) {
                    clean = clean.replaceAll("^" + opCode, "");
                    break;
                }
            }
        }

        // If it's a set country, use its normalization rules
        CountryRule countryRules = PhoneNumberTools.countryRules.get(countryCode);

        // If not, only add the country code
        if(countryRules == null){
            CountryInfo c = countries.get(countryCode);

            if(c == null)
            {
                // A key unknown to both tables leaves the cleaned digits unchanged.
                numberRaw = clean;
            }
            else
            {
                // For example, "SE" has no rule, so "0701234567" loses its trunk 0 and becomes
                // "46701234567", while "GB", which has no trunk, turns "2079460000" into
                // "442079460000".
                numberRaw = new CountryRule(c).toInternational(clean);
            }
        }
        else {
            numberRaw = countryRules.normalizeNationalNumber(clean);
        }

        return numberRaw;
    }

    /**
     * Passes the number first and the country key second, unchanged.
     */
    public static String normalizeNumberWithCountry(String countryRawCall, String countryCallAlt) {
        return normalizeNumber(countryRawCall, countryCallAlt);
    }

    /**
     * Replaces the leading country code of the number with the trunk prefix of the device's
     * country, if it has one.
     */
    public static String formatForDevice(String number) {
        // Looks up the country in a different order from normalizeForUser: the SIM country first,
        // then the stored user country, then the locale.
        if (StringUtils.isEmptyOrNull(number)) {
            return "";
        }

        String country = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);

        if (country.equals("")) {
            country = SpUtils.getString2("user_country");
        }
        if (country.equals("")) {
            country = Locale.getDefault().getCountry();
        }

        // The resolved value must be a key of countries, since stripCountryCode dereferences the
        // lookup result.
        return stripCountryCode(number, country);
    }

    /**
     * iso must be a key of countries. A leading country code is swapped for the first trunk
     * prefix, or simply dropped when there is none. For example, KR "821012345678" becomes
     * "01012345678", and US "12125551234" becomes "2125551234". A number without the code is left
     * as is.
     */
    public static String stripCountryCode(String number, String iso) {
        CountryInfo countryInfo = countries.get(iso);
        String trunkPrefix = "";

        if (number.startsWith(countryInfo.getCountryCode())) {
            if (countryInfo.getTrunkPrefixes().length > 0) {
                trunkPrefix = countryInfo.getTrunkPrefixes()[0];
            }
        }

        // The country code is used as a regex, which works because it is digits only. Anchoring
        // with ^ limits the change to the start.
        return number.replaceAll("^" + countryInfo.getCountryCode(), trunkPrefix);
    }

    /**
     * Tests the number exactly as given, so separators make it fail. In KR, "01012345678" passes
     * but "010-1234-5678" and landline numbers do not.
     */
    public static boolean isValidForCountry(String number) {
    if (StringUtils.isEmptyOrNull(number))
    return false;

    String country = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
    if(country.equals(""))
    {
        country = (SpUtils.getString2("user_country"));
    }
    if (country.equals("")) {
            country = Locale.getDefault().getCountry();
    }

    // ".*" always matches the empty input, so every country other than KR, US and JP reports any
    // non-empty number as valid.
    Matcher nomatch = Pattern.compile(".*").matcher("");

    Matcher matcher =
            "KR".equals(country) ? koreaMobilePattern.matcher(number) :
                    "US".equals(country) ? usNumberPattern.matcher(number) :
                            "JP".equals(country) ? japanMobilePattern.matcher(number) :
                                    // for the rest, we'll allow anything
                                    nomatch;

    // For JP, only mobile numbers such as "09012345678" pass, because japanMobilePattern is the
    // only pattern used.
    return (!matcher.matches()) ? false : true;
    }

    /**
     * Returns the first carrierCodeTable prefix, in table order, that leads the number, or null.
     * The number must be non-null.
     */
    private static String findCarrierPrefix(String number) {
        for (int i=0; i < carrierCodeTable.length; i++) {
            String prefix = carrierCodeTable[i][0];
            if (number.startsWith(prefix)) {
                return carrierCodeTable[i][0];
            }
        }
        return null;
    }

    /**
     * The number must be non-empty, because charAt(0) is read first. Countries are walked in
     * insertion order, and CA with "1" comes first, so any number starting with 1 yields "1", even
     * "+1268..." for which findCallingCode gives 1268.
     */
    public static String findDialCode(String number) {
        if (number.charAt(0) == '+') {
            number = number.substring(1, number.length());
        }
        LinkedHashMap<String,CountryInfo> allCountries = PhoneNumberTools.countries;
        for (String key : allCountries.keySet()) {
            CountryInfo country = allCountries.get(key);
            if (number.startsWith(country.countryCode)) {
                return country.countryCode;
            }
        }
        return null;
    }

    public static boolean isInternationalInKorea(String number) {
        // True only when the number is non-null, the stored user country is KR in any case, and
        // toInternationalNumber can build an E.164 form, that is, when the number has a plus or a
        // carrier prefix that libphonenumber parses.
        return !(number == null || !SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") || toInternationalNumber(number) == null);
    }

    /**
     * Returns null for empty input or for a number with neither a leading plus nor a carrier
     * prefix. Otherwise the result is formatE164's, which is also null when parsing fails.
     */
    public static String toInternationalNumber(String number) {
        if (number.length() > 0) {
            if (number.charAt(0) == '+') {
                return formatE164(number, SpUtils.getString2("user_country"));
            }
            String carrierPrefixToRemove = findCarrierPrefix(number);
            if (carrierPrefixToRemove != null) {
                // For example, "00182212345678" loses "001", becomes "+82212345678", and is
                // formatted to "+82212345678".
                String callRemoved = number.substring(carrierPrefixToRemove.length());
                String international = "+" + callRemoved;
                return formatE164(international, SpUtils.getString2("user_country"));
            }
        }
        return null;
    }

    /**
     * Returns true at the first message whose number passes isInternationalInKorea, scanning
     * threads and then messages in index order. Stored numbers that are null are skipped as false.
     */
    public static boolean containsKoreanNumber(ArrayList<ChatThread> threads) {
        for (int i = 0; i < threads.size(); i++) {
            ChatThread chatThread = threads.get(i);
            int j = chatThread.countMessages();
            for (int k = 0; k < j; k++) {
                String to = chatThread.allMessages().get(k).number;
                if (isInternationalInKorea(to)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps a leading plus and drops every other one: "+1+23" becomes "+123" and "12+3" becomes
     * "123". The input must be non-empty, because charAt(0) is read first.
     */
    public static String normalizePlusSign(String call) {
        if (call.charAt(0) == '+') {
            String prefix = "+";
            String callWithoutPlus = call.substring(1);
            return prefix + callWithoutPlus.replace("+", "");
        }
        return call.replace("+", "");
    }

    /**
     * Same lookup as findCarrierPrefix: the first table prefix, in order, that leads the number,
     * or null.
     */
    public static String findCarrierCode(String number) {
        for (int i=0, len=carrierCodeTable.length; i<len; i++) {
            String prefix = carrierCodeTable[i][0];
            if (number.startsWith(prefix)) {
                return carrierCodeTable[i][0];
            }
        }
        return null;
    }

    /**
     * Removes a carrier prefix and then the first country code that findDialCode finds. For
     * example, "00182212345678" becomes "82212345678" and then "212345678". A number without a
     * carrier prefix is returned unchanged, even if it starts with a country code.
     */
    public static String stripCarrierPrefix(String number) {
        String carrierCode = findCarrierCode(number);
        if (carrierCode != null) {
            number = number.substring(carrierCode.length(), number.length());
            String dialCode = findDialCode(number);
            if (dialCode != null) {
                number = number.substring(dialCode.length(), number.length());
            }
        }
        return number;
    }

}
