package com.raltefen.parchemobile.activity.loginreg;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.loginreg.LateLoginPromptFragment;
import com.raltefen.parchemobile.models.api.Ticket;

/**
 * Asks a logged-out user who holds a current ticket to log in or register.
 */
public class LateLoginPromptActivity extends SimpleToolbarActivity implements LateLoginPromptFragment.LoginPromptListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pull out the current ticket (which should be set), print the print id in the title, & set the rest of the fragment up
        Ticket ticket = Ticket.currentTicket(this);
        // Without a current ticket there is nothing to prompt for, so the error is logged and the
        // activity closes with no title or fragment set.
        if(ticket == null) {
            ParcheApplication.logError("No ticket in onCreate of late login prompt activity!");
            finish();
        }
        else {
            // The title is the print id with a "#" prefix, e.g. print_id "4821" shows as "#4821".
            setToolbarTitle("#" + ticket.print_id);

            // Display initial fragment
            replaceFragment(new LateLoginPromptFragment(), null, false);
        }
    }

    @Override
    protected void onRideNotification() {
        // No-op; user is not logged in here, so shouldn't have a notification
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 0 is used for both the login and registration launches below, so this
            // one branch handles either outcome.
            case 0:
                // Will be ok if successfully logged in, and then we want to finish up and just return back to the ticket page
                // If we received RESULT_CANCELED (or anything else), then we can just ignore that and use the current content of this screen
                if(resultCode == RESULT_OK) {
                    // RESULT_OK passes the successful login or registration on to whoever started
                    // this prompt.
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onLoginSelected() {
        // Show login screen; let activity result handler above decide what to do with finish call
        startActivityForResult(new Intent(this, LoginActivity.class), 0);
    }

    @Override
    public void onRegistrationSelected() {
        startActivityForResult(new Intent(this, RegistrationActivity.class), 0);
    }
}
