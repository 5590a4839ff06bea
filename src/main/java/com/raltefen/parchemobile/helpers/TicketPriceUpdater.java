/*
 * Asks the server for a ticket's price and applies the answer to a fragment's screen. refreshPrice
 * uses a standard price of 4 and hands off to refreshPriceWithMultiplier, which shows progress and
 * sends the check with the current customer's token. On success, the callback logs an analytics
 * event, then either reports the ticket as already used or saves it as the current ticket and
 * posts a ReloadEvent. On failure, handleRefreshError maps the HTTP status to a message; for
 * NOT_FOUND with a stored discount code and for PRECONDITION_REQUIRED, it clears partner data and
 * sends the same check again. Errors go to errorField when one is given, else to a
 * RequestVehicleFragment's entry codes.
 */
package com.raltefen.parchemobile.helpers;

import android.widget.TextView;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.ticket.ReloadEvent;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TicketPriceUpdater {
    public static void refreshPrice(final BaseFragment fragment, final String ticketNumber, final TextView errorField, final String inputMethod) {
        float standardPrice = 4f;
        refreshPriceWithMultiplier(fragment, ticketNumber, standardPrice, inputMethod, errorField);
    }

    public static void refreshPriceWithMultiplier(final BaseFragment fragment, final String ticketNumber, final float multipliedPrice, final String inputMethod, final TextView errorField) {
        Customer customer = Customer.currentCustomer(fragment.getContext());
        fragment.showProgress(R.string.request_vehicle_refreshing_price_loading);
        // Without a signed-in customer, the check is still sent, with a null token.
        String token = (customer != null) ? customer.getAuthToken(fragment.getContext()) : null;
        // The callback always carries the event name User Entered Ticket with no preset
        // properties, so onSuccess builds them from the response.
        TicketService.checkTicketPrice(fragment.getContext(), token, ticketNumber, multipliedPrice,
            createTicketCallback(fragment, errorField, ticketNumber, multipliedPrice, inputMethod, "User Entered Ticket", null));
    }

    private static ApiClient.ApiCallback<Ticket> createTicketCallback(final BaseFragment fragment, final TextView errorField, final String ticketNumber, final float multipliedPrice, final String inputMethod, final String eventName, final JSONObject fullEventProperties) {
        return new ApiClient.ApiCallback<Ticket>() {
            @Override
            public void onSuccess(Ticket response) {
                if (eventName != null) {
                    JSONObject properties = fullEventProperties;
                    // Only this event name gets properties built from the response; any other name
                    // would log the passed fullEventProperties as they are.
                    if (eventName.equals("User Entered Ticket")) {
                        properties = buildTicketLogData(inputMethod, response);
                    }

                    Analytics.trackEvent(fragment.getContext(), eventName, properties);
                }

                // Progress is dismissed and old errors cleared before either branch, so a success
                // leaves no earlier error in the list.
                hideLoading(fragment);
                fragment.clearErrors(errorField);

                // Price checks made without an input method (tip changes and the price check
                // after a stale quote) skip this already-used check.
                if (inputMethod != null && response.hasBeenRequested()) {
                    fragment.addError(fragment.getString(R.string.error_ticket_already_used));

                    // With a null errorField, the error list goes to a RequestVehicleFragment's
                    // entry codes; any other fragment only has the error added through addError.
                    if (errorField != null) {
                        fragment.showErrors(errorField);
                    } else {
                        if (fragment instanceof RequestVehicleFragment) {
                            ((RequestVehicleFragment) fragment).updateEntryCodes(fragment.getErrors());
                        }

                    }

                } else {
                    response.setAsCurrentTicket(fragment.getContext());
                    ParcheApplication.post(new ReloadEvent());
                }
            }

            @Override
            public void onFailure(ParcheException e) {
                // When isActivityGone is true, the failure is dropped without dismissing progress
                // or showing any error.
                if(!fragment.isActivityGone()) {
                    handleRefreshError(fragment, errorField, e, ticketNumber, multipliedPrice, inputMethod);
                }
            }
        };
    }

    private static void hideLoading(BaseFragment fragment) {
        fragment.dismissProgress();
    }

    private static void handleRefreshError(BaseFragment fragment, TextView errorField, ParcheException e, String ticketNum, float multipliedPrice, String inputMethod) {
        hideLoading(fragment);
        fragment.clearErrors(errorField);

        // fromCode turns the raw status into the enum; any status not listed below falls through
        // to the generic network message.
        switch (HttpStatusCodes.Status.fromCode(e.getStatusCode())) {
            case FORBIDDEN:
                fragment.addError(fragment.getString(R.string.error_cannot_use_ticket));
                break;

            case NOT_FOUND:
                AppPreferences prefs = AppPreferences.getInstance(fragment.getContext());
                // The retry only runs while a discount code is stored; clearPartnerData nulls it
                // first, so a second NOT_FOUND on the retry adds the cannot-use-ticket error
                // instead of retrying again.
                if (prefs.getDiscountCode() != null) {
                    prefs.clearPartnerData();
                    // The retry asks for the same price and input method as the first request.
                    refreshPriceWithMultiplier(fragment, ticketNum, multipliedPrice, inputMethod, errorField);
                } else {
                    fragment.addError(fragment.getString(R.string.error_cannot_use_ticket));
                }
                break;

            case PRECONDITION_REQUIRED:
                // clear the partner data and retry without it
                AppPreferences.getInstance(fragment.getContext()).clearPartnerData();
                // Like the NOT_FOUND retry, this one keeps the first request's price and input method.
                refreshPriceWithMultiplier(fragment, ticketNum, multipliedPrice, inputMethod, errorField);
                break;

            case FAILED_DEPENDENCY:
                fragment.addError(fragment.getString(R.string.error_request_vehicle_transaction_failed));
                break;

            default:
                fragment.addError(fragment.getString(R.string.error_generic_network));
                break;
        }

        // The retry branches add no error here, so only FORBIDDEN, FAILED_DEPENDENCY, NOT_FOUND
        // without a discount code and the default case put a message into this list.
        if (errorField != null) {
            fragment.showErrors(errorField);
        } else {
            if (fragment instanceof RequestVehicleFragment) {
                ((RequestVehicleFragment) fragment).updateEntryCodes(fragment.getErrors());
            }
        }
    }

    /**
     * Builds the analytics properties for User Entered Ticket, sending a missing establishment or
     * company name as (unknown). org.json drops a key whose value is null, so a null inputMethod
     * leaves Ticket Entry Method out.
     */
    private static JSONObject buildTicketLogData(String inputMethod, Ticket response) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Ticket Entry Method", inputMethod);
            properties.put("Establishment Name", response.establishment_name != null ? response.establishment_name : "(unknown)");
            properties.put("Valet Company Name", response.company_name != null ? response.company_name : "(unknown)");
        }
        catch (JSONException je) {
            // On JSONException the object is still returned, holding whatever was put before the
            // failure.
            Timber.e("sadface json");
        }

        return properties;
    }
}
