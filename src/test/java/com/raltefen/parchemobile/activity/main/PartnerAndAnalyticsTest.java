/*
 * Checks two things: analytics stay on the local machine and are tied to the logged-in customer,
 * and a partner launch of the main screen behaves as expected. The Mixpanel test first checks
 * every configured endpoint, then logs in, reads super properties, distinct ids and tracked event
 * text, and finally logs out through Settings to see the identity reset. The partner tests build
 * MainDrawerActivity from an intent that carries an api key, a partner user id and a discount
 * code. They then enter a ticket on Request Vehicle through enterTicket and read the discount of
 * the ticket that the price check saved as current. AppPreferences keeps the partner key, the
 * discount code and the current ticket between screens in one test, so the rejected-partner loop
 * resets the ticket itself.
 */
package com.raltefen.parchemobile.activity.main;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.WelcomeActivity;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28 (analytics reach the Mixpanel library, on this machine) and job 29 (the partner launch). */
public class PartnerAndAnalyticsTest extends JobTest {
    /**
     * Application context used to look up the same MPConfig and MixpanelAPI instances that the app
     * works with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the view showing text (or the nearest ancestor that takes the click). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    @Test
    public void mixpanelGetsTheCustomerAndEventsOnThisMachineAndIsResetOnLogout() throws Exception {
        MPConfig config = MPConfig.getInstance(app);
        for (String url : new String[]{config.getEventsEndpoint(), config.getEventsFallbackEndpoint(), config.getPeopleEndpoint(),
                config.getPeopleFallbackEndpoint(), config.getDecideEndpoint(), config.getDecideFallbackEndpoint(), config.getEditorUrl()}) {
            // Every endpoint, whether HTTP or WebSocket, must point at the loopback address on
            // some port, so no analytics traffic leaves the machine.
            assertTrue(url, url.matches("(http|ws)://127\\.0\\.0\\.1:\\d+/.*"));
        }
        // Both automatic features must also be switched off in the config.
        assertTrue(config.getDisableDecideChecker() && config.getDisableViewCrawler());

        logIn("dana@example.com", "parking123");
        // The super properties are read only after the welcome screen has run setup with a
        // customer logged in.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, app.getString(R.string.mixpanel_token));
        JSONObject props = mixpanel.getSuperProperties();
        assertEquals("Dana", props.getString("First Name"));
        assertEquals("dana@example.com", props.getString("User email address"));
        assertEquals("Android", props.getString("Device Type"));
        assertEquals("Prod", props.getString("Environment"));
        String identified = mixpanel.getDistinctId();
        // The people profile must carry the same distinct id as the events; that id is kept to
        // compare with the one after logout.
        assertEquals(identified, mixpanel.getPeople().getDistinctId());

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        tap(main.findViewById(R.id.navigation_drawer), main.getString(R.string.menu_request_vehicle));
        // trackedEvents is searched as raw JSON text, so the match depends on the exact key and
        // value spelling, with no spaces around the colon.
        waitFor(() -> trackedEvents().contains("\"event\":\"User Completed Registration\""));
        assertTrue(trackedEvents().contains("\"User Type\":\"Existing\""));

        tap(main.findViewById(R.id.navigation_drawer), main.getString(R.string.menu_settings));
        tap(main.findViewById(R.id.container), main.getString(R.string.settings_logout));
        // The logout confirmation is the fragment tagged alert_dialog. Its left button's label is
        // checked before the click, so the test knows it presses log-out.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        TextView logOut = (TextView) confirm.getDialog().findViewById(R.id.alert_dialog_button_left);
        assertEquals(main.getString(R.string.settings_logout_dialog), logOut.getText().toString());
        logOut.performClick();
        // After logout the customer fields are gone but Device Type stays, the people id is
        // cleared and events get a new distinct id.
        props = mixpanel.getSuperProperties();
        assertFalse(props.has("First Name"));
        assertEquals("Android", props.getString("Device Type"));
        assertNull(mixpanel.getPeople().getDistinctId());
        assertFalse(identified.equals(mixpanel.getDistinctId()));
    }

    /** A partner app's launch of the app, with its api key, its user's id and a discount code. */
    private static Intent partnerLaunch(String apiKey, String partnerUserId) {
        // ACTION_VIEW with the custom category and the three extras forms the launch; the discount
        // code is always WELCOME5.
        return new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MainDrawerActivity.class)
                .addCategory("com.raltefen.parchemobile.goparche")
                .putExtra("api_key", apiKey).putExtra("partner_user_id", partnerUserId).putExtra("discount_code", "WELCOME5");
    }

    /** Enters the ticket on the Request Vehicle screen; returns the ticket the price check made current. */
    private static Ticket enterTicket(MainDrawerActivity main, String printId) {
        // Precondition: the container must already show Request Vehicle, which is what a partner
        // launch opens.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RequestVehicleFragment);
        ((StandardCompoundEditText) main.findViewById(R.id.fragment_ticket_entry_number_edittext)).setText(printId);
        main.findViewById(R.id.fragment_ticket_entry_continue_button).performClick();
        // peek leaves the started intent in place, so the get on the next line still finds it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ConfirmAndPayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The caller reads the discount from the ticket that the price check saved, not from a
        // view.
        return Ticket.currentTicket(main);
    }

    @Test
    public void partnerLaunchWelcomesOnceOpensRequestVehicleAndPricesWithThePartnerDiscount() {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, partnerLaunch("pk_hotel_ames", "guest-1001")).setup().get();
        // On the first partner launch, the welcome dialog's message embeds the discount code from
        // the intent.
        DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("partner_welcome_alert");
        assertEquals(main.getString(R.string.welcome_partner_message, "WELCOME5"),
                ((TextView) welcome.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());

        // Overnight 35.00 + service 1.50: the partner's 20 % (7.30) beats the 5.00 code
        assertEquals("7.30", enterTicket(main, "12CHI0004").discount);

        // A second launch with the same partner and user must not show the welcome dialog again.
        MainDrawerActivity again = Robolectric.buildActivity(MainDrawerActivity.class, partnerLaunch("pk_hotel_ames", "guest-1001")).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("partner_welcome_alert"));
    }

    @Test
    public void rejectedPartnerDataIsClearedAndThePriceCheckedWithoutIt() {
        // 428: a user the partner does not know; 404: a partner the server does not know
        Intent[] launches = {partnerLaunch("pk_hotel_ames", "guest-9999"), partnerLaunch("pk_nobody", "guest-1001")};
        String[] tickets = {"12CHI0004", "12CHI0003"};
        // Each pass builds a fresh main screen from one rejected launch and prices its own ticket.
        for (int i = 0; i < 2; i++) {
            MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, launches[i]).setup().get();
            // The code is stored from the intent before the price check. The rejected partner
            // check then removes both the key and the code, and the ticket is priced with no
            // discount.
            assertEquals("WELCOME5", AppPreferences.getInstance(main).getDiscountCode());
            assertEquals("0.00", enterTicket(main, tickets[i]).discount);
            AppPreferences prefs = AppPreferences.getInstance(main);
            assertNull(prefs.getPartnerKey());
            assertNull(prefs.getDiscountCode());
            prefs.setCurrentTicket(null); // the next case starts with no ticket
        }
    }
}
