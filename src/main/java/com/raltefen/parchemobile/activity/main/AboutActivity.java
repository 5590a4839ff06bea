/*
 * Shows the about screen under a toolbar with an up arrow. While in the foreground it listens on
 * the application's event bus for ticket-available events and passes each one to the shared ticket
 * handler. A ride notification sends the user to the main drawer screen, marked as coming from a
 * vehicle notification.
 */
package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.settings.AboutFragment;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

public class AboutActivity extends SimpleToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();

        // Show home
        setHomeAsUpEnabled(true);

        // Set toolbar title
        setToolbarTitle(R.string.settings_about);

        // Initiate the About screen
        if(savedInstanceState == null) {
            // The fragment is added only on a fresh start, because after recreation the restored
            // fragment is already in place and adding another would stack a duplicate.
            addFragment(new AboutFragment(), null, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with the unregister in onPause, so events are delivered only while this
        // screen is resumed.
        ParcheApplication.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ParcheApplication.unregister(this);
    }

    @Subscribe
    public void onTicketEventAvailable(TicketAvailableEvent event) {
        handleTicketEvent(event);
    }

    @Override
    protected void onRideNotification() {
        // Form an explicit intent to move to the main activity
        Intent mainIntent = new Intent(this, MainDrawerActivity.class);

        // Add a flag indicating that we came from a vehicle notification
        mainIntent.putExtra(".fromVehicleNotification",true);
        // If the main screen is already in the task, this clears everything above it, including
        // this screen, instead of opening a second copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(mainIntent);
    }
}
