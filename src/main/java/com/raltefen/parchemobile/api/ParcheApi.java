/*
 * Retrofit interface that maps each server endpoint to a method. A method with a Callback
 * parameter runs asynchronously and reports to that callback. registerGcm and fetchTicket have no
 * callback and return their parsed result on the calling thread. Authenticated methods take the
 * Authorization value as a plain parameter, which callers build with ApiClient.authHeader.
 * ResultCallback adapts Retrofit's Callback to ApiClient.ApiCallback for the service classes.
 */
package com.raltefen.parchemobile.api;

import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CardUpdate;
import com.raltefen.parchemobile.models.api.CheckoutRequest;
import com.raltefen.parchemobile.models.api.ClientTokenResponse;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.EmailRequest;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.models.api.PaymentMethodRequest;
import com.raltefen.parchemobile.models.api.Place;
import com.raltefen.parchemobile.models.api.PushToken;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.TicketPage;
import com.raltefen.parchemobile.models.api.TicketStateUpdate;
import com.raltefen.parchemobile.models.api.User;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ParcheApi {

    @POST("/v1/customer/register")
    void registerCustomer(@Body Customer customer, Callback<Customer> callback);

    @POST("/v1/user/login")
    void login(@Body User user, Callback<User> callback);

    @GET("/v1/search/place/{PLACE_ID}/")
    void getPlaceDetails(@Path("PLACE_ID") String placeId, Callback<Place> callback);

    @GET("/v1/token")
    void fetchClientToken(Callback<ClientTokenResponse> callback);

    /**
     * Same path as addCard; GET lists the cards and POST adds one.
     */
    @GET("/v1/customer/{id}/payments")
    void listCards(@Header("Authorization") String token, @Path("id") int id, Callback<List<CreditCard>> callback);

    @POST("/v1/customer/{id}/payments")
    void addCard(@Header("Authorization") String token, @Path("id") int id, @Body PaymentMethodRequest request, Callback<CreditCard> callback);

    /**
     * The active and reviewed filters are fixed in the path, and only the page number varies.
     */
    @GET("/v1/valet?active=true&reviewed=true")
    void getValetPage(@Query("page") int pageNum, Callback<EstablishmentPage> callback);

    @PUT("/v1/ticket/{print-id}/price_check")
    void checkPrice(@Header("Authorization") String token, @Path("print-id") String printId, @Body CheckoutRequest request, Callback<Ticket> callback);

    /**
     * lon is sent under the query name lng.
     */
    @GET("/v1/search/")
    void searchPlaces(@Query("query") String query, @Query("lat") double lat,
                      @Query("lng") double lon, @Query("is_live") boolean isLive, Callback<List<Place>> callback);

    @PUT("/v1/ticket/{print-id}")
    void updateTicket(@Header("Authorization") String token, @Path("print-id") String printId, @Body TicketStateUpdate ticketUpdate, Callback<Ticket> callback);

    @GET("/v1/customer/{id}")
    void getCustomer(@Header("Authorization") String token, @Path("id") int id,
                     Callback<Customer> callback);

    @PATCH("/v1/customer/{id}")
    void updateCustomer(@Header("Authorization") String token, @Path("id") int id,
                        @Body Customer customer, Callback<Customer> callback);

    @POST("/v1/notification/gcm")
    PushToken registerGcm(@Header("Authorization") String token, @Body PushToken pushToken);

    /**
     * setDefaultCard and renameCard hit the same PUT; only the CardUpdate body that the caller
     * builds tells them apart.
     */
    @PUT("/v1/customer/{cust_id}/payments/{card_id}")
    void setDefaultCard(@Header("Authorization") String token, @Path("cust_id") int custId,
                        @Path("card_id") int cardId, @Body CardUpdate cardUpdate, Callback<CreditCard> callback);

    @PUT("/v1/customer/{cust_id}/payments/{card_id}")
    void renameCard(@Header("Authorization") String token, @Path("cust_id") int custId,
                    @Path("card_id") int cardId, @Body CardUpdate cardUpdate, Callback<CreditCard> callback);

    @GET("/v1/ticket/{print-id}")
    void getTicket(@Header("Authorization") String token, @Path("print-id") String printId, Callback<Ticket> callback);

    /**
     * Same endpoint as getTicket, but blocking and returning the Ticket; a failure is thrown as
     * RetrofitError.
     */
    @GET("/v1/ticket/{print-id}")
    Ticket fetchTicket(@Header("Authorization") String token, @Path("print-id") String printId);

    /**
     * Callback<Response> hands the raw response to the caller because there is no body to parse.
     */
    @DELETE("/v1/notification/gcm/{id}")
    void unregisterGcm(@Header("Authorization") String token, @Path("id") int id, Callback<Response> callback);

    @DELETE("/v1/customer/{cust_id}/payments/{card_id}")
    void deleteCard(@Header("Authorization") String token, @Path("cust_id") int custId, @Path("card_id") int cardId, Callback<Response> callback);

    @POST("/v1/customer/{cust_id}/verify_phone")
    void verifyPhone(@Header("Authorization") String token, @Path("cust_id") int custId, Callback<Response> callback);

    @GET("/v1/ticket/history/")
    void getTicketHistory(@Header("Authorization") String token, @Query("page") int page, Callback<TicketPage> callback);


    @GET("/v1/ticket/opened/")
    void getOpenTickets(@Header("Authorization") String token, @Query("page") int page, Callback<TicketPage> callback);

    @POST("/v1/user/reset/request")
    void requestPasswordReset(@Body EmailRequest emailRequest, Callback<Response> callback);

    /**
     * The listener is held as a raw type, so onSuccess receives T through an unchecked call. The
     * same instance handles both outcomes.
     */
    class ResultCallback<T> implements Callback<T> {

        private final ApiClient.ApiCallback listener;

        public ResultCallback(ApiClient.ApiCallback listener) {
            this.listener = listener;
        }

        @Override
        public void success(T t, Response response) {
            // With a null listener, results and errors are both discarded.
            if (listener != null) {
                try {
                    //noinspection unchecked
                    listener.onSuccess(t);
                } catch (Exception exc) {
                    // Wrap this exception in RetrofitError;
                    // this will end up in the failure() callback
                    RetrofitError wrappedError =
                            RetrofitError.unexpectedError(response.getUrl(), exc);
                    // An exception from the listener's own onSuccess is routed here, so that
                    // listener then gets onFailure as well; an exception thrown by onFailure
                    // itself is not caught.
                    failure(wrappedError);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (listener != null) {
                // Each Retrofit error reaches the listener wrapped as a ParcheException.
                listener.onFailure(new ParcheException(error));
            }
        }
    }
}
