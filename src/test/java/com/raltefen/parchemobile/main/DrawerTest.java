/*
 * Drives the main drawer activity under Robolectric and reads its drawer list as text to check
 * which items a logged-in customer and a guest see. For the customer it also checks that tapping
 * each item swaps the fragment in the container and moves the highlight, that back returns to
 * Locations, and that a posted DrawerItemEvent selects an item too. Before the activity starts, a
 * card is added on the test server through PaymentService, so the sync on resume shows up in the
 * stored card flag and in the registered push tokens.
 */
package com.raltefen.parchemobile.main;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.api.PaymentService;
import com.raltefen.parchemobile.fragment.history.TicketHistoryFragment;
import com.raltefen.parchemobile.fragment.locations.LocationsFragment;
import com.raltefen.parchemobile.fragment.payment.CreditCardListFragment;
import com.raltefen.parchemobile.fragment.profile.ViewProfileFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.fragment.settings.SettingsFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.ticket.DrawerItemEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import parche.server.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: the main drawer, for a customer and for a guest. */
public class DrawerTest extends JobTest {

    private static RecyclerView menu(MainDrawerActivity activity) {
        // The drawer fragment's view (its RecyclerView) takes the id of the <fragment> tag.
        return (RecyclerView) activity.findViewById(R.id.navigation_drawer);
    }

    /** The visible rows' texts, and "*" before the highlighted one. */
    private static List<String> rows(MainDrawerActivity activity) {
        // Only the children the RecyclerView currently has attached are read, so a row scrolled
        // out of view would be missing from the list.
        List<String> texts = new ArrayList<>();
        RecyclerView menu = menu(activity);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.menu_header_textview);
            // A row that has a header text view is the account header and is never marked; any
            // other row counts as highlighted when its highlight view is VISIBLE.
            boolean lit = header == null && row.findViewById(R.id.menu_highlight_view).getVisibility() == View.VISIBLE;
            // A header row contributes the header's text, and every other row contributes its
            // menu_text_view text, with "*" in front when it is lit.
            texts.add((lit ? "*" : "") + (header != null ? header : (TextView) row.findViewById(R.id.menu_text_view)).getText());
        }
        return texts;
    }

    private static Fragment content(MainDrawerActivity activity) {
        // The screen a drawer item opens is the fragment placed in R.id.container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void customerDrawerOpensEachItemFollowsBackAndSyncsOnResume() {
        Customer dana = logIn("dana@example.com", "parking123");
        // A card on the server, so the listing on resume is seen in the stored "has a card" flag.
        server.setPaymentGateway(new PaymentGateway() {
            // The fake gateway returns the same card details for any nonce, so adding a card
            // succeeds without a real payment provider.
            @Override public String[] describe(String nonce) { return new String[]{"1111", "Visa", "12", "2030"}; }
            @Override public boolean charge(String token, String amount) { return false; }
        });
        // The card must exist on the server before the activity is built, so its startup listing
        // finds one; the result has to be a CreditCard rather than an error.
        assertTrue(JobTest.<CreditCard>call(cb -> PaymentService.addCard(RuntimeEnvironment.getApplication(), dana, "nonce-1", null, true, cb)) instanceof CreditCard);
        final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Waits for both effects of startup: the card flag set from the server listing, and
        // exactly one push token registered.
        waitFor(() -> prefs.getHasStoredCard() && server.pushTokens().size() == 1);
        assertEquals("dana@example.com", server.pushTokens().get(0).email);
        // For a customer the header row sits at adapter position 0, so drawer item i is at
        // position i + 1; Locations is lit from the start.
        assertEquals(Arrays.asList("DANA REYES", "*Locations", "Request Vehicle", "Payment", "Profile", "Ticket History", "Settings"), rows(activity));
        assertTrue(content(activity) instanceof LocationsFragment);

        // Screens are listed in drawer order, matching the rows after the header.
        Class<?>[] screens = {LocationsFragment.class, RequestVehicleFragment.class, CreditCardListFragment.class,
                ViewProfileFragment.class, TicketHistoryFragment.class, SettingsFragment.class};
        // Starts at 1 because Locations is already shown; for example i = 2 clicks position 3,
        // expects CreditCardListFragment and checks that row 3 starts with "*".
        for (int i = 1; i < screens.length; i++) {
            menu(activity).findViewHolderForAdapterPosition(i + 1).itemView.performClick();
            settle();
            assertEquals(screens[i], content(activity).getClass());
            assertTrue(content(activity).isVisible());
            assertTrue(rows(activity).get(i + 1).startsWith("*"));
        }
        // After several items have been opened, a single back press returns to Locations rather
        // than to the previous item.
        activity.onBackPressed();
        settle();
        assertTrue(content(activity) instanceof LocationsFragment);
        assertTrue(content(activity).isVisible());
        assertEquals("*Locations", rows(activity).get(1));

        // The event's index skips the header: item 4 is Ticket History, which is row 5 in the text
        // list.
        ParcheApplication.post(new DrawerItemEvent(4));
        settle();
        assertTrue(content(activity) instanceof TicketHistoryFragment);
        assertEquals("*Ticket History", rows(activity).get(5));
    }

    @Test
    public void guestDrawerHasNoAccountItems() {
        // No logIn here, so the activity starts with no current customer.
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        settle();
        // A guest has no header row, so positions shift down by one and Settings sits at position
        // 2.
        assertEquals(Arrays.asList("*Locations", "Request Vehicle", "Settings"), rows(activity));
        // No push token is registered when nobody is logged in.
        assertEquals(0, server.pushTokens().size());
        menu(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertTrue(content(activity) instanceof SettingsFragment);
    }
}
