/*
 * Renders ten-character phone numbers as "555-123-4567", from either "+1"-prefixed or bare input,
 * returning null when the shape does not fit; stripDashes removes the dashes again.
 */
package com.raltefen.parchemobile.helpers.formatters;

public class PhoneFormatter {
    private static String formatDashed(String input) {
        // Only the length is checked, not that characters are digits.
        if (input.length() != 10) {
            return null;
        }

        return input.substring(0, 3) + "-" + input.substring(3, 6) + "-" + input.substring(6, 10);
    }

    public static String formatFromInternational(String input) {
        String phone = null;

        // "+15551234567" becomes "555-123-4567"; any other prefix returns null.
        if (input.startsWith("+") && input.startsWith("+1")) {
            phone = input.substring("+1".length(), input.length());
            phone = formatDashed(phone);
        }

        return phone;
    }

    public static String formatLocal(String input) {
        String phone = null;

        if (input.length() == 10) {
            phone = formatDashed(input);
        }

        return phone;
    }

    public static String stripDashes(String phoneNumber){
        return phoneNumber.replace("-", "");
    }
}
