package com.raltefen.parchemobile.listeners;

import android.widget.TextView;

import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.TicketRequestConfirmedFragment;
import com.raltefen.parchemobile.models.api.Ticket;

/**
 * Hands a pull-to-refresh of the confirmed request to RequestVehicleFragment, which reloads the
 * ticket details into the given message view.
 */
public class TicketConfirmedActions implements TicketRequestConfirmedFragment.RequestConfirmedListener {

    private RequestVehicleFragment fragment;

    public TicketConfirmedActions(RequestVehicleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefreshRequested(Ticket ticket, TextView messageTextView) {
        fragment.reloadTicketDetails(ticket, messageTextView);
    }

}
