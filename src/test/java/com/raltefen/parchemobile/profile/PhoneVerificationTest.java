/*
 * Registers a new, unverified customer through AccountService and drives VerifyPhoneActivity under
 * Robolectric. One test checks that the number is shown with dashes, that back cancels, that
 * resend sends one text, and that the screen finishes with RESULT_OK only once the verification
 * link has been opened and the 5-second poll has run. Another checks that a refused poll, or a
 * customer cleared while the screen was paused, sends the user to WelcomeActivity. The last two
 * cover the change-number form: a valid number is stored and shown, a short one keeps Continue
 * disabled, and a number already in use is refused with an error.
 */
package com.raltefen.parchemobile.profile;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.WelcomeActivity;
import com.raltefen.parchemobile.activity.main.VerifyPhoneActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.helpers.AccountCredentials;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30 and 31: phone verification and phone change, for a newly registered (unverified) customer. */
public class PhoneVerificationTest extends JobTest {
    /**
     * Ten digits, shown on screen as 312-555-0123.
     */
    static final String PHONE = "3125550123";

    /** Registers through the app's AccountService and stores the customer, as registration does. */
    static Customer register(String email, String phone) {
        Customer c = new Customer();
        c.first_name = "Ann";
        c.last_name = "Lee";
        c.email = email;
        c.password = "secret123";
        c.phone_number = phone;
        // await waits for the callback's customer, so the account exists on the server before
        // anything else runs.
        Customer customer = await(cb -> AccountService.registerCustomer(RuntimeEnvironment.getApplication(), c, cb));
        // Storing it as the current user is what the verification screen reads when it opens.
        customer.setAsCurrentUser(RuntimeEnvironment.getApplication());
        return customer;
    }

    static VerifyPhoneActivity open() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger's screen
        return Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
    }

    static String instructions(Activity a) {
        return ((TextView) a.findViewById(R.id.verify_phone_instructions_textview)).getText().toString();
    }

    /** Lets the 5 s poll run and its answer land. */
    static void poll() {
        // Advances the main looper's clock by five seconds, running any delayed task that falls
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static DialogFragment alert(AppCompatActivity a) {
        // Null until the activity shows its alert dialog under the "alert_dialog" tag.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert_dialog");
    }

    @Test
    public void verificationShowsTheNumberResendsAndFinishesOnceTheLinkIsOpened() throws Exception {
        register("ann@example.com", PHONE);
        // A controller is kept here instead of calling open(), so that this first instance can be
        // torn down before the next one opens.
        ActivityController<VerifyPhoneActivity> back = Robolectric.buildActivity(VerifyPhoneActivity.class).setup();
        assertTrue(instructions(back.get()).contains("312-555-0123"));
        back.get().onBackPressed();
        assertTrue(back.get().isFinishing());
        // Leaving with back reports RESULT_CANCELED to the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
        back.pause().stop().destroy();

        VerifyPhoneActivity verify = open();
        // The count is taken first so the wait checks for exactly one new text.
        int sent = server.sentSms().size();
        verify.findViewById(R.id.verify_phone_resend_button).performClick();
        waitFor(() -> server.sentSms().size() == sent + 1);

        // The customer taps the link of the text message
        HttpURLConnection link = (HttpURLConnection) new URL(server.verificationLink(PHONE)).openConnection();
        // Opening the link over HTTP verifies the number on the server side.
        assertEquals(200, link.getResponseCode());
        settle();
        // The activity does not learn of the verification on its own: it is still open until the
        // poll runs.
        assertFalse(verify.isFinishing());
        poll();
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void pollAnsweredUnauthorizedLogsOut() {
        register("ann@example.com", PHONE);
        // Replacing the stored credential makes the poll's request be refused.
        AccountCredentials.getInstance(RuntimeEnvironment.getApplication()).storePassword("ann@example.com", "revoked");
        VerifyPhoneActivity verify = open();
        poll();
        waitFor(verify::isFinishing);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        // Logging out also clears the stored current customer.
        assertNull(AppPreferences.getInstance(verify).getCurrentUser());

        // Back on the screen after the customer was logged out elsewhere: it logs out too
        register("ben@example.com", "3125550124");
        ActivityController<VerifyPhoneActivity> back = Robolectric.buildActivity(VerifyPhoneActivity.class).setup();
        // The current customer is cleared while paused, so on resume the screen logs out at once,
        // without waiting for a poll.
        back.pause();
        AppPreferences.getInstance(back.get()).setCurrentUser(null);
        back.resume();
        assertTrue(back.get().isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(back.get()).getNextStartedActivity().getComponent().getClassName());
    }

    static EditText openChangeNumber(VerifyPhoneActivity verify) {
        verify.findViewById(R.id.verify_phone_change_number_button).performClick();
        // Runs pending main-thread work so the change-number form is in place before its field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((StandardCompoundEditText) verify.findViewById(R.id.update_mobile_phone_number_compound)).getEditText();
    }

    @Test
    public void changedNumberIsStoredAndShownForVerification() {
        register("ann@example.com", PHONE);
        VerifyPhoneActivity verify = open();
        EditText number = openChangeNumber(verify);
        number.requestFocus();
        number.setText("3125550199");
        // Typing ten digits moves focus off the field and formats it as 312-555-0199.
        assertFalse(number.hasFocus());
        assertEquals("312-555-0199", number.getText().toString());
        verify.findViewById(R.id.update_mobile_continue_button).performClick();
        waitFor(() -> alert(verify) != null);
        // The server now has a verification link for the new number, which means the number was
        // stored.
        assertNotNull(server.verificationLink("3125550199")); // stored, and a new text sent to it
        TextView message = alert(verify).getDialog().findViewById(R.id.alert_dialog_message);
        assertEquals(verify.getString(R.string.profile_updates_saved_message), message.getText().toString());

        // Dismissing the alert keeps the screen open, now asking to verify the new number.
        alert(verify).getDialog().findViewById(R.id.alert_dialog_button_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(instructions(verify).contains("312-555-0199"));
        assertFalse(verify.isFinishing());
    }

    @Test
    public void shortNumberKeepsContinueOffAndNumberInUseIsRefused() {
        register("ann@example.com", PHONE);
        VerifyPhoneActivity verify = open();
        EditText number = openChangeNumber(verify);
        number.setText("312555019");
        // Nine digits are too few, so Continue stays disabled.
        assertFalse(verify.findViewById(R.id.update_mobile_continue_button).isEnabled());

        // This number belongs to the seeded customer that ProfileTest shows as 312-555-0188.
        number.setText("3125550188"); // Dana's
        verify.findViewById(R.id.update_mobile_continue_button).performClick();
        TextView error = verify.findViewById(R.id.update_mobile_error_textview);
        waitFor(() -> error.isShown());
        assertEquals(verify.getString(R.string.error_update_profile_already_in_use), error.getText().toString());
        // A refused change shows no alert, and the stored phone number keeps its old value.
        assertNull(alert(verify));
        assertEquals("312-555-0123", Customer.currentCustomer(verify).getDisplayPhoneNumber());
    }
}
