/*
 * Decides whether a phone number may be dialed and returns two strings: the dial flag ("true" or
 * "false") and the verified number. Only country code "55" with a non-null number is checked
 * against the PhoneNumberTools patterns. Every other input is allowed, with an empty verified
 * number.
 */
package co.zalravel.tool;

import co.zalravel.app.BridgeApplication;

import java.util.regex.Matcher;

public class NumberCheck {
    public static final BridgeApplication app = BridgeApplication.getInstance();

    public static String[] validateNumber(String countryCode, String phoneNumber) {
        String shouldDial = "false";
        String phoneNumberVerified = "";

        if (countryCode!=null && countryCode.equals("55") && phoneNumber!=null) {
            Matcher matcher = PhoneNumberTools.sharedPremiumPattern.matcher(phoneNumber);
            // The length of the match is cut from the front of the number. If the match covers the
            // whole number, nothing is left to check, and the call returns "false" with an empty
            // number.
            if (matcher.find()) {
                if (phoneNumber.length() > matcher.group(0).length()) {
                    phoneNumber = phoneNumber.substring(matcher.group(0).length());
                } else {
                    return new String[]{shouldDial, phoneNumberVerified};
                }
            }

            // the part after the matched prefix must match too; the number is returned with its prefix
            matcher = PhoneNumberTools.twoDigitCodePattern.matcher(phoneNumber);
            if (matcher.find()) {
                String subscriberNumber = phoneNumber.substring(matcher.group(0).length());

                matcher = PhoneNumberTools.regionalMobilePattern.matcher(subscriberNumber);
                if (matcher.find()) {
                    phoneNumberVerified = phoneNumber;
                    shouldDial = "true";
                }
            }
        } else {
            shouldDial = "true";
        }

        return new String[]{shouldDial, phoneNumberVerified};
    }
}
