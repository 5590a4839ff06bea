/*
 * Checks the drawer's Profile screen and the edit-profile screen for a seeded customer by driving
 * both activities under Robolectric. Drawer rows are found by their title text, and toolbar menu
 * items are tapped through onMenuItemSelected after an assertion that they are visible and
 * enabled. The edit test keeps the main activity stopped while the edit screen is in front, saves
 * a new name and e-mail, fetches the customer from the server with the token stored under the new
 * e-mail, then resumes the main activity and reads its drawer header. A third test checks that an
 * e-mail already in use is refused.
 */
package com.raltefen.parchemobile.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.EditProfileActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.helpers.AccountCredentials;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 32 and 33: the drawer's Profile screen and the edit-profile screen, for the seeded customer Dana. */
public class ProfileTest extends JobTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the drawer row with the given title. */
    static void openDrawerItem(Activity main, int titleRes) {
        RecyclerView drawer = main.findViewById(R.id.navigation_drawer); // the drawer fragment's list
        // Only the attached rows are searched; rows without menu_text_view, such as the header,
        // are skipped. If no row has the given title, an AssertionError is thrown instead of the
        // test failing silently.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.menu_text_view);
            if (title != null && title.getText().toString().equals(main.getString(titleRes))) {
                drawer.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(titleRes));
    }

    /** The toolbar's menu item, as the user sees it. */
    static MenuItem menuItem(Activity a, int id) {
        // Idling first lets the activity finish building or updating its toolbar menu, so the
        // item's state matches what is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void tap(Activity a, MenuItem item) {
        assertTrue(item.isVisible() && item.isEnabled());
        // Dispatches the item the same way a tap on the options menu does, after checking that a
        // user could actually tap it.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    static TextView field(Activity a, int id) {
        // The compound view wraps an EditText, and its text is what the tests read and set.
        return ((StandardCompoundEditText) a.findViewById(id)).getEditText();
    }

    @Test
    public void profileShowsTheStoredCustomerAndEditOpensTheEditScreen() {
        logIn("dana@example.com", "parking123");
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity main = controller.get();
        openDrawerItem(main, R.string.menu_profile);
        assertEquals("Dana Reyes", text(main, R.id.profile_view_full_name_textview));
        assertEquals("dana@example.com", text(main, R.id.profile_view_email_textview));
        assertEquals("312-555-0188", text(main, R.id.profile_view_phone_textview));

        tap(main, menuItem(main, R.id.menu_profile_edit));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());

        // Back after the customer was logged out elsewhere: nothing to show or fetch, and no crash
        controller.pause();
        // The customer is cleared while paused; after resume, the screen keeps showing the old
        // name and does not crash.
        AppPreferences.getInstance(main).setCurrentUser(null);
        controller.resume();
        assertEquals("Dana Reyes", text(main, R.id.profile_view_full_name_textview));
    }

    @Test
    public void editedProfileIsSavedTheAccountFollowsAndTheDrawerHeaderShowsIt() {
        logIn("dana@example.com", "parking123");
        ActivityController<MainDrawerActivity> main = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        // The main activity is stopped while the edit screen is in front, and it is restarted
        // later so that its resume refreshes the header.
        main.pause().stop();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("Dana", field(edit, R.id.first_name_edittext).getText().toString());
        // With no field changed, Save is disabled.
        assertFalse(menuItem(edit, R.id.menu_profile_save).isEnabled()); // nothing changed

        field(edit, R.id.first_name_edittext).setText("Danielle");
        field(edit, R.id.edit_profile_email_edittext).setText("danielle@");
        // A changed name is not enough: an invalid e-mail keeps Save disabled.
        assertFalse(menuItem(edit, R.id.menu_profile_save).isEnabled()); // e-mail not valid
        field(edit, R.id.edit_profile_email_edittext).setText("danielle@example.com");
        tap(edit, menuItem(edit, R.id.menu_profile_save));
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("alert_dialog") != null);
        DialogFragment saved = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals(edit.getString(R.string.profile_updates_saved_message),
                ((TextView) saved.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());

        // The server has it, and the stored token, now under the new e-mail, still opens the account
        String token = AccountCredentials.getInstance(edit).getPassword("danielle@example.com");
        // The lookup succeeds only if the credential was moved to the new e-mail and the token is
        // still accepted by the server.
        Customer fetched = await(cb -> AccountService.getCustomer(edit, Customer.currentCustomer(edit).id, token, cb));
        assertEquals("Danielle danielle@example.com", fetched.first_name + " " + fetched.email);

        saved.getDialog().findViewById(R.id.alert_dialog_button_left).performClick();
        // The alert's left button closes the edit screen.
        assertTrue(edit.isFinishing());
        // Bringing the main activity back through restart and resume makes it show the saved name,
        // in upper case, in the drawer header.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DANIELLE REYES", text(main.get(), R.id.menu_header_textview));
    }

    @Test
    public void emailInUseIsRefused() {
        logIn("dana@example.com", "parking123");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // This e-mail belongs to another seeded account, so the server refuses the save.
        field(edit, R.id.edit_profile_email_edittext).setText("valet.ames@example.com");
        tap(edit, menuItem(edit, R.id.menu_profile_save));
        TextView error = edit.findViewById(R.id.edit_profile_error_textview);
        waitFor(error::isShown);
        assertEquals(edit.getString(R.string.error_update_profile_already_in_use), error.getText().toString());
        // A refused save shows no alert, leaves the screen open, and keeps the stored e-mail
        // unchanged.
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
        assertFalse(edit.isFinishing());
        assertEquals("dana@example.com", Customer.currentCustomer(edit).email);
    }
}
