package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.welcome.InstructionsFragment;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

public class InstructionsActivity extends SimpleToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();
        setHomeAsUpEnabled(true);

        // Set toolbar title
        setToolbarTitle(R.string.instructions_how_it_works);

        // Use the login background behind the content frame
        findViewById(R.id.simple_toolbar_frame).setBackgroundResource(R.drawable.bg_login);

        // Display instructions page
        if (savedInstanceState == null) {
            addFragment(new InstructionsFragment(), null, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus is registered only while resumed and is paired with the unregister in onPause.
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
        // CLEAR_TOP returns to an existing main activity and clears this one instead of stacking a
        // new copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(mainIntent);
    }
}
