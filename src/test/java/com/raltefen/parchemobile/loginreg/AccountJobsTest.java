/*
 * Runs the account flows end to end under Robolectric against the test server: the welcome
 * screen's choices, the instruction pagers, login and its errors, password reset, and registration
 * with its card step. It also covers the late login prompt before a request, the Android account
 * with its authenticator service, and logout from Settings. Activities are chained by hand:
 * opened() builds the activity that another one started for a result and records the starting
 * intent in requests. returnResult() later uses that recorded intent to hand back the finished
 * activity's result code and data, so both must be called for the same pair. Static helpers type
 * into compound fields, gather texts by id through a view tree, find the alert_dialog fragment and
 * simulate taps.
 */
package com.raltefen.parchemobile.loginreg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.LateLoginPromptActivity;
import com.raltefen.parchemobile.activity.loginreg.LoginActivity;
import com.raltefen.parchemobile.activity.loginreg.RegistrationActivity;
import com.raltefen.parchemobile.activity.loginreg.WelcomeActivity;
import com.raltefen.parchemobile.activity.main.ConfirmAndPayActivity;
import com.raltefen.parchemobile.activity.main.CreditCardActivity;
import com.raltefen.parchemobile.activity.main.InstructionsActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.fragment.loginreg.CustomerRegistrationFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.service.ParcheAccountAuthenticatorService;
import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-9: welcome choices, instructions, log in, reset password, register, late login, accounts, log out. */
public class AccountJobsTest extends JobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An identity map, so each activity instance is the key for its own starting intent.
     */
    private final Map<Activity, Intent> requests = new IdentityHashMap<>();

    /** Builds the activity that the given one started for a result. */
    <T extends Activity> T opened(Activity from, Class<T> cls) {
        // This consumes the next started-for-result intent, so successive calls check the app's
        // starts in order.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // The new activity is built from the intent the shadow captured, so it sees the extras the
        // app sent.
        T next = Robolectric.buildActivity(cls, started.intent).setup().get();
        requests.put(next, started.intent);
        settle();
        return next;
    }

    /** Hands a finished activity's result back to the one that started it. */
    void returnResult(Activity from, Activity to) {
        // Only a finishing activity has a result to hand back.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    static Activity welcome() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Polls until the login button exists before returning the welcome screen.
        waitFor(() -> welcome.findViewById(R.id.entry_login_button) != null);
        return welcome;
    }

    /**
     * setText on the inner EditText fires the field's text listeners, which drive the button
     * enabling checked below.
     */
    static void type(Activity a, int fieldId, String text) {
        ((BaseCompoundEditText) a.findViewById(fieldId)).getEditText().setText(text);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void logInOn(Activity login, String email, String password) {
        type(login, R.id.login_username_edittext, email);
        type(login, R.id.login_password_edittext, password);
        login.findViewById(R.id.login_action_button).performClick();
    }

    /**
     * Returns null when no alert fragment is shown, letting waitFor poll on it.
     */
    static Dialog alert(FragmentActivity a) {
        DialogFragment alert = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        return alert == null ? null : alert.getDialog();
    }

    /** Texts of the views with the given id below root. */
    static List<String> texts(View root, int id) {
        // Depth-first with the root first, so results follow view-tree order; a view that is not a
        // group ends the recursion.
        List<String> found = new ArrayList<>();
        if (root.getId() == id) found.add(text(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    /** Clicks the row of a list that shows the given text. */
    static void clickRow(ViewGroup list, int textId, String text) {
        // There is no bound on i, so the text must be in a row that is laid out.
        int i = 0;
        while (!texts(list.getChildAt(i), textId).contains(text)) i++;
        list.getChildAt(i).performClick();
        settle();
    }

    static void tap(View v) {
        // A down and an up event at the same point, 50 ms apart, make one tap on the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Lets the page scroll finish, as it would before a user's next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void skipOpensTheMainDrawerAsGuest() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.entry_skip_button).performClick();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        Activity drawer = Robolectric.buildActivity(MainDrawerActivity.class, main).setup().get();
        settle();
        assertEquals(Arrays.asList("Locations", "Request Vehicle", "Settings"),
                texts(drawer.findViewById(R.id.navigation_drawer), R.id.menu_text_view));
    }

    @Test
    public void instructionsFromTheWelcomePagerAndInstructionsActivity() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.instructions_titles));
        List<String> bodies = Arrays.asList(app.getResources().getStringArray(R.array.instructions_bodies));
        Activity welcome = welcome();
        // The welcome screen is itself a vertical pager, and showing the instructions moves it to
        // page 1.
        VerticalViewPager welcomePager = welcome.findViewById(R.id.welcome_vertical_view_pager);
        welcome.findViewById(R.id.entry_show_instructions).performClick();
        settle();
        assertEquals(1, welcomePager.getCurrentItem());
        ViewPager pager = welcome.findViewById(R.id.instructions_pager);
        // Each tap advances the instructions pager one page; after the third tap the welcome pager
        // returns to page 0.
        for (int i = 0; i < 3; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertTrue(texts(pager, R.id.instructions_title).contains(titles.get(i)) && texts(pager, R.id.instructions_body).contains(bodies.get(i)));
            tap(pager);
        }
        assertEquals(0, welcomePager.getCurrentItem());

        // Back while the instructions are open returns to page 0 instead of finishing the welcome
        // screen.
        welcome.findViewById(R.id.entry_show_instructions).performClick();
        settle();
        welcome.onBackPressed();
        assertEquals(0, welcomePager.getCurrentItem());
        assertFalse(welcome.isFinishing());

        AppCompatActivity howItWorks = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        settle();
        assertEquals(app.getString(R.string.instructions_how_it_works), howItWorks.getSupportActionBar().getTitle().toString());
        ViewPager own = howItWorks.findViewById(R.id.instructions_pager);
        // In the standalone activity, three taps stop at the last page (index 2) without finishing
        // the activity.
        for (int i = 0; i < 3; i++) tap(own);
        assertEquals(2, own.getCurrentItem());
        assertTrue(texts(own, R.id.instructions_title).contains(titles.get(2)));
        assertFalse(howItWorks.isFinishing());
        // Its view made again without a new attach, as a pager adapter does, still takes taps
        FragmentManager fm = howItWorks.getSupportFragmentManager();
        Fragment steps = fm.findFragmentById(R.id.simple_toolbar_frame);
        // Detach then attach rebuilds the fragment's view without a new attach to the activity,
        // and the rebuilt pager must still advance on a tap.
        fm.beginTransaction().detach(steps).commitNow();
        fm.beginTransaction().attach(steps).commitNow();
        ViewPager again = howItWorks.findViewById(R.id.instructions_pager);
        again.setCurrentItem(0);
        tap(again);
        assertEquals(1, again.getCurrentItem());
    }

    @Test
    public void logInStoresTheCustomerAndOpensTheMainDrawer() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.entry_login_button).performClick();
        LoginActivity login = opened(welcome, LoginActivity.class);
        // Spaces around the email are trimmed: the stored account name has none.
        logInOn(login, " dana@example.com ", "parking123");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Dana", Customer.currentCustomer(login).first_name);
        // Login also adds an Android account named after the email.
        assertEquals("dana@example.com", AccountManager.get(login).getAccounts()[0].name);

        // Given RESULT_OK, the welcome screen starts the main drawer and finishes.
        returnResult(login, welcome);
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void logInErrors() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_action_button);
        // The button is enabled only when the email is valid and the password is not blank.
        type(login, R.id.login_username_edittext, "dana@example");
        type(login, R.id.login_password_edittext, "parking123");
        assertFalse(button.isEnabled());
        type(login, R.id.login_username_edittext, "dana@example.com");
        assertTrue(button.isEnabled());
        type(login, R.id.login_password_edittext, "  ");
        assertFalse(button.isEnabled());

        // Each row holds an email, a password and the expected error: wrong password, unknown
        // account (the message includes the email), and a valet account that this customer app
        // refuses.
        String[][] cases = {
                {"dana@example.com", "wrong-pass", login.getString(R.string.error_login_wrong_password)},
                {"nobody@example.com", "parking123", login.getString(R.string.error_login_no_such_account_format, "nobody@example.com")},
                {"valet.ames@example.com", "valetpass1", login.getString(R.string.error_login_non_permitted_user)}};
        for (String[] c : cases) {
            logInOn(login, c[0], c[1]);
            waitFor(() -> c[2].equals(text(login.findViewById(R.id.login_error_textview))));
        }
        // After all three failures nothing is stored: no current user and no account.
        assertFalse(login.isFinishing());
        assertNull(AppPreferences.getInstance(login).getCurrentUser());
        assertEquals(0, AccountManager.get(login).getAccounts().length);
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password_button).performClick();
        waitFor(() -> login.findViewById(R.id.reset_password_edittext) != null);
        View submit = login.findViewById(R.id.reset_password_submit_button);
        // Submit stays disabled until the email is valid.
        type(login, R.id.reset_password_edittext, "dana@example");
        assertFalse(submit.isEnabled());
        type(login, R.id.reset_password_edittext, "dana@example.com");
        submit.performClick();
        waitFor(() -> alert(login) != null);
        assertEquals(login.getString(R.string.reset_password_success_alert_message), text(alert(login).findViewById(R.id.alert_dialog_message)));
        // The server recorded a reset request for exactly that email.
        assertEquals("dana@example.com", server.resetRequests().get(0).email);
        // The left button dismisses the alert; the reset form closes but the login screen stays
        // open.
        alert(login).findViewById(R.id.alert_dialog_button_left).performClick();
        settle();
        assertNull(login.findViewById(R.id.reset_password_edittext));
        assertFalse(login.isFinishing());
    }

    /**
     * Fills every required field and ticks both consent boxes. performClick toggles a checkbox, so
     * this is meant for a fresh form.
     */
    static void fillRegistration(Activity reg, String email) {
        type(reg, R.id.first_name_edittext, "Robin");
        type(reg, R.id.last_name_edittext, "Hale");
        type(reg, R.id.registration_email_edittext, email);
        type(reg, R.id.registration_password_edittext, "secret123");
        type(reg, R.id.registration_phone_edittext, "3125550142");
        reg.findViewById(R.id.registration_terms_checkbox).performClick();
        reg.findViewById(R.id.registration_privacy_checkbox).performClick();
    }

    @Test
    @Config(instrumentedPackages = "io.card.payment")
    public void registerCreatesTheCustomerAndOpensAddCard() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.entry_register_button).performClick();
        RegistrationActivity reg = opened(welcome, RegistrationActivity.class);
        fillRegistration(reg, "robin@example.com");
        reg.findViewById(R.id.registration_next_button).performClick();
        waitFor(() -> Customer.currentCustomer(reg) != null);
        // Logging in with the new credentials returns the same id, so the server stored the new
        // account.
        int id = Customer.currentCustomer(reg).id;
        assertEquals(id, logIn("robin@example.com", "secret123").id);

        // Registration goes on to CreditCardActivity in add-card mode. Cancelling that screen
        // still finishes registration with RESULT_OK.
        Intent addCard = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(CreditCardActivity.class.getName(), addCard.getComponent().getClassName());
        assertTrue(addCard.getBooleanExtra("start_in_add_card", false));
        shadowOf(reg).receiveResult(addCard, Activity.RESULT_CANCELED, null);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // A card added at the card step is tracked; Back above was not
        RegistrationActivity next = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(next, "kim@example.com");
        // The phone is changed from the one fillRegistration types, so the two registrations do
        // not share a number.
        type(next, R.id.registration_phone_edittext, "3125550143");
        next.findViewById(R.id.registration_next_button).performClick();
        // Waits for the server's answer to start the card screen before opened() reads it.
        waitFor(() -> shadowOf(next).peekNextStartedActivityForResult() != null);
        CreditCardActivity add = opened(next, CreditCardActivity.class);
        type(add, R.id.fragment_add_card_number_edittext, "4111111111111111");
        type(add, R.id.fragment_add_card_expiration_edittext, "1230");
        type(add, R.id.fragment_add_card_cvv_edittext, "123");
        // Braintree is set to accept cards, so the add ends in the success alert.
        Braintree.setAcceptCards(true);
        add.findViewById(R.id.fragment_add_card_add_button).performClick();
        waitFor(() -> alert(add) != null);
        find(alert(add).getWindow().getDecorView(), "OK").performClick();
        returnResult(add, next);
        waitFor(() -> trackedEvents().contains("User Added Card During Registration"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. Both registrations logged an account creation, but only this one
        // logged an added card.
        assertEquals(2, trackedEvents().split("User Created Account", -1).length - 1);
        assertEquals(1, trackedEvents().split("User Added Card During Registration", -1).length - 1);
    }

    @Test
    public void registerWithAnExistingEmailShowsUserExists() {
        // The controller is kept so that the activity can be destroyed later.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity reg = controller.get();
        fillRegistration(reg, "dana@example.com");
        // Next follows the password, also when the password is the last thing typed
        View next = reg.findViewById(R.id.registration_next_button);
        type(reg, R.id.registration_password_edittext, "");
        assertFalse(next.isEnabled());
        type(reg, R.id.registration_password_edittext, "secret123");
        assertTrue(next.isEnabled());
        next.performClick();
        String exists = reg.getString(R.string.error_registration_user_exists);
        waitFor(() -> exists.equals(text(reg.findViewById(R.id.registration_error_textview))));
        assertNull(AppPreferences.getInstance(reg).getCurrentUser());
        assertNull(shadowOf(reg).getNextStartedActivity());

        // A failure that lands after the user has left the screen changes nothing
        Fragment form = reg.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CustomerRegistrationFragment).findFirst().get();
        next.performClick();
        controller.pause().stop().destroy();
        // The flag must still fall back to false when the late failure arrives, even though the
        // screen is destroyed.
        waitFor(() -> !(Boolean) field(form, "registering"));
    }

    @Test
    public void requestWhileLoggedOutPromptsLoginAndReloadsTheCustomer() {
        // Prices a ticket through TicketService with no user and makes it the current ticket, so
        // the confirm screen has a ticket to show.
        JobTest.<Ticket>await(cb -> TicketService.checkTicketPrice(app, null, "12CHI0002", 4f, cb)).setAsCurrentTicket(app);

        ConfirmAndPayActivity confirm = Robolectric.buildActivity(ConfirmAndPayActivity.class).setup().get();
        settle();
        // For a guest the card row is hidden. The request button opens the late login prompt,
        // titled with the ticket number and showing the ticket's location.
        assertEquals(View.GONE, confirm.findViewById(R.id.ticket_confirm_card_row_w_divider).getVisibility());
        confirm.findViewById(R.id.ticket_confirm_request_button).performClick();
        LateLoginPromptActivity prompt = opened(confirm, LateLoginPromptActivity.class);
        assertEquals("#12CHI0002", prompt.getSupportActionBar().getTitle().toString());
        assertEquals("Hotel Ames", text(prompt.findViewById(R.id.late_login_location_name)));

        prompt.findViewById(R.id.entry_login_button).performClick();
        LoginActivity login = opened(prompt, LoginActivity.class);
        logInOn(login, "dana@example.com", "parking123");
        waitFor(login::isFinishing);
        // Results go back in order, login to prompt and then prompt to confirm, after which the
        // confirm screen shows the card row.
        returnResult(login, prompt);
        returnResult(prompt, confirm);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.ticket_confirm_card_row_w_divider).getVisibility());
        String addCard = confirm.getString(R.string.request_vehicle_add_card);
        // This customer has no card, so the masked-card text falls back to the add-card label.
        waitFor(() -> addCard.equals(text(confirm.findViewById(R.id.ticket_confirm_masked_card_textview))));
    }

    @Test
    public void theAccountHoldsTheTokenForTheAppsAuthenticator() throws Exception {
        String type = app.getString(R.string.android_account_type);
        // Finds the service the manifest declares for the authenticator action and loads its
        // metadata XML.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ServiceInfo declared = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(ParcheAccountAuthenticatorService.class.getName(), declared.name);
        XmlResourceParser xml = declared.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips to the first start tag, the authenticator element, to read its accountType
        // resource.
        while (xml.next() != XmlPullParser.START_TAG) { }
        assertEquals(type, app.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));

        // Logging in twice still leaves one account of this type, and its password holds the same
        // token as the current customer.
        logIn("dana@example.com", "parking123");
        logIn("dana@example.com", "parking123");
        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        assertEquals(1, accounts.length);
        String token = AccountManager.get(app).getPassword(accounts[0]);
        assertEquals(token, Customer.currentCustomer(app).getAuthToken(app));

        // The permission is granted so the bound authenticator accepts the call.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        ParcheAccountAuthenticatorService service = Robolectric.buildService(ParcheAccountAuthenticatorService.class).create().get();
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // The binder is wrapped as the authenticator interface. getAuthToken answers through
        // onResult, and any error fails the test.
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) { answer.set(result); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { throw new AssertionError(message); }
        }, accounts[0], type, new Bundle());
        assertEquals(token, answer.get().getString(AccountManager.KEY_AUTHTOKEN));

        // Without its account the stored user counts as logged out.
        AccountManager.get(app).removeAccountExplicitly(accounts[0]);
        Activity welcome = welcome();
        // No main drawer is started and the login button stays visible.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.findViewById(R.id.entry_login_button).isShown());
    }

    @Test
    public void logoutFromSettingsAfterConfirming() {
        logIn("dana@example.com", "parking123");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The analytics instance for the app's token; after login its super properties include the
        // user's email.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, app.getString(R.string.mixpanel_token));
        assertTrue(mixpanel.getSuperProperties().has("User email address"));
        String distinctId = mixpanel.getDistinctId();
        AppCompatActivity main = Robolectric.buildActivity(MainDrawerActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Opening the main drawer registers for push. The wait ends once the registration is
        // stored, and the server then holds one token.
        waitFor(() -> AppPreferences.getInstance(app).getGcmRegistration() != null);
        assertEquals(1, server.pushTokens().size());

        clickRow(main.findViewById(R.id.navigation_drawer), R.id.menu_text_view, "Settings");
        ViewGroup settings = main.findViewById(R.id.settings_recyclerview);
        clickRow(settings, R.id.settings_row_textview, app.getString(R.string.settings_logout));
        assertEquals(app.getString(R.string.settings_logout_are_you_sure), text(alert(main).findViewById(R.id.alert_dialog_message)));
        // The right button cancels: the activity stays open and the account remains.
        alert(main).findViewById(R.id.alert_dialog_button_right).performClick();
        settle();
        assertFalse(main.isFinishing());
        assertEquals(1, AccountManager.get(app).getAccounts().length);

        clickRow(settings, R.id.settings_row_textview, app.getString(R.string.settings_logout));
        // The left button confirms. The push token leaves the server, the activity finishes and
        // starts the welcome screen, and the stored user, push registration and account are
        // cleared. The analytics email is also dropped and a new distinct id is issued.
        alert(main).findViewById(R.id.alert_dialog_button_left).performClick();
        waitFor(() -> server.pushTokens().isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppPreferences.getInstance(app).getCurrentUser());
        assertNull(AppPreferences.getInstance(app).getGcmRegistration());
        assertEquals(0, AccountManager.get(app).getAccounts().length);
        assertFalse(mixpanel.getSuperProperties().has("User email address"));
        assertNotEquals(distinctId, mixpanel.getDistinctId());
    }
}
