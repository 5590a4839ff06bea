/*
 * Starts the app the way a home-screen launch does and checks the first screen in both cases. With
 * no stored login, it shows four entry controls, records one conversion report and starts nothing.
 * Once logIn has stored a user, it starts MainDrawerActivity and finishes itself.
 */
package com.raltefen.parchemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher shows the welcome choices, or goes straight on for a remembered user. */
public class LauncherTest extends JobTest {
    static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names whichever activity the manifest marks as the launcher, so the
        // test follows the manifest rather than a fixed class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume before the activity is returned, so the views
            // are laid out when the caller looks.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A launcher class that cannot be loaded fails the test as an assertion instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutRememberedUserShowsTheWelcomeChoices() {
        // Read before launching so that the later check counts only the report this launch adds.
        int reports = AdWordsConversionReporter.getReportCount();
        Activity welcome = launch();
        waitFor(() -> welcome.findViewById(R.id.entry_login_button) != null);
        for (int id : new int[]{R.id.entry_login_button, R.id.entry_register_button, R.id.entry_skip_button, R.id.entry_show_instructions}) {
            assertTrue(welcome.findViewById(id).isShown());
        }
        assertEquals(reports + 1, AdWordsConversionReporter.getReportCount());
        // A null next activity means the welcome screen stays in place instead of forwarding.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void withRememberedUserOpensTheMainDrawer() {
        logIn("dana@example.com", "parking123");
        Activity welcome = launch();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
