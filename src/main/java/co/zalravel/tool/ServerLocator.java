/*
 * Picks the server whose stored coordinates are closest to a country's coordinates, and returns
 * that server's name. A country code comes in either directly or from the saved "user_country"
 * preference, and is looked up in a static table built once when the class loads. The method then
 * measures the great-circle distance from that point to each entry in the instance's servers list
 * with Location.distanceBetween, keeping the closest. If the code is not in the table, or the list
 * is empty, it returns AppUtils.getApiServer() instead. Callers share one lazily created instance
 * through getInstance, so every caller sees the same servers list.
 */
package co.zalravel.tool;

import android.location.Location;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Holds two lookup sources: a static country table shared across the process, and a per-instance
 * server list that the singleton exposes to every caller.
 */
public class ServerLocator {

    /**
     * Evaluated once, when this class is first initialized, so it holds whatever
     * BridgeApplication.getInstance() returned at that moment and is not refreshed later.
     */
    public static final BridgeApplication application = BridgeApplication.getInstance();
    /**
     * Resolves to "ServerLocator" through getSimpleName; it tags the debug line written after each
     * successful nearest-server search.
     */
    public static final String logTag = ServerLocator.class.getSimpleName();

    /**
     * Starts null and is only ever assigned inside getInstance; nothing here resets it, so the
     * first instance lives for the rest of the process.
     */
    private static ServerLocator instance = null;
    /**
     * Lazy creation under the class lock: two threads calling this for the first time cannot each
     * build an instance, so both share one servers list.
     */
    public static synchronized ServerLocator getInstance() {
        if(instance == null) {
            instance = new ServerLocator();
        }
        return instance;
    }

    /**
     * Maps a country code to its name, coordinates and capital. findNearestServer uses containsKey
     * for an exact, case-sensitive match, so "de" would not find "DE". LinkedHashMap keeps the put
     * order of the static block for anyone iterating it. The map is public, static and mutable, so
     * any later put with an existing key replaces that entry for all callers.
     */
    public static LinkedHashMap<String,CountryInfo> countries = new LinkedHashMap<>();

