/*
 * Static account calls that build request bodies, get the shared ParcheApi from getApi and adapt
 * Retrofit callbacks to ApiClient.ApiCallback. Most calls wrap the caller's callback in
 * ParcheApi.ResultCallback. getCustomer and updateCustomer instead use customerCallback, which
 * stamps the customer role and keeps the auth token on the returned object. listCards records in
 * AppPreferences whether any card exists before it reports. registerGcm is the one blocking call
 * and returns its PushToken directly.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.raltefen.parchemobile.api.ParcheApi.ResultCallback;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.EmailRequest;
import com.raltefen.parchemobile.models.api.PushToken;
import com.raltefen.parchemobile.models.api.User;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.raltefen.parchemobile.api.ApiClient.authHeader;
import static com.raltefen.parchemobile.api.ApiClient.getApi;

public class AccountService {

    public static void login(Context context, String username, String password, final ApiClient.ApiCallback<User> callback) {
        // A Customer instance is sent as the User body with only email and password set; the
        // shared Gson drops id and the User fields auth_token, role and display_name when it
        // serializes.
        User user = new Customer();
        user.email = username;
        user.password = password;
        getApi(context).login(user, new ResultCallback<User>(callback));
    }

    public static void registerCustomer(Context context, Customer customer, final ApiClient.ApiCallback<Customer> callback) {
        getApi(context).registerCustomer(customer, new ParcheApi.ResultCallback<Customer>(callback));
    }

    public static void requestPasswordReset(Context context, String email, final ApiClient.ApiCallback<Response> callback) {
        getApi(context).requestPasswordReset(EmailRequest.withEmail(email), new ResultCallback<Response>(callback));
    }

    public static void getCustomer(Context context, int customerId, String authToken, final ApiClient.ApiCallback<Customer> callback) {
        // The same token goes into the header and into customerCallback, so it can be put back on
        // a response that lacks one.
        getApi(context).getCustomer(authHeader(authToken), customerId, customerCallback(authToken, callback));
    }

    public static void updateCustomer(Context context, Customer customer, final ApiClient.ApiCallback<Customer> callback) {
        // The token is read from the customer before the call because the returned Customer
        // replaces it and may come back without one.
        String authToken = customer.getAuthToken(context);
        getApi(context).updateCustomer(authHeader(authToken), customer.id, customer, customerCallback(authToken, callback));
    }

    /**
     * Unlike ResultCallback, an exception thrown by the caller's onSuccess is not turned into a
     * failure. With a null callback the response is dropped unchanged. On success the role is
     * always forced to CUSTOMER, and auth_token falls back to the request token only when the
     * server sent none.
     */
    private static Callback<Customer> customerCallback(final String authToken, final ApiClient.ApiCallback<Customer> callback) {
        return new Callback<Customer>() {
            @Override
            public void success(Customer customer, Response response) {
                if (callback != null) {
                    customer.role = User.UserRole.CUSTOMER.toString();
                    if (customer.auth_token == null) {
                        customer.auth_token = authToken;
                    }
                    callback.onSuccess(customer);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.onFailure(new ParcheException(error));
                }
            }
        };
    }

    public static void listCards(final Context context, Customer customer, final ApiClient.ApiCallback<List<CreditCard>> callback) {

        getApi(context).listCards(authHeader(customer.getAuthToken(context)), customer.id, new Callback<List<CreditCard>>() {
            @Override
            public void success(List<CreditCard> cards, Response response) {
                // A null list and an empty list both count as no stored card; the preference is
                // written even when callback is null.
                boolean hasCards = cards != null && cards.size() != 0;
                AppPreferences.getInstance(context).setHasStoredCard(hasCards);
                if (callback != null) {
                    callback.onSuccess(cards);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.onFailure(new ParcheException(error));
                }
            }
        });
    }

    /**
     * Calls the synchronous ParcheApi method, so this blocks the calling thread and Retrofit
     * failures come out as a thrown RetrofitError, not through a callback.
     */
    public static PushToken registerGcm(Context context, User user, String token) {
        String authToken = user.getAuthToken(context);
        PushToken pushToken = new PushToken(token);
        return getApi(context).registerGcm(authHeader(authToken), pushToken);
    }

    public static void unregisterGcm(Context context, User user, final ApiClient.ApiCallback<Response> apiCallback) {
        String authToken = user.getAuthToken(context);
        // The id of the stored registration is what the DELETE path needs.
        PushToken pushToken = AppPreferences.getInstance(context).getGcmRegistration();
        // When there is no token, no saved registration or an id of zero or less, no request is
        // sent and apiCallback is never called.
        if (authToken != null && pushToken != null && pushToken.id > 0) {
            getApi(context).unregisterGcm(authHeader(authToken), pushToken.id, new ResultCallback<Response>(apiCallback));
        }
    }

    public static void verifyPhone(Context context, Customer customer, final ApiClient.ApiCallback<Response> callback) {
        getApi(context).verifyPhone(authHeader(customer.getAuthToken(context)), customer.id, new ResultCallback<Response>(callback));
    }

}
