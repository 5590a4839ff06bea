/*
 * Hosts TicketScanFragment under a toolbar with an up button and waits for a BarcodeScannedEvent
 * while resumed. Each event sets a result for the caller and finishes the activity: the scanned
 * ticket id, or a cancel when the event has none. Ride notifications are ignored here.
 */
package com.raltefen.parchemobile.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.requestvehicle.TicketScanFragment;
import com.raltefen.parchemobile.ticket.BarcodeScannedEvent;
import com.squareup.otto.Subscribe;

public class TicketScanActivity extends SimpleToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAlertListener();
        setHomeAsUpEnabled(true);
        setToolbarTitle(R.string.scan_ticket_title);

        // Add the fragment
        if (savedInstanceState == null) {
            // Added only when there is no saved state, since the fragment manager restores it
            // otherwise.
            addFragment(new TicketScanFragment(), "fragment_ticket_scan", false);
        }
    }

    @Override
    protected void onRideNotification() {
        // Do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();

        ParcheApplication.register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring onResume, so no scan event is handled once
        // pausing starts.
        ParcheApplication.unregister(this);

        super.onPause();
    }

    @Subscribe
    public void ticketScanned(BarcodeScannedEvent event) {
        // A null ticketId ends the scan as RESULT_CANCELED; otherwise the id goes back under the
        // "scanned_ticket_id" extra.
        if (event.ticketId != null) {
            // Send out the scanned ticket id
            Intent intent = new Intent();
            intent.putExtra("scanned_ticket_id", event.ticketId);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
