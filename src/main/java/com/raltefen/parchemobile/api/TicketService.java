/*
 * Ticket calls keyed by a print id. The caller passes the raw token, and this code builds the
 * header with authHeader.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.raltefen.parchemobile.api.ParcheApi.ResultCallback;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CheckoutRequest;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.TicketPage;
import com.raltefen.parchemobile.models.api.TicketStateUpdate;

import java.util.Locale;

import static com.raltefen.parchemobile.api.ApiClient.authHeader;
import static com.raltefen.parchemobile.api.ApiClient.getApi;

public class TicketService {

    /**
     * A null authToken sends a null header value instead of "Token null"; no other method in this
     * class does this. The print id is upper-cased with Locale.US, so "ab12c" becomes "AB12C"
     * whatever the device locale.
     */
    public static void checkTicketPrice(Context context, String authToken, String printId, float donation, final ApiClient.ApiCallback<Ticket> callback) {
        CheckoutRequest checkout = new CheckoutRequest(donation, context);
        getApi(context).checkPrice(authToken != null ? authHeader(authToken) : null,
                printId.toUpperCase(Locale.US), checkout, new ResultCallback<Ticket>(callback));
    }

    public static void requestVehicle(Context context, String authToken, Ticket ticket, CreditCard card, final ApiClient.ApiCallback<Ticket> callback) {

        // An already requested ticket fails at once with no network call, through callback, which
        // must then be non-null. The print_id is sent as stored, without upper-casing.
        if (!ticket.hasBeenRequested()) {
            TicketStateUpdate update = new TicketStateUpdate(Ticket.TicketStatus.REQUESTED, card);
            getApi(context).updateTicket(authHeader(authToken), ticket.print_id, update, new ResultCallback<Ticket>(callback));
        } else {
            callback.onFailure(new ParcheException("Ticket must be unused or checked in to request vehicle!"));
        }

    }

    public static void getTicket(Context context, String authToken, String printId, final ApiClient.ApiCallback<Ticket> callback) {
        getApi(context).getTicket(authHeader(authToken), printId.toUpperCase(Locale.US), new ResultCallback<Ticket>(callback));
    }

    /**
     * Blocks the calling thread; a failure from the proxy is thrown as Retrofit's RetrofitError.
     */
    public static Ticket fetchTicket(Context context, String authToken, String printId) throws ParcheException {
        return getApi(context).fetchTicket(authHeader(authToken), printId.toUpperCase(Locale.US));
    }

    public static void getTicketHistory(Context context, String authToken, int page, final ApiClient.ApiCallback<TicketPage> callback) {
        // The page number goes into the page query parameter unchanged.
        getApi(context).getTicketHistory(authHeader(authToken), page, new ParcheApi.ResultCallback<TicketPage>(callback));
    }

    public static void getOpenTickets(Context context, String authToken, int page, final ApiClient.ApiCallback<TicketPage> callback) {
        getApi(context).getOpenTickets(authHeader(authToken), page, new ParcheApi.ResultCallback<TicketPage>(callback));
    }
}
