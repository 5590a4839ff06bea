/*
 * Shows ShareFragment under a toolbar with an up button and the share settings title, and handles
 * ticket events while resumed. A ride notification sends the user back to MainDrawerActivity.
 */
package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.settings.ShareFragment;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

public class ShareActivity extends SimpleToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAlertListener();
        setHomeAsUpEnabled(true);
        setToolbarTitle(R.string.settings_share);

        // Add the fragment
        if (savedInstanceState == null) {
            // Added only on a fresh start; after recreation the fragment manager has already
            // restored it, so adding again would give two copies.
            addFragment(new ShareFragment(), "fragment_share", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // CLEAR_TOP finishes the activities above an existing MainDrawerActivity in the task, this
        // one included, instead of stacking a new copy on top.
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.putExtra(".fromVehicleNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
