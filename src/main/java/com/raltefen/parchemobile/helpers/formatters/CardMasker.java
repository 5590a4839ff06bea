/*
 * Turns card numbers into display strings: maskNumber hides all but the last four digits behind a
 * fixed pattern, and formatCardNumber regroups typed digits with spaces, Amex as 4-6-5 and Visa,
 * MasterCard and Discover as 4-4-4-4. formatCardNumber picks the grouping from
 * InputValidator.getCardType, strips existing spaces, then calls insertSpaceAt from the highest
 * position down.
 */
package com.raltefen.parchemobile.helpers.formatters;

import android.text.TextUtils;

import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.models.api.CreditCard;

public class CardMasker {

    public static String maskNumber(String lastFour, CreditCard.CardType cardType) {
        String mask;

        // The Amex pattern has 15 positions, so last four "1234" gives "xxxx xxxxxx x1234"; every
        // other type, UNKNOWN included, gets "xxxx xxxx xxxx 1234".
        if (cardType == CreditCard.CardType.AMEX) {
            mask = "xxxx xxxxxx x%s";
        }
        else {
            mask = "xxxx xxxx xxxx %s";
        }

        return String.format(mask, lastFour);
    }

    public static String stripSpaces(String number){
        return number.replace(" ", "");
    }

    public static String formatCardNumber(String number){
        String formattedNumber = number;
        if (!TextUtils.isEmpty(number)) {
            // The type is detected before spaces are removed; UNKNOWN and empty input fall through
            // the switch and come back unchanged, spaces included.
            CreditCard.CardType cardType = InputValidator.getCardType(number);
            number = stripSpaces(number);

            switch (cardType) {
                case AMEX:
                    formattedNumber = formatAmexNumber(number);
                    break;
                case VISA:
                case MASTERCARD:
                case DISCOVER:
                    formattedNumber = formatStandardNumber(number);
                    break;
            }
        }

        return formattedNumber;
    }

    private static String formatAmexNumber(String number) {
        // 1234 111122 22222
        number = insertSpaceAt(number, 10);
        // This runs after the insert at 10, so that index still counted digits only;
        // "123456789012345" becomes "1234 567890 12345".
        number = insertSpaceAt(number, 4);
        return number;
    }

    private static String formatStandardNumber(String number) {
        // 1234 5678 9000 0000
        number = insertSpaceAt(number, 12);
        number = insertSpaceAt(number, 8);
        number = insertSpaceAt(number, 4);
        return number;
    }

    private static String insertSpaceAt(String number, int index) {
        // A space is added only once the string reaches index, so partial input gets partial
        // grouping: "123456" becomes "1234 56", while "12345678" becomes "1234 5678 " with a
        // trailing space.
        if (number.length() >= index) {
            number = number.substring(0, index) + " " + number.substring(index);
        }

        return number;
    }

}