    static {
        // Each entry is built as name, latitude, longitude, capital, with coordinates in decimal
        // degrees. South latitudes and west longitudes are negative; for example Argentina's
        // -34.603333, -58.381667 lies south of the equator and west of Greenwich.
        countries.put("AD", new CountryInfo("Andorra", 42.5, 1.5, "Andorra la Vella"));
        countries.put("AE", new CountryInfo("United Arab Emirates", 24.466667, 54.366667, "Abu Dhabi"));
        countries.put("AF", new CountryInfo("Afghanistan", 34.533333, 69.133333, "Kabul"));
        countries.put("AG", new CountryInfo("Antigua and Barbuda", 17.116667, -61.85, "St. John's"));
        countries.put("AI", new CountryInfo("Anguilla", 18.220833, -63.051667, "The Valley"));
        countries.put("AL", new CountryInfo("Albania", 41.33 , 19.82 , "Tirana"));
        countries.put("AM", new CountryInfo("Armenia", 40.183333, 44.516667, "Yerevan"));
        countries.put("AO", new CountryInfo("Angola", -8.838333, 13.234444, "Luanda"));
        countries.put("AR", new CountryInfo("Argentina", -34.603333, -58.381667, "Buenos Aires"));
        countries.put("AS", new CountryInfo("American Samoa", -14.279444, -170.700556, "Pago Pago"));
        countries.put("AT", new CountryInfo("Austria", 48.2, 16.366667, "Vienna"));
        countries.put("AU", new CountryInfo("Australia", -35.3075, 149.124417, "Canberra"));
        countries.put("AW", new CountryInfo("Aruba", 12.519 , -70.037, "Oranjestad"));
        countries.put("AZ", new CountryInfo("Azerbaijan", 40.395278, 49.882222, "Baku"));
        countries.put("BA", new CountryInfo("Bosnia and Herzegovina", 43.866667, 18.416667, "Sarajevo"));
        countries.put("BB", new CountryInfo("Barbados", 13.105833, -59.613056, "Bridgetown"));
        countries.put("BD", new CountryInfo("Bangladesh", 23.7, 90.375, "Dhaka"));
        countries.put("BE", new CountryInfo("Belgium", 50.85, 4.35, "Brussels"));
        countries.put("BF", new CountryInfo("Burkina Faso", 12.357222, -1.535278, "Ouagadougou"));
        countries.put("BG", new CountryInfo("Bulgaria", 42.7, 23.333333, "Sofia"));
        countries.put("BH", new CountryInfo("Bahrain", 26.216667, 50.583333, "Manama"));
        countries.put("BI", new CountryInfo("Burundi", -3.383333, 29.366667, "Bujumbura"));
        countries.put("BJ", new CountryInfo("Benin", 6.497222, 2.605, "Porto-Novo "));
        countries.put("BL", new CountryInfo("Saint Barthelemy", 17.897908, -62.850556, "Gustavia"));
        countries.put("BM", new CountryInfo("Bermuda", 32.293 , -64.782, "Hamilton"));
        countries.put("BN", new CountryInfo("Brunei", 4.890278, 114.942222, "Bandar Seri Begawan"));
        countries.put("BO", new CountryInfo("Bolivia", -19.05, -65.25, "Sucre "));
        countries.put("BR", new CountryInfo("Brazil", -15.798889, -47.866667, "Brasília"));
        countries.put("BS", new CountryInfo("Bahamas", 25.066667, -77.333333, "Nassau"));
        countries.put("BT", new CountryInfo("Bhutan", 27.466667, 89.641667, "Thimphu"));
        countries.put("BW", new CountryInfo("Botswana", -24.658056, 25.912222, "Gaborone"));
        countries.put("BY", new CountryInfo("Belarus", 53.9, 27.566667, "Minsk"));
        countries.put("BZ", new CountryInfo("Belize", 17.251389, -88.766944, "Belmopan"));
        countries.put("CA", new CountryInfo("Canada", 45.420833, -75.69, "Ottawa"));
        countries.put("CD", new CountryInfo("Democratic Republic of the Congo", -4.325, 15.322222, "Kinshasa"));
        countries.put("CF", new CountryInfo("Central African Republic", 4.366667, 18.583333, "Bangui"));
        countries.put("CG", new CountryInfo("Republic of the Congo", -4.267778, 15.291944, "Brazzaville"));
        countries.put("CH", new CountryInfo("Switzerland", 46.95, 7.45, "Bern"));
        countries.put("CI", new CountryInfo("Ivory Coast", 6.816667, -5.283333, "Yamoussoukro"));
        countries.put("CL", new CountryInfo("Chile", -33.45, -70.666667, "Santiago"));
        countries.put("CM", new CountryInfo("Cameroon", 3.866667, 11.516667, "Yaoundé"));
        countries.put("CN", new CountryInfo("China", 39.913889, 116.391667, "Beijing"));
        countries.put("CO", new CountryInfo("Colombia", 4.598056, -74.075833, "Bogotá"));
        countries.put("CR", new CountryInfo("Costa Rica", 9.933333, -84.083333, "San José"));
        countries.put("CU", new CountryInfo("Cuba", 23.133333, -82.383333, "Havana"));
        countries.put("CV", new CountryInfo("Cape Verde", 14.918 , -23.509, "Praia"));
        countries.put("CX", new CountryInfo("Christmas Island", -10.421667, 105.678056, "Flying Fish Cove"));
        countries.put("CY", new CountryInfo("Cyprus", 35.166667, 33.366667, "Nicosia"));
        countries.put("CZ", new CountryInfo("Czech Republic", 50.083333, 14.416667, "Prague"));
        countries.put("DE", new CountryInfo("Germany", 52.516667, 13.383333, "Berlin"));
        countries.put("DJ", new CountryInfo("Djibouti", 11.588333, 43.145, "Djibouti"));
        countries.put("DK", new CountryInfo("Denmark", 55.676111, 12.568333, "Copenhagen"));
        countries.put("DM", new CountryInfo("Dominica", 15.301389, -61.388333, "Roseau"));
        countries.put("DO", new CountryInfo("Dominican Republic", 18.466667, -69.95, "Santo Domingo"));
        countries.put("DZ", new CountryInfo("Algeria", 36.766667, 3.216667, "Algiers"));
        countries.put("EC", new CountryInfo("Ecuador", -0.25, -78.583333, "Quito"));
        countries.put("EE", new CountryInfo("Estonia", 59.437222, 24.745278, "Tallinn"));
        countries.put("EG", new CountryInfo("Egypt", 30.05, 31.233333, "Cairo"));
        countries.put("ER", new CountryInfo("Eritrea", 15.333333, 38.933333, "Asmara"));
        countries.put("ES", new CountryInfo("Spain", 40.383333, -3.716667, "Madrid"));
        countries.put("ET", new CountryInfo("Ethiopia", 9.03, 38.74, "Addis Ababa"));
        countries.put("FI", new CountryInfo("Finland", 60.170833, 24.9375, "Helsinki"));
        countries.put("FK", new CountryInfo("Falkland Islands", -51.6921, -57.8589, "Stanley"));
        countries.put("FM", new CountryInfo("Micronesia", 6.916667, 158.183333, "Palikir"));
        countries.put("FO", new CountryInfo("Faroe Islands", 62.011667, -6.7675, "Tórshavn"));
        countries.put("FR", new CountryInfo("France", 48.8567, 2.3508, "Paris"));
        countries.put("GA", new CountryInfo("Gabon", 0.39 , 9.45, "Libreville"));
        countries.put("GB", new CountryInfo("United Kingdom", 51.507222, -0.1275, "London"));
        countries.put("GD", new CountryInfo("Grenada", 12.05 , -61.75, "St. George's"));
        countries.put("GE", new CountryInfo("Georgia", 41.716667, 44.783333, "Tbilisi"));
        countries.put("GF", new CountryInfo("French Guiana", 4.9227 , -52.3269, "Cayenne"));
        countries.put("GH", new CountryInfo("Ghana", 5.55 , -0.2, "Accra"));
        countries.put("GI", new CountryInfo("Gibraltar", 36.133333, -5.35, "Gibraltar"));
        countries.put("GL", new CountryInfo("Greenland", 64.175, -51.738889, "Nuuk"));
        countries.put("GM", new CountryInfo("Gambia", 13.453056, -16.5775, "Banjul"));
        countries.put("GN", new CountryInfo("Guinea", 9.516667, -13.7, "Conakry"));
        countries.put("GQ", new CountryInfo("Equatorial Guinea", 3.752064 , 8.7737 , "Malabo"));
        countries.put("GR", new CountryInfo("Greece", 37.966667, 23.716667, "Athens"));
        countries.put("GT", new CountryInfo("Guatemala", 14.613333, -90.535278, "Guatemala City"));
        countries.put("GU", new CountryInfo("Guam", 13.479167, 144.75, "Hagåtña"));
        countries.put("GW", new CountryInfo("Guinea-Bissau", 11.85, -15.566667, "Bissau"));
        countries.put("GY", new CountryInfo("Guyana", 6.8, -58.166667, "Georgetown"));
        countries.put("HK", new CountryInfo("Hong Kong", 22.313773, 114.184416, "Hong Kong"));
        countries.put("HN", new CountryInfo("Honduras", 14.1, -87.216667, "Tegucigalpa"));
        countries.put("HR", new CountryInfo("Croatia", 45.816667, 15.983333, "Zagreb"));
        countries.put("HT", new CountryInfo("Haiti", 18.533333, -72.333333, "Port-au-Prince"));
        countries.put("HU", new CountryInfo("Hungary", 47.4925, 19.051389, "Budapest"));
        countries.put("ID", new CountryInfo("Indonesia", -6.2, 106.816667, "Jakarta"));
        countries.put("IE", new CountryInfo("Ireland", 53.347778, -6.259722, "Dublin"));
        countries.put("IL", new CountryInfo("Israel", 31.783333, 35.216667, "Jerusalem"));
        countries.put("IM", new CountryInfo("Isle of Man", 54.149055, -4.481913, "Douglas"));
        countries.put("IN", new CountryInfo("India", 28.613889, 77.208889, "New Delhi"));
        countries.put("IQ", new CountryInfo("Iraq", 33.333333, 44.433333, "Baghdad"));
        countries.put("IR", new CountryInfo("Iran", 35.696111, 51.423056, "Tehran"));
        countries.put("IS", new CountryInfo("Iceland", 64.133333, -21.933333, "Reykjavík"));
        countries.put("IT", new CountryInfo("Italy", 41.9, 12.5, "Rome"));
        countries.put("JM", new CountryInfo("Jamaica", 17.983333, -76.8, "Kingston"));
        countries.put("JO", new CountryInfo("Jordan", 31.949722, 35.932778, "Amman"));
        countries.put("JP", new CountryInfo("Japan", 35.689506, 139.6917, "Tokyo"));
        countries.put("KE", new CountryInfo("Kenya", -1.283333, 36.816667, "Nairobi"));
        countries.put("KG", new CountryInfo("Kyrgyzstan", 42.874722, 74.612222, "Bishkek"));
        countries.put("KH", new CountryInfo("Cambodia", 11.55, 104.916667, "Phnom Penh"));
        // The bare 173 is an int literal that Java widens to 173.0 for the double parameter; the
        // same widening applies to the whole-number latitudes given for Moldova and Macedonia.
        countries.put("KI", new CountryInfo("Kiribati", 1.433333, 173, "Tarawa Atoll"));
        countries.put("KM", new CountryInfo("Comoros", -11.699, 43.256, "Moroni"));
        countries.put("KN", new CountryInfo("Saint Kitts and Nevis", 17.3, -62.733333, "Basseterre"));
        countries.put("KR", new CountryInfo("Republic of Korea", 37.566667, 126.978056, "Seoul"));
        // These two longer keys carry the same coordinates as "KR", so a lookup by any of the
        // three codes measures distances from the same point and yields the same server.
        countries.put("REPUBLICKR", new CountryInfo("Korea, Republic of", 37.566667, 126.978056, "Seoul"));
        countries.put("SOUTHKR", new CountryInfo("South Korea", 37.566667, 126.978056, "Seoul"));
        countries.put("KW", new CountryInfo("Kuwait", 29.369722, 47.978333, "Kuwait City"));
        countries.put("KY", new CountryInfo("Cayman Islands", 19.3034, -81.3863, "George Town"));
        countries.put("KZ", new CountryInfo("Kazakhstan", 51.166667, 71.433333, "Astana"));
        countries.put("LA", new CountryInfo("Laos", 17.966667, 102.6, "Vientiane"));
        countries.put("LB", new CountryInfo("Lebanon", 33.886944, 35.513056, "Beirut"));
        countries.put("LC", new CountryInfo("Saint Lucia", 14.016667, -60.983333, "Castries"));
        countries.put("LI", new CountryInfo("Liechtenstein", 47.141, 9.521, "Vaduz"));
        countries.put("LK", new CountryInfo("Sri Lanka", 6.910833, 79.887778, "Sri Jayawardenepura Kotte "));
        countries.put("LR", new CountryInfo("Liberia", 6.313333, -10.801389, "Monrovia"));
        countries.put("LS", new CountryInfo("Lesotho", -29.31, 27.48, "Maseru"));
        countries.put("LT", new CountryInfo("Lithuania", 54.683333, 25.283333, "Vilnius"));
        countries.put("LU", new CountryInfo("Luxembourg", 49.611667, 6.13, "Luxembourg"));
        countries.put("LV", new CountryInfo("Latvia", 56.948889, 24.106389, "Riga"));
        countries.put("LY", new CountryInfo("Libya", 32.902222, 13.185833, "Tripoli"));
        countries.put("MA", new CountryInfo("Morocco", 34.033333, -6.833333, "Rabat"));
        countries.put("MC", new CountryInfo("Monaco", 43.716667, 7.416667, "Monaco"));
        countries.put("MD", new CountryInfo("Moldova", 47, 28.916667, "Chisinau"));
        countries.put("ME", new CountryInfo("Montenegro", 42.441286, 19.262892, "Podgorica "));
        countries.put("MF", new CountryInfo("Saint Martin", 18.0731, -63.0822, "Marigot"));
        countries.put("MG", new CountryInfo("Madagascar", -18.933333, 47.516667, "Antananarivo"));
        countries.put("MH", new CountryInfo("Marshall Islands", 7.066667, 171.266667, "Majuro"));
        countries.put("MK", new CountryInfo("Macedonia", 42, 21.433333, "Skopje"));
        countries.put("ML", new CountryInfo("Mali", 12.650000, -8.000000, "Bamako"));
        countries.put("MM", new CountryInfo("Burma (Myanmar)", 19.75, 96.1, "Naypyidaw"));
        countries.put("MN", new CountryInfo("Mongolia", 47.916667, 106.916667, "Ulan Bator"));
        countries.put("MP", new CountryInfo("Northern Mariana Islands", 15.180833, 145.755833, "Saipan"));
        countries.put("MR", new CountryInfo("Mauritania", 18.1, -15.95, "Nouakchott"));
        countries.put("MT", new CountryInfo("Malta", 35.897778, 14.5125, "Valletta"));
        countries.put("MU", new CountryInfo("Mauritius", -20.164386, 57.504104, "Port Louis"));
        countries.put("MV", new CountryInfo("Maldives", 4.175278, 73.508889, "Malé"));
        countries.put("MW", new CountryInfo("Malawi", -13.983333, 33.783333, "Lilongwe"));
        countries.put("MX", new CountryInfo("Mexico", 19.433333, -99.133333, "Mexico City"));
        countries.put("MY", new CountryInfo("Malaysia", 3.1475 , 101.693333, "Kuala Lumpur"));
        countries.put("MZ", new CountryInfo("Mozambique", -25.966667, 32.583333, "Maputo"));
        countries.put("NA", new CountryInfo("Namibia", -22.57, 17.083611, "Windhoek"));
        countries.put("NC", new CountryInfo("New Caledonia", -22.2758, 166.458, "Nouméa"));
        countries.put("NE", new CountryInfo("Niger", 13.521389, 2.105278, "Niamey"));
        countries.put("NG", new CountryInfo("Nigeria", 9.066667, 7.483333, "Abuja"));
        countries.put("NI", new CountryInfo("Nicaragua", 12.136389, -86.251389, "Managua"));
        countries.put("NL", new CountryInfo("Netherlands", 52.366667, 4.9, "Amsterdam"));
        countries.put("NO", new CountryInfo("Norway", 59.95, 10.75, "Oslo"));
        countries.put("NP", new CountryInfo("Nepal", 27.7, 85.333333, "Kathmandu"));
        countries.put("NZ", new CountryInfo("New Zealand", -41.288889, 174.777222, "Wellington"));
        countries.put("OM", new CountryInfo("Oman", 23.608611, 58.591944, "Muscat"));
        countries.put("PA", new CountryInfo("Panama", 8.983333, -79.516667, "Panama City"));
        countries.put("PE", new CountryInfo("Peru", -12.043333, -77.028333, "Lima"));
        countries.put("PF", new CountryInfo("French Polynesia", -17.535, -149.5696, "Papeete"));
        countries.put("PG", new CountryInfo("Papua New Guinea", -9.513639, 147.218806, "Port Moresby"));
        countries.put("PH", new CountryInfo("Philippines", 14.583333, 120.966667, "Manila"));
        countries.put("PK", new CountryInfo("Pakistan", 33.716667, 73.066667, "Islamabad"));
        countries.put("PL", new CountryInfo("Poland", 52.233333, 21.016667, "Warsaw"));
        countries.put("PM", new CountryInfo("Saint Pierre and Miquelon", 46.7778, -56.1778, "St. Pierre"));
        countries.put("PN", new CountryInfo("Pitcairn Islands", -25.066667, -130.1, "Adamstown"));
        countries.put("PR", new CountryInfo("Puerto Rico", 18.45, -66.066667, "San Juan"));
        countries.put("PT", new CountryInfo("Portugal", 38.713811, -9.139386, "Lisbon"));
        countries.put("PY", new CountryInfo("Paraguay", -25.282197, -57.6351, "Asunción"));
        countries.put("QA", new CountryInfo("Qatar", 25.286667, 51.533333, "Doha"));
        countries.put("RO", new CountryInfo("Romania", 44.4325, 26.103889, "Bucharest"));
        countries.put("RS", new CountryInfo("Serbia", 44.816667, 20.466667, "Belgrade"));
        countries.put("RU", new CountryInfo("Russia", 55.75, 37.616667, "Moscow"));
        countries.put("RW", new CountryInfo("Rwanda", -1.943889, 30.059444, "Kigali"));
        countries.put("SA", new CountryInfo("Saudi Arabia", 24.633333, 46.716667, "Riyadh"));
        countries.put("SB", new CountryInfo("Solomon Islands", -9.433333, 159.95, "Honiara"));
        countries.put("SC", new CountryInfo("Seychelles", -4.616667, 55.45, "Victoria"));
        countries.put("SD", new CountryInfo("Sudan", 15.633333, 32.533333, "Khartoum"));
        countries.put("SE", new CountryInfo("Sweden", 59.329444, 18.068611, "Stockholm"));
        countries.put("SG", new CountryInfo("Singapore", 1.283333, 103.833333, "Singapore"));
        countries.put("SH", new CountryInfo("Saint Helena", -15.924444, -5.718056, "Jamestown"));
        countries.put("SI", new CountryInfo("Slovenia", 46.055556, 14.508333, "Ljubljana"));
        countries.put("SK", new CountryInfo("Slovakia", 48.143889, 17.109722, "Bratislava"));
        countries.put("SL", new CountryInfo("Sierra Leone", 8.484444, -13.234444, "Freetown"));
        countries.put("SM", new CountryInfo("San Marino", 43.9346, 12.4473, "San Marino"));
        countries.put("SN", new CountryInfo("Senegal", 14.692778, -17.446667, "Dakar"));
        countries.put("SO", new CountryInfo("Somalia", 2.033333, 45.35, "Mogadishu"));
        countries.put("SR", new CountryInfo("Suriname", 5.866667, -55.166667, "Paramaribo"));
        countries.put("ST", new CountryInfo("Sao Tome and Principe", 0.336111, 6.681389, "São Tomé"));
        countries.put("SV", new CountryInfo("El Salvador", 13.69, -89.19, "San Salvador"));
        countries.put("SY", new CountryInfo("Syria", 33.513056, 36.291944, "Damascus"));
        countries.put("SZ", new CountryInfo("Swaziland", -26.316667, 31.133333, "Mbabane"));
        countries.put("TC", new CountryInfo("Turks and Caicos Islands", 21.459, -71.139, "Cockburn Town"));
        countries.put("TD", new CountryInfo("Chad", 12.113056, 15.049167, "N'Djamena"));
        countries.put("TG", new CountryInfo("Togo", 6.131944, 1.222778, "Lomé"));
        countries.put("TH", new CountryInfo("Thailand", 13.75, 100.466667, "Bangkok"));
        countries.put("TJ", new CountryInfo("Tajikistan", 38.536667, 68.78, "Dushanbe"));
        countries.put("TL", new CountryInfo("East Timor", -8.566667, 125.566667, "Dili"));
        countries.put("TM", new CountryInfo("Turkmenistan", 37.933333, 58.366667, "Ashgabat"));
        countries.put("TN", new CountryInfo("Tunisia", 36.8, 10.183333, "Tunis"));
        countries.put("TO", new CountryInfo("Tonga", -21.133333, -175.2, "Nukuʻalofa"));
        countries.put("TR", new CountryInfo("Turkey", 39.933333, 32.866667, "Ankara"));
        countries.put("TT", new CountryInfo("Trinidad and Tobago", 10.666667, -61.516667, "Port of Spain"));
        countries.put("TV", new CountryInfo("Tuvalu", -8.516667, 179.216667, "Funafuti"));
        countries.put("TW", new CountryInfo("Taiwan", 25.033333, 121.633333, "Taipei"));
        countries.put("TZ", new CountryInfo("Tanzania", -6.173056, 35.741944, "Dodoma"));
        countries.put("UA", new CountryInfo("Ukraine", 50.45, 30.523333, "Kiev"));
        countries.put("UG", new CountryInfo("Uganda", 0.313611, 32.581111, "Kampala"));
        countries.put("US", new CountryInfo("United States", 38.895111, -77.036667, "Washington, D.C."));
        countries.put("UY", new CountryInfo("Uruguay", -34.883611, -56.181944, "Montevideo"));
        countries.put("UZ", new CountryInfo("Uzbekistan", 41.266667, 69.216667, "Tashkent"));
        countries.put("VA", new CountryInfo("Holy See (Vatican City)", 41.903333, 12.453333, "Vatican City"));
        countries.put("VC", new CountryInfo("Saint Vincent and the Grenadines", 13.157778, -61.225, "Kingstown"));
        countries.put("VE", new CountryInfo("Venezuela", 10.5, -66.916667, "Caracas"));
        countries.put("VG", new CountryInfo("British Virgin Islands", 18.431389, -64.623056, "Road Town"));
        countries.put("VI", new CountryInfo("US Virgin Islands", 18.35, -64.95, "Charlotte Amalie"));
        countries.put("VN", new CountryInfo("Vietnam", 21.033333, 105.85, "Hanoi"));
        countries.put("VU", new CountryInfo("Vanuatu", -17.75, 168.3, "Port Vila"));
        countries.put("WF", new CountryInfo("Wallis and Futuna", -13.283333, -176.183333, "Mata-Utu"));
        countries.put("WS", new CountryInfo("Samoa", -13.833333, -171.75, "Apia"));
        countries.put("YE", new CountryInfo("Yemen", 15.348333, 44.206389, "Sana'a"));
        countries.put("ZA", new CountryInfo("South Africa", -33.925278, 18.423889, "Cape Town"));
        countries.put("ZM", new CountryInfo("Zambia", -15.416667, 28.283333, "Lusaka"));
        countries.put("ZW", new CountryInfo("Zimbabwe", -17.863889, 31.029722, "Harare"));
        // These entries are added after the alphabetical run ending at "ZW"; lookup by key is
        // unaffected, but iterating the map returns them last, in this order.
        countries.put("CW", new CountryInfo("Curacao", 12.116667, -68.933333, "Willemstad"));
        countries.put("GG", new CountryInfo("Guernsey", 49.4555, -2.5368, "St. Peter Port"));
        countries.put("JE", new CountryInfo("Jersey", 49.187, -2.107, "St. Helier"));
        countries.put("NF", new CountryInfo("Norfolk Island", -29.05, 167.966667, "Kingston"));
        countries.put("SX", new CountryInfo("Sint Maarten", 18.0237, -63.0458, "Philipsburg"));
        countries.put("SS", new CountryInfo("South Sudan",4.85,31.6,"Juba"));
    }

