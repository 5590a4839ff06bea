/*
 * Calls the app's service classes directly, outside any screen, through JobTest.call. It checks
 * either the model a call returns or the status code of the ParcheException it fails with. The two
 * tests that add cards turn Braintree acceptance on and switch it off again in a finally block, so
 * a failed assertion cannot leave it on.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.braintreepayments.api.Braintree;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.models.api.Valet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's api classes against the server stand-in: the answers the jobs rest on. */
public class ApiTest extends JobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int status(Object failure) {
        // Works only on the failure object that call yields for a refused request; a successful
        // model here throws ClassCastException and fails the test.
        return ((ParcheException) failure).getStatusCode();
    }

    @Test
    public void loginGivesTheRoleAndTokenOrTheReasonForRefusal() {
        // Login returns a User subclass chosen by the account's role: Customer for a customer
        // account and Valet for a valet account.
        User dana = call(cb -> AccountService.login(context, "dana@example.com", "parking123", cb));
        assertTrue(dana instanceof Customer);
        assertNotNull(dana.auth_token);
        assertTrue(dana.id > 0);
        // The explicit type witness is needed because the result goes to instanceof or to
        // status(Object), which give call no target type to infer from.
        assertTrue(JobTest.<User>call(cb -> AccountService.login(context, "valet.ames@example.com", "valetpass1", cb)) instanceof Valet);
        // A wrong password gives 401 and an unknown email gives 404, so the two refusals stay
        // distinguishable.
        assertEquals(401, status(JobTest.<User>call(cb -> AccountService.login(context, "dana@example.com", "wrong-password", cb))));
        assertEquals(404, status(JobTest.<User>call(cb -> AccountService.login(context, "nobody@example.com", "parking123", cb))));
    }

    @Test
    public void registeringATakenEmailConflicts() {
        Customer customer = new Customer();
        customer.first_name = "Sam";
        customer.last_name = "Lee";
        customer.email = "sam@example.com";
        customer.password = "password1";
        customer.phone_number = "3125550142";
        Customer created = call(cb -> AccountService.registerCustomer(context, customer, cb));
        assertNotNull(created.auth_token);
        // Only the phone number changes, so the 409 on the second registration comes from the
        // email that is already taken.
        customer.phone_number = "3125550143";
        assertEquals(409, status(JobTest.<Customer>call(cb -> AccountService.registerCustomer(context, customer, cb))));
    }

    @Test
    public void priceCheckAddsTipAndKnownDiscount() {
        String token = logIn("dana@example.com", "parking123").getAuthToken(context);
        // The lower-case print id must price the same ticket as the upper-case one below, or the
        // difference would not hold.
        Ticket plain = call(cb -> TicketService.checkTicketPrice(context, token, "12chi0002", 4f, cb));
        AppPreferences.getInstance(context).setPartnerInfo(null, null, "WELCOME5");
        Ticket discounted = call(cb -> TicketService.checkTicketPrice(context, token, "12CHI0002", 6f, cb));
        // The tip grows by 2 (from 4 to 6) and the stored code takes 5 off; for example, a plain
        // total of 20.00 must come back as 17.00.
        assertEquals(plain.total_price + 2f - 5f, discounted.total_price, 0.001f);
    }

    @Test
    public void requestNeedsAFreshQuoteAndACard() {
        Customer dana = logIn("dana@example.com", "parking123");
        String token = dana.getAuthToken(context);
        Ticket ticket = call(cb -> TicketService.checkTicketPrice(context, token, "12CHI0003", 4f, cb));
        // With no card on file, the request is refused with 402 even though the ticket was just
        // quoted.
        assertEquals(402, status(JobTest.<Ticket>call(cb -> TicketService.requestVehicle(context, token, ticket, null, cb))));

        Braintree.setAcceptCards(true);
        try {
            JobTest.<CreditCard>call(cb -> PaymentService.tokenizeAndAddCard(context, dana, "4111111111111111", "12", "2040", "123", "60601", true, cb));
            // A ticket that never went through the price check carries only a print id; requesting
            // it gives 428.
            Ticket unquoted = new Ticket();
            unquoted.print_id = "12CHI0005";
            assertEquals(428, status(JobTest.<Ticket>call(cb -> TicketService.requestVehicle(context, token, unquoted, null, cb))));
            Ticket requested = call(cb -> TicketService.requestVehicle(context, token, ticket, null, cb));
            assertEquals(Ticket.TicketStatus.REQUESTED, requested.getCurrentState());
            // Exactly one charge reaches the server: the one for the request that succeeded.
            assertEquals(1, server.charges().size());
        } finally {
            Braintree.setAcceptCards(false);
        }
    }

    @Test
    public void onlyOneCardIsTheDefault() {
        Customer dana = logIn("dana@example.com", "parking123");
        Braintree.setAcceptCards(true);
        try {
            CreditCard first = call(cb -> PaymentService.tokenizeAndAddCard(context, dana, "4111111111111111", "12", "2040", "123", "60601", true, cb));
            // Both cards are added as the default; setDefaultCard then moves the default back to
            // the first card.
            JobTest.<CreditCard>call(cb -> PaymentService.tokenizeAndAddCard(context, dana, "5555555555554444", "11", "2041", "321", "60601", true, cb));
            JobTest.<CreditCard>call(cb -> PaymentService.setDefaultCard(context, dana, first, cb));
        } finally {
            Braintree.setAcceptCards(false);
        }
        List<CreditCard> cards = call(cb -> AccountService.listCards(context, dana, cb));
        int defaults = 0;
        for (CreditCard card : cards) {
            // Counting every default, instead of stopping at the first, catches a list that marks
            // two cards.
            if (card.is_default) {
                defaults++;
                assertEquals("1111", card.last_4);
            }
        }
        assertEquals(1, defaults);
    }

    @Test
    public void valetPagesEndWithNoNext() {
        EstablishmentPage first = call(cb -> PlaceService.getValetPage(context, 1, cb));
        assertNotNull(first.next);
        EstablishmentPage last = call(cb -> PlaceService.getValetPage(context, 2, cb));
        assertNull(last.next);
        // Page 1 links to a next page, page 2 links to none, and the two pages together hold 5
        // results.
        assertEquals(5, first.results.length + last.results.length);
    }
}
