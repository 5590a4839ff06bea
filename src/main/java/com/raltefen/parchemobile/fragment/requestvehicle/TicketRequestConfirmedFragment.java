/*
 * Shows a ticket's place in line, with a pull-to-refresh gesture. The ticket comes from setTicket
 * or, if none is held when the view is built, from Ticket.currentTicket. A pull calls the
 * registered RequestConfirmedListener with the ticket and the error text view. The spinner stops
 * only when setTicket or hideRefreshIndicator is called.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.listeners.SettingsClickListener;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Ticket;

public class TicketRequestConfirmedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    @Bind(R.id.request_vehicle_go_to_settings_button)
    Button mGoToSettingsButton;

    @Bind(R.id.request_confirmed_place_in_line_textview)
    TextView mPlaceInLineTextView;

    @Bind(R.id.request_confirmed_error_textview)
    TextView mErrorTextView;

    @Bind(R.id.fragment_ticket_request_confirmed_swipetorefresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private Ticket ticket;
    private RequestConfirmedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_ticket_request_confirmed;

        // Partner data is cleared each time the fragment is created, including when it is
        // recreated after a configuration change.
        AppPreferences.getInstance(getActivity()).clearPartnerData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mGoToSettingsButton.setOnClickListener(new SettingsClickListener(this));

        // Loads the current ticket only when none is held yet, for example on first creation.
        if (ticket == null) {
            setTicket(Ticket.currentTicket(getActivity()));
        }

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    protected CharSequence getTitle() {
        // The title is the ticket's print id after a # sign; for example, print_id 42 gives "#42".
        return "#" + ticket.print_id;
    }

    /**
     * Touches bound views, so it must be called while the view exists. A null ticket still stops
     * the spinner but leaves the place-in-line text unchanged.
     */
    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
        hideRefreshIndicator();
        if (this.ticket != null) {
            // place_in_line both selects the plural form and fills in the number; for example, 1
            // selects the singular form and 3 the plural form.
            String placeInLineFormat = getResources().getQuantityString(R.plurals.request_vehicle_cars_ahead_of_you_format,
                    this.ticket.place_in_line, this.ticket.place_in_line);
            mPlaceInLineTextView.setText(placeInLineFormat);
        }
    }

    public void hideRefreshIndicator() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    public void setListener(RequestConfirmedListener listener) {
        this.listener = listener;
    }

    /**
     * Handles a refresh pull; it receives the error text view so that it can show failures there.
     */
    public interface RequestConfirmedListener {

        public void onRefreshRequested(Ticket ticket, TextView errorTextView);

    }

    @Override
    public void onRefresh() {
        // Without a listener, the pull is only logged.
        if (listener != null) {
            listener.onRefreshRequested(ticket, mErrorTextView);
        } else {
            ParcheApplication.logError("You're probably going to want a listener for this.");
        }
    }
}
