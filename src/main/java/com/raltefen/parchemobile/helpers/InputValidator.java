/*
 * Static checks for form input: email, password, ten-digit phone, card number, CVV and card
 * expiry. The card checks chain together: getCardType picks the brand from the leading digits, and
 * that brand sets the required card length and CVV length. Most checks return false on null or
 * empty input; isAllDigits needs a non-null string.
 */
package com.raltefen.parchemobile.helpers;

import android.text.TextUtils;

import com.raltefen.parchemobile.helpers.formatters.CardMasker;
import com.raltefen.parchemobile.helpers.formatters.ExpirationFormatter;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.models.api.CardExpiration;
import com.raltefen.parchemobile.models.api.CreditCard;

import java.util.Calendar;

public class InputValidator {

    /**
     * An empty string has no non-digit, so it returns true; callers add their own length checks.
     * Character.isDigit also accepts digits from other scripts.
     */
    public static boolean isAllDigits(String str) {
        char[] ca = str.toCharArray();
        for (char c: ca) {
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

    public static boolean isValidEmail(String input) {
        boolean valid = false;
        if (input != null && input.contains("@")) {
            // Exactly one "@" with text on both sides is required. "a@b@c" splits into three parts
            // and "a@b.com@" (trailing parts kept) too, so both are rejected.
            String[] emailSplit = input.split("@", -1);
            if (emailSplit.length == 2) {
                String localPart = emailSplit[0];
                String domainPart = emailSplit[1];
                valid = localPart.matches("^[-!#$%&'*+/=?^_`{}|~0-9a-zA-Z]+(\\.[-!#$%&'*+/=?^_`{}|~0-9a-zA-Z]+)*")
                        && domainPart.matches("(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,247}[a-zA-Z0-9])?\\.)+(?:[a-zA-Z]{2,6}|[a-zA-Z0-9-]{2,}(?<!-))");
            }
        }
        return valid;
    }

    public static boolean isValidPassword(String input) {
        // Only the length is checked: any eight or more characters pass, "12345678" included.
        return input != null && input.length() >= 8;
    }

    public static boolean isValidPhone(String input) {
        boolean valid = false;
        if (input != null) {
            // After PhoneFormatter.stripDashes, the rest must be exactly ten digits: "5551234567"
            // passes, while an eleven-digit "15551234567" fails.
            String phone = PhoneFormatter.stripDashes(input);
            valid = isAllDigits(phone) && phone.length() == 10;
        }
        return valid;
    }

    public static boolean isValidCardNumber(String input) {
        boolean valid = false;
        if (!TextUtils.isEmpty(input)) {
            // The brand comes from the input as given, and the length is counted after
            // CardMasker.stripSpaces: "378282246310005" starts with 37, so it is AMEX, and its
            // fifteen digits pass where sixteen would fail.
            CreditCard.CardType cardtype = getCardType(input);
            input = CardMasker.stripSpaces(input);
            switch (cardtype) {
                case AMEX:
                    valid = isValidFifteenDigits(input);
                    break;
                case VISA:
                case MASTERCARD:
                case DISCOVER:
                    valid = isValidSixteenDigits(input);
                    break;
                // UNKNOWN brands are never valid, whatever their length.
                default:
                    break;
            }
        }
        return valid;
    }

    public static CreditCard.CardType getCardType(String input) {
        CreditCard.CardType cardtype = CreditCard.CardType.UNKNOWN;
        if (!TextUtils.isEmpty(input)) {
            // Prefixes are tried in this order and the first match wins; only 6011 and 65 give
            // DISCOVER, and anything else, such as 2 or 60, stays UNKNOWN.
            if (input.startsWith("4")) {
                cardtype = CreditCard.CardType.VISA;
            } else if (input.startsWith("51") ||
                       input.startsWith("52") ||
                       input.startsWith("53") ||
                       input.startsWith("54") ||
                       input.startsWith("55")) {
                cardtype = CreditCard.CardType.MASTERCARD;
            } else if (input.startsWith("34") ||
                       input.startsWith("35") ||
                       input.startsWith("36") ||
                       input.startsWith("37")) {
                cardtype = CreditCard.CardType.AMEX;
            } else if (input.startsWith("6011") ||
                       input.startsWith("65")) {
                cardtype = CreditCard.CardType.DISCOVER;
            }
        }
        return cardtype;
    }

    public static boolean isValidCvv(String input, CreditCard.CardType cardtype) {
        boolean valid = false;
        if (null != input) {
            // The CVV length follows the brand: four digits for AMEX, three for VISA, MASTERCARD
            // and DISCOVER, and UNKNOWN never passes.
            switch (cardtype) {
                case AMEX:
                    valid = isValidFourDigits(input);
                    break;
                case VISA:
                case MASTERCARD:
                case DISCOVER:
                    valid = isValidThreeDigits(input);
                    break;
                default:
                    break;
            }
        }
        return valid;
    }

    public static boolean isValidExpiration(String fmt_input) {
        boolean valid = false;
        if (!TextUtils.isEmpty(fmt_input)) {
            CardExpiration exp = ExpirationFormatter.parseExpiration(fmt_input);
            // Both parts must be digit strings before Integer.valueOf, which would otherwise throw
            // on text such as "ab".
            if (exp != null && isAllDigits(exp.month) && isAllDigits(exp.year)) {
                int month = Integer.valueOf(exp.month);
                if (month <= 12 && month > 0) {
                    int year = Integer.valueOf(exp.year);
                    Calendar date = Calendar.getInstance();
                    int currentYear = date.get(Calendar.YEAR);
                    int currentMonth = date.get(Calendar.MONTH) + 1;
                    // A card stays valid through its whole expiry month; Calendar.MONTH counts
                    // from 0, hence the +1. With current year Y and month 6: 06/Y passes, 05/Y
                    // fails, and any month of Y+1 passes.
                    if (year >= currentYear && (year != currentYear || month >= currentMonth)) {
                        valid = true;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * These helpers test the length before isAllDigits, so the true that isAllDigits gives for an
     * empty string cannot make them pass.
     */
    private static boolean isValidFifteenDigits(String str) {
        return str.length() == 15 && isAllDigits(str);
    }

    private static boolean isValidSixteenDigits(String str) {
        return str.length() == 16 && isAllDigits(str);
    }

    private static boolean isValidFourDigits(String str) {
        return str.length() == 4 && isAllDigits(str);
    }

    private static boolean isValidThreeDigits(String str) {
        return str.length() == 3 && isAllDigits(str);
    }

}
