/*
 * Checks the input rules and formatters used by the sign-up, card and ticket screens, plus the
 * shared Gson instance in ApiClient. For Gson it covers how server dates are parsed, how the role
 * field picks a User subclass, and which fields are left out when a user is serialized. Each test
 * calls the static helpers directly and compares exact strings, so any change to a format or limit
 * fails here. The expiry case builds its inputs from the current clock so it stays correct over
 * time; every other case uses fixed strings.
 */
package com.raltefen.parchemobile.helpers;

import com.google.gson.JsonObject;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.helpers.formatters.CardMasker;
import com.raltefen.parchemobile.helpers.formatters.CurrencyFormatter;
import com.raltefen.parchemobile.helpers.formatters.DurationFormatter;
import com.raltefen.parchemobile.helpers.formatters.ExpirationFormatter;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.models.api.Valet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The input rules, formatters and JSON conventions that the sign-up, card and ticket jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void emailPasswordAndPhoneRules() {
        assertTrue(InputValidator.isValidEmail("dana.reyes@mail.example.com"));
        // Three forms are rejected: a second @ sign, a doubled dot in the local part, and a domain
        // with no dot.
        assertFalse(InputValidator.isValidEmail("a@b@example.com"));
        assertFalse(InputValidator.isValidEmail("dana..reyes@example.com"));
        assertFalse(InputValidator.isValidEmail("dana@example"));
        // Eight characters is the least a password may have: the seven-character string fails.
        assertTrue(InputValidator.isValidPassword("12345678"));
        assertFalse(InputValidator.isValidPassword("1234567"));
        // A dashed ten-digit phone number passes and nine bare digits fail.
        assertTrue(InputValidator.isValidPhone("312-555-0188"));
        assertFalse(InputValidator.isValidPhone("312555018"));
        // Ten digits are grouped 3-3-4 with dashes. The international form drops the +1 prefix,
        // and a number with a different country code (+44 here) gives null instead of a local
        // number.
        assertEquals("312-555-0188", PhoneFormatter.formatLocal("3125550188"));
        assertEquals("312-555-0188", PhoneFormatter.formatFromInternational("+13125550188"));
        assertNull(PhoneFormatter.formatFromInternational("+443125550188"));
    }

    @Test
    public void cardNumberTypeAndCvvRules() {
        // A 15-digit number starting 37 is typed AMEX, and a 16-digit one starting 6011 is typed
        // DISCOVER.
        assertEquals(CreditCard.CardType.AMEX, InputValidator.getCardType("371449635398431"));
        assertEquals(CreditCard.CardType.DISCOVER, InputValidator.getCardType("6011111111111117"));
        // Spaces inside the number are accepted. Two numbers fail: the AMEX number with its last
        // digit dropped (14 digits) and a 16-digit number starting with 9.
        assertTrue(InputValidator.isValidCardNumber("4111 1111 1111 1111"));
        assertFalse(InputValidator.isValidCardNumber("37144963539843"));
        assertFalse(InputValidator.isValidCardNumber("9111111111111111"));
        // CVV length depends on the card type: four digits pass for AMEX but fail for VISA, and
        // UNKNOWN rejects even three.
        assertTrue(InputValidator.isValidCvv("1234", CreditCard.CardType.AMEX));
        assertFalse(InputValidator.isValidCvv("1234", CreditCard.CardType.VISA));
        assertFalse(InputValidator.isValidCvv("123", CreditCard.CardType.UNKNOWN));
        // AMEX numbers are grouped 4-6-5 and VISA numbers 4-4-4-4. The mask follows the same
        // grouping, so for AMEX the last four digits sit in a five-wide final group led by one x.
        assertEquals("3714 496353 98431", CardMasker.formatCardNumber("371449635398431"));
        assertEquals("4111 1111 1111 1111", CardMasker.formatCardNumber("4111111111111111"));
        assertEquals("xxxx xxxxxx x8431", CardMasker.maskNumber("8431", CreditCard.CardType.AMEX));
    }

    @Test
    public void expiryIsValidThroughItsMonthAndNotBefore() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and the year keeps only its last two digits:
        // month index 3 of a year ending in 30 gives 04/30.
        String thisMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        // Calendar.add also rolls the year back when the month is January, so lastMonth is always
        // the month before this one; it is written as MMYY with no slash.
        now.add(Calendar.MONTH, -1);
        String lastMonth = String.format("%02d%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
        // The current month still counts as valid; the previous month and month 13 do not.
        assertTrue(InputValidator.isValidExpiration(thisMonth));
        assertFalse(InputValidator.isValidExpiration(lastMonth));
        assertFalse(InputValidator.isValidExpiration("13/40"));
        // Four digits gain a slash after the month, and parsing gives the year as four digits: 30
        // becomes 2030.
        assertEquals("04/30", ExpirationFormatter.formatExpiration("0430"));
        assertEquals("2030", ExpirationFormatter.parseExpiration("04/30").year);
    }

    @Test
    public void currencyAndDuration() {
        // Amounts get a dollar sign and two decimals: 4 prints as $4.00 and the string 12.5 as
        // $12.50. Text that is not a number gives null.
        assertEquals("$4.00", CurrencyFormatter.formatAmount(4f));
        assertEquals("$12.50", CurrencyFormatter.parseAndFormat("12.5"));
        assertNull(CurrencyFormatter.parseAndFormat("free"));
        // 125 splits into 2 and a remainder of 5, and the remainder is padded to two digits. A
        // negative value prints as an empty string.
        assertEquals("2:05", DurationFormatter.formatDuration(125));
        assertEquals("", DurationFormatter.formatDuration(-1));
    }

    @Test
    public void serverDatesAreReadAsUtcWithMilliseconds() {
        // The expected epoch value ends in 250, so the fraction after the seconds must survive
        // parsing. The value is fixed for the time read as UTC, as the trailing Z marks it.
        Ticket ticket = ApiClient.gson.fromJson("{\"retrieved_at\":\"2026-03-01T10:15:30.250Z\"}", Ticket.class);
        assertEquals(1772360130250L, ticket.retrieved_at.getTime());
    }

    @Test
    public void roleChoosesTheUserClassAndIdsAndServerFieldsStayOutOfRequests() {
        // The role field picks the subclass, Customer here and Valet below, and id and auth_token
        // still land on the parsed object.
        User customer = ApiClient.gson.fromJson("{\"id\":7,\"role\":\"Customer\",\"auth_token\":\"t\",\"phone_verified\":true}", User.class);
        assertTrue(customer instanceof Customer);
        assertEquals(7, customer.id);
        assertEquals("t", customer.auth_token);
        assertTrue(ApiClient.gson.fromJson("{\"role\":\"Valet\"}", User.class) instanceof Valet);

        // Serializing must leave out every server-owned field listed, so requests never carry id,
        // role, token or status flags. Each field name is the assert message, so a failure names
        // the field that leaked.
        JsonObject sent = ApiClient.gson.toJsonTree(customer).getAsJsonObject();
        for (String field : new String[]{"id", "role", "auth_token", "display_name", "phone_verified", "is_suspended"}) {
            assertFalse(field, sent.has(field));
        }
    }
}