    /**
     * Plain holder for one row of the country table. Its fields are package-private, so
     * findNearestServer reads latitude and longitude directly. The no-arg constructor leaves both
     * coordinates at 0.0 and both strings null, so a row built that way would be measured from
     * latitude 0, longitude 0.
     */
    public static class CountryInfo {
        String name;
        double latitude;
        double longitude;
        String capital;

        /**
         * Stores the four values as given, with no range check; latitudes outside -90..90 or
         * longitudes outside -180..180 reach distanceBetween unchanged.
         */
        public CountryInfo(String name, double latitude, double longitude, String capital) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.capital = capital;
        }

        public CountryInfo() {
        }
    }

    /**
     * Starts empty on each new instance. While it stays empty, findNearestServer returns
     * AppUtils.getApiServer() for every known country. It is a plain ArrayList with no locking,
     * and list order matters: when two servers are exactly equally distant, the later one wins.
     */
    public ArrayList<ServerEntry> servers = new ArrayList<>();

    /**
     * One candidate server: name is the value findNearestServer returns, and the coordinates are
     * decimal degrees compared against the country's coordinates.
     */
    public static class ServerEntry {
        String name;
        double latitude;
        double longitude;

        /**
         * Copies the three values without validation; a null name would come back as a null result
         * if this server turned out nearest.
         */
        public ServerEntry(String name, double latitude, double longitude) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Leaves name null and both coordinates at 0.0, so such an entry competes as if located at
         * latitude 0, longitude 0.
         */
        public ServerEntry() {
        }
    }

    /**
     * Passes the saved "user_country" string through unchanged. If nothing is stored, or the
     * stored value is not a table key in exactly the same case, findNearestServer takes its
     * unknown-country branch and returns AppUtils.getApiServer().
     */
    public String findNearestServerForUserCountry() {
        return findNearestServer(SpUtils.getString2("user_country"));
    }

    /**
     * Produces one of three results: the nearest server's name, AppUtils.getApiServer() when the
     * list is empty, or AppUtils.getApiServer() when the code is not in the table. Distances come
     * from Android's Location.distanceBetween in meters, and the smallest one seen so far is
     * carried through the loop in nearestDistance.
     */
    public String findNearestServer(String countryCode) {
        // Starts empty, but the first loop pass always overwrites it, because the starting
        // distance below is larger than any distance on Earth; only a run with no passes would
        // keep it, and the empty-list branch handles that case separately.
        String outNearestServer = "";
        // Starting value of 1,000,000,000 meters, or one million km, is far above the roughly
        // 20,000 km maximum between two surface points. As a result, the first server's distance
        // always replaces it, e.g. 1e9 < 8e5 is false, so the first server becomes the current
        // best.
        float nearestDistance = 1000000000.f;

        // containsKey guards the get on the next line, so country is never null inside this
        // branch.
        if (countries.containsKey(countryCode)) {
            CountryInfo country = countries.get(countryCode);
            // With no candidates to compare, the loop would leave the result empty, so this branch
            // returns the API server instead.
            if(servers.size() == 0) {
                outNearestServer = AppUtils.getApiServer();
            } else {
                for (ServerEntry server : servers) {
                    // A fresh three-slot array on each pass. distanceBetween writes the distance
                    // in meters to slot 0 and, because the array is long enough, the initial and
                    // final bearings to slots 1 and 2; only slot 0 is read here.
                    float[] out = new float[3];
                    // Measures along the WGS84 ellipsoid from the country's point to this server's
                    // point, in meters, held as a float, which keeps about seven significant
                    // digits and so resolves to within a few meters at these ranges.
                    Location.distanceBetween(country.latitude, country.longitude, server.latitude, server.longitude, out);
                    // distance out[0]
                    outNearestServer = nearestDistance < out[0] ? outNearestServer : server.name;
                    // Keeps the running minimum in step with the name chosen on the previous line.
                    // Both lines test the same condition, so the stored distance always belongs to
                    // the stored name.
                    nearestDistance = nearestDistance < out[0] ? nearestDistance : out[0];
                }
                // Divides meters by 1000 for display only, e.g. 300000.0 becomes 300.0km;
                // nearestDistance itself stays in meters.
                Log.d(logTag, "nearest server : " + outNearestServer + " distance : " + nearestDistance / 1000.f + "km");
            }
        } else {
            // An unknown or null country code gives no point to measure from, so the API server is
            // returned without looking at the servers list.
            outNearestServer = AppUtils.getApiServer();
        }

        // Returns either a server's name or the API server value; callers cannot tell from the
        // string alone which branch produced it.
        return outNearestServer;
    }

}
