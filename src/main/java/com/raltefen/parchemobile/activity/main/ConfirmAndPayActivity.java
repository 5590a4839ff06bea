/*
 * Confirms and pays for the ticket stored as current. Without a current ticket the screen logs an
 * error and closes. Otherwise it titles the toolbar with the print id and shows the overnight
 * confirm fragment or the confirm-and-pay fragment. The fragment calls back into submitRequest,
 * which builds analytics properties, shows a loading indicator and sends the vehicle request. The
 * callback from createPaymentCallback either stores the returned ticket as current and closes, or
 * turns the failure into error text or a price refresh. When the screen finishes, onPause drops
 * the stored ticket unless it has been requested.
 */
package com.raltefen.parchemobile.activity.main;

import android.os.Bundle;
import android.widget.TextView;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.fragment.requestvehicle.TicketConfirmAndPayFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.TicketConfirmFragment;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.helpers.TicketPriceUpdater;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAndPayActivity extends SimpleToolbarActivity implements TicketConfirmAndPayFragment.PayUpListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pull out the current ticket (which should be set), print the print id in the title, & set the rest of the fragment up
        Ticket ticket = Ticket.currentTicket(this);
        if(ticket != null) {
            setToolbarTitle("#" + ticket.print_id);

            if(savedInstanceState == null) {
                // Overnight tickets get their own confirmation screen
                addFragment(ticket.is_overnight ? new TicketConfirmFragment():new TicketConfirmAndPayFragment(),null,false);
            }
        }
        else {
            ParcheApplication.logError("No ticket in oncreate of confirm and pay activity!");
            finish();
        }
    }

    /**
     * isFinishing separates leaving for good from a pause where the screen stays on the stack, so
     * a merely paused screen keeps its ticket.
     */
    @Override
    protected void onPause()
    {
        // When leaving for good, drop the current ticket unless it has already been requested
        if(isFinishing()) {
            Ticket currentTicket = Ticket.currentTicket(this);
            if (currentTicket != null && !currentTicket.hasBeenRequested()) {
                AppPreferences.getInstance(this).setCurrentTicket(null);
            }
        }

        super.onPause();
    }

    @Override
    protected void onRideNotification() {
        // Nothing to do here
    }

    @Override
    public void submitRequest(Ticket ticket, final TicketConfirmAndPayFragment fragment, final TextView errorText, CreditCard selectedCard, boolean alsoAddCard) {
        // Gather analytics and fire them up
        JSONObject analyticsProperties = new JSONObject();
        // A JSON failure only skips the remaining properties. The vehicle request below is still
        // sent with whatever was already added.
        try {
            // Set ticket type for all
            analyticsProperties.put("Ticket Type", ticket.ticket_type);

            if(!ticket.is_overnight) {
                analyticsProperties.put("", alsoAddCard);
                // A missing tip is recorded as the text "(unknown)" rather than left out.
                analyticsProperties.put("Gratuity Amount", (ticket.tip!=null)?ticket.tip:"(unknown)");

                // Form comparison of current default tip vs. the one from the ticket
                Customer customer = Customer.currentCustomer(this);
                // With a ticket tip, this is true when it differs from the customer's default tip.
                // With no ticket tip, it is true when the customer has a default. For example, no
                // ticket tip and a set default gives true.
                analyticsProperties.put("Gratuity Updated", (ticket.tip!=null)?!ticket.tip.equals(customer.tip_amount):customer.tip_amount!=null);
            }
        } catch (JSONException e) {
            // Analytics properties are optional; just log the problem
            timber.log.Timber.d("JSON Exception: " + e.getMessage());
        }

        // Both callback paths hide this loading indicator, so every request sent here must use the
        // callback built below.
        showLoading(R.string.request_vehicle_ticket_details_loading);
        TicketService.requestVehicle(this, Customer.currentCustomer(this).getAuthToken(this), ticket, selectedCard,createPaymentCallback(fragment, errorText, analyticsProperties, ticket.print_id));
    }

    /**
     * Only the multiplier changes here. The fourth argument is passed as null.
     */
    @Override
    public void updateTip(Ticket ticket, final TicketConfirmAndPayFragment fragment, final TextView errorText, float tipMultiplier) {
        // Refresh the price using the new tip multiplier
        TicketPriceUpdater.refreshPriceWithMultiplier(fragment, ticket.print_id, tipMultiplier, null, errorText);
    }

    /**
     * The fragment, error view, analytics properties and print id are captured, so a failure can
     * refresh the price of the same ticket.
     */
    private ApiClient.ApiCallback<Ticket> createPaymentCallback(final TicketConfirmAndPayFragment fragment, final TextView errorText, final JSONObject analyticsProperties, final String printId) {
        return new ApiClient.ApiCallback<Ticket>() {
            @Override
            public void onSuccess(Ticket result) {
                // Hide loading
                hideLoading();

                // Track the successful request
                Analytics.trackEvent(ConfirmAndPayActivity.this, "User Requested Vehicle And Paid",analyticsProperties);

                // Store the requested ticket as the current one
                result.setAsCurrentTicket(ConfirmAndPayActivity.this);

                // After this finish, onPause reads the ticket just stored. It keeps that ticket if
                // hasBeenRequested reports true.
                finish();
            }

            @Override
            public void onFailure(ParcheException exception) {
                // Hide loading
                hideLoading();
                // The old message is cleared first, because the PRECONDITION_REQUIRED branch sets
                // no text of its own.
                errorText.setText(null);

                // Analyze the result & produce corresponding message
                HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(exception.getStatusCode());
                switch(status) {
                    case PAYMENT_REQUIRED:
                        errorText.setText(R.string.error_missing_payment_method);
                        break;
                    // FORBIDDEN, NOT_FOUND and CONFLICT all show the same message.
                    case FORBIDDEN:
                    case NOT_FOUND:
                        errorText.setText(R.string.error_cannot_use_ticket);
                        break;
                    case CONFLICT:
                        errorText.setText(R.string.error_cannot_use_ticket);
                        break;
                    case FAILED_DEPENDENCY:
                        errorText.setText(R.string.error_request_vehicle_transaction_failed);
                        break;
                    // Here the price is fetched again instead of showing a message. In this call
                    // the error view comes third and null fourth.
                    case PRECONDITION_REQUIRED:
                        // The price is out of date; refresh it
                        TicketPriceUpdater.refreshPrice(fragment, printId, errorText, null);
                        break;
                    // Any status not listed above, including ones fromCode cannot name, falls back
                    // to the generic network message.
                    default:
                        errorText.setText(getString(R.string.error_generic_network));
                        break;
                }
            }
        };
    }
}
