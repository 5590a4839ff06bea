/*
 * Checks, under Robolectric, that each Settings row and the registration screen's links send the
 * expected intent. tapSetting opens the Settings list from a fresh main screen once per test, taps
 * a row by its visible text with tapRow, and pops the next started intent. assertView and
 * assertEmail then check web links and chooser-wrapped e-mails. The share and about tests also
 * start the opened screen with that intent and check what it sends or shows.
 */
package com.raltefen.parchemobile.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.RegistrationActivity;
import com.raltefen.parchemobile.activity.main.AboutActivity;
import com.raltefen.parchemobile.activity.main.InstructionsActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.activity.main.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 38-42 (and How it works): the Settings rows and the intents they send out. */
public class SettingsTest extends JobTest {
    /**
     * Built lazily by tapSetting; JUnit makes a new instance for each test method, so every test
     * starts with a fresh main screen and Settings list.
     */
    private Activity drawer;
    private View settings;

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Taps the list row that shows this text. */
    static void tapRow(View list, String text) {
        // find is called again after waitFor, because the condition only reports whether the row
        // exists.
        waitFor(() -> find(list, text) != null);
        View row = find(list, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    /** Opens the drawer's item with this title on a fresh main screen. */
    public static MainDrawerActivity openDrawerItem(int titleRes) {
        // setup() takes the activity through create, start, resume and visible, so the drawer's
        // views exist before they are searched.
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        tapRow(main.findViewById(R.id.navigation_drawer), text(titleRes));
        return main;
    }

    /** Taps the Settings row with this title and returns the intent it sends. */
    private Intent tapSetting(int titleRes) {
        // Every later call reuses the Settings list, so one test can tap several rows in a row.
        if (drawer == null) {
            drawer = openDrawerItem(R.string.menu_settings);
            waitFor(() -> drawer.findViewById(R.id.settings_recyclerview) != null);
            settings = drawer.findViewById(R.id.settings_recyclerview);
        }
        tapRow(settings, text(titleRes));
        // Pops the oldest started intent from the shadow's queue; it is null if the tap started
        // nothing.
        return shadowOf(drawer).getNextStartedActivity();
    }

    static void assertView(int urlRes, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(text(urlRes), intent.getDataString());
    }

    /** Checks a chooser around an e-mail to this address and returns the e-mail. */
    static Intent assertEmail(Intent chooser, int addressRes, int subjectRes) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real e-mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI, the scheme-specific part is the address after "mailto:".
        assertEquals(text(addressRes), mail.getData().getSchemeSpecificPart());
        assertEquals(text(subjectRes), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    @Test
    public void termsAndPrivacyRowsAndRegistrationLinksOpenTheirPages() {
        assertView(R.string.url_customer_terms, tapSetting(R.string.settings_terms));
        assertView(R.string.url_customer_privacy, tapSetting(R.string.settings_privacy));

        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Each entry holds the text view id, the text that should be clickable, and the URL it
        // should open.
        int[][] links = {{R.id.registration_terms_textview, R.string.customer_registration_terms_highlighted, R.string.url_customer_terms},
                {R.id.registration_privacy_textview, R.string.customer_registration_privacy_highlighted, R.string.url_customer_privacy}};
        for (int[] link : links) {
            TextView view = registration.findViewById(link[0]);
            Spanned spanned = (Spanned) view.getText();
            // Takes the first clickable span, so each registration text is expected to hold
            // exactly one link.
            ClickableSpan span = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
            // The span must cover exactly the highlighted string, not the whole sentence.
            assertEquals(text(link[1]), spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            span.onClick(view);
            assertView(link[2], shadowOf(registration).getNextStartedActivity());
        }
    }

    @Test
    public void feedbackMailsSupportWithTheDeviceDetails() {
        Intent mail = assertEmail(tapSetting(R.string.settings_feedback), R.string.email_address_support, R.string.settings_feedback_subject);
        // No separator is added between the feedback body and "Model:", so the body resource must
        // end with its own; the device lines are joined by "\n".
        assertEquals(text(R.string.settings_feedback_body) + "Model: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nOperating System: " + Build.VERSION.RELEASE + "\nSDK Version: " + Build.VERSION.SDK_INT,
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreListingOfThisApp() {
        Intent store = tapSetting(R.string.settings_rate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from this app's own package id.
        assertEquals("market://details?id=com.raltefen.parchemobile", store.getDataString());
    }

    /** Installs an app whose activity takes ACTION_SEND of these types. */
    private static void install(String packageName, String... types) throws Exception {
        // The activity class name is the package plus ".Send", so each fake app gets a distinct
        // component.
        ComponentName send = new ComponentName(packageName, packageName + ".Send");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        for (String type : types) filter.addDataType(type);
        // The DEFAULT category lets the filter match activity queries that only accept default
        // activities.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(send, filter);
    }

    @Test
    public void shareSendsTheShareTextsAndSuggestMailsTheLocationsAddress() throws Exception {
        Intent open = tapSetting(R.string.settings_share);
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        // Installed apps that take a shared text; the mail app also takes an e-mail-type send.
        install("com.example.mail", "text/plain", "message/rfc822");
        // Three apps that take only text/plain, each expected to get its own text.
        for (String pkg : new String[]{"com.twitter.android", "com.facebook.katana", "com.android.mms"}) {
            install(pkg, "text/plain");
        }
        // The fake apps are installed before the share screen is built, so its activity lookup
        // sees them.
        Activity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();

        share.findViewById(R.id.share_friends_action_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text(R.string.share_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser's base intent is the e-mail-type share, which carries the first share text.
        Intent mailShare = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mailShare.getType());
        assertEquals(text(R.string.share_copy_twitter), mailShare.getStringExtra(Intent.EXTRA_TEXT));
        Map<String, String> texts = new HashMap<>();
        // Each suggested app arrives as a LabeledIntent aimed at its package; keying the texts by
        // package makes the check independent of order.
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            LabeledIntent intent = (LabeledIntent) p;
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            texts.put(intent.getComponent().getPackageName(), intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("com.twitter.android", text(R.string.share_copy_twitter));
        expected.put("com.facebook.katana", text(R.string.share_copy_facebook));
        expected.put("com.android.mms", text(R.string.share_copy_mms));
        // Map equality also requires the exact key set, so the mail app must not appear among the
        // initial intents.
        assertEquals(expected, texts);

        shadowOf(Looper.getMainLooper()).idle(); // the buttons take one tap per frame
        share.findViewById(R.id.share_suggest_action_button).performClick();
        // The suggest button sends an e-mail, wrapped in a chooser, to the location-suggestion
        // address.
        Intent mail = assertEmail(shadowOf(share).getNextStartedActivity(), R.string.share_suggest_email_address, R.string.share_suggest_email_subject);
        assertEquals(text(R.string.share_suggest_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheAppLabelAndVersion() throws Exception {
        Intent open = tapSetting(R.string.settings_about);
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        // The expected version is read from the package manager at run time rather than fixed in
        // the test.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The fragment in the toolbar frame has a TextView as its root view, which shows the
        // label.
        TextView label = (TextView) about.getSupportFragmentManager().findFragmentById(R.id.simple_toolbar_frame).getView();
        // Example: an app name "Parche" with versionName "2.1" must read "Parche 2.1".
        assertEquals(text(R.string.app_name) + " " + version, label.getText().toString());
    }

    @Test
    public void howItWorksOpensTheInstructions() {
        // The How it works row opens the instructions screen directly, with no chooser.
        assertEquals(InstructionsActivity.class.getName(), tapSetting(R.string.instructions_how_it_works).getComponent().getClassName());
    }
}
