/*
 * Formats amounts as US-dollar currency text, e.g. 12.5f becomes "$12.50"; parseAndFormat parses a
 * string to float first.
 */
package com.raltefen.parchemobile.helpers.formatters;

import com.raltefen.parchemobile.ParcheApplication;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatter {
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    public static String formatAmount(float amount){
        return currencyFormat.format(amount);
    }

    public static String parseAndFormat(String amount) {
        String result = null;
        try {
            float value = Float.parseFloat(amount);
            result = formatAmount(value);
        }
        catch (NumberFormatException e) {
            // Unparseable text such as "abc" is logged and null is returned instead of a formatted
            // string.
            ParcheApplication.logError(amount + " could not be converted to a float!");
        }

        return result;
    }
}
