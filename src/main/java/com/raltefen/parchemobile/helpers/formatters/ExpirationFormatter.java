/*
 * Converts card expirations between "MMYY" or "MM/YY" text and CardExpiration: parseExpiration
 * strips the slash and splits four characters into month and a "20"-prefixed year, and
 * formatExpiration rebuilds "MM/YY" from that result.
 */
package com.raltefen.parchemobile.helpers.formatters;

import android.text.TextUtils;

import com.raltefen.parchemobile.models.api.CardExpiration;

public class ExpirationFormatter {

    public static String stripSlash(String input){
        String retVal = input;
        // Null or empty input is returned as is.
        if (!TextUtils.isEmpty(input)) {
            retVal = input.replace("/", "");
        }
        return retVal;
    }

    public static String formatExpiration(String expiration) {
        String retVal = expiration;
        CardExpiration expirationObj = parseExpiration(expiration);
        if (expirationObj != null) {
            String shortMonth = expirationObj.month;
            // Drops the "20" that parseExpiration prefixed, so "1134" yields "11/34"; input that
            // does not parse is returned unchanged.
            String shortYear = expirationObj.year.substring(2, expirationObj.year.length());

            retVal = shortMonth + "/" + shortYear;
        }
        return retVal;
    }

    public static CardExpiration parseExpiration(String expiration) {
        expiration = stripSlash(expiration);

        CardExpiration cardExpiration = null;
        int length = expiration.length();

        // Only exactly four characters after stripping parse, e.g. "11/34" gives month "11" and
        // year "2034"; any other length gives null, and digits are not checked.
        if (length == 4) {
            String month = expiration.substring(0, 2);
            String year = "20" + expiration.substring(2, 4);
            cardExpiration = new CardExpiration(month, year);
        }

        return cardExpiration;
    }

}
