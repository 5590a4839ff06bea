/*
 * Card handling for a customer. tokenizeAndAddCard chains three steps: fetch a client token from
 * the API, tokenize the card through PaymentHelper to get a nonce, then post that nonce with
 * addCard. Each step's failure ends on the same caller callback. The remaining methods manage
 * stored cards through authenticated ParcheApi calls wrapped in ResultCallback.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.raltefen.parchemobile.api.ParcheApi.ResultCallback;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CardUpdate;
import com.raltefen.parchemobile.models.api.ClientTokenResponse;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.PaymentMethodRequest;
import com.raltefen.parchemobile.payments.PaymentHelper;

import retrofit.client.Response;

import static com.raltefen.parchemobile.api.ApiClient.authHeader;
import static com.raltefen.parchemobile.api.ApiClient.getApi;

public class PaymentService {

    /**
     * The steps must run in this order because tokenizing needs the client token and addCard needs
     * the nonce. Only the nonce, postal code and default flag reach this API, not the card number.
     * callback is called here without a null check, so it must be non-null.
     */
    public static void tokenizeAndAddCard(final Context context, final Customer customer,
                                          final String cardNumber, final String expireMonth,
                                          final String expireYear, final String cvv,
                                          final String postalCode, final boolean makeDefault,
                                          final ApiClient.ApiCallback<CreditCard> callback) {

        fetchClientToken(context, new ApiClient.ApiCallback<ClientTokenResponse>() {
            @Override
            public void onSuccess(ClientTokenResponse result) {
                tokenizeCard(context, result, cardNumber, expireMonth, expireYear, cvv,
                        new com.braintreepayments.api.Braintree.PaymentMethodNonceListener() {
                            @Override
                            public void onPaymentMethodNonce(String nonce) {
                                // postalCode and makeDefault skip the tokenizing step and go only
                                // to addCard.
                                addCard(context, customer, nonce, postalCode, makeDefault, callback);
                            }
                        },
                        new com.braintreepayments.api.Braintree.ErrorListener() {
                            @Override
                            public void onRecoverableError(ErrorWithResponse errorResponse) {
                                // A recoverable error is wrapped with its ErrorWithResponse; an
                                // unrecoverable one is wrapped with its Throwable.
                                ParcheException pe = new ParcheException(errorResponse);
                                callback.onFailure(pe);
                            }

                            @Override
                            public void onUnrecoverableError(Throwable throwable) {
                                ParcheException pe = new ParcheException(throwable);
                                callback.onFailure(pe);
                            }
                        });
            }

            @Override
            public void onFailure(ParcheException e) {
                // A failed token fetch is already a ParcheException and is passed on unchanged.
                callback.onFailure(e);
            }
        });


    }

    public static void fetchClientToken(Context context, ApiClient.ApiCallback<ClientTokenResponse> callback) {
        getApi(context).fetchClientToken(new ResultCallback<>(callback));
    }

    private static void tokenizeCard(Context context, ClientTokenResponse clientToken,
                                               String cardNumber, String expireMonth,
                                               String expireYear, String cvv,
                                               com.braintreepayments.api.Braintree.PaymentMethodNonceListener nonceCallback,
                                               com.braintreepayments.api.Braintree.ErrorListener errorCallback) {

        // A new PaymentHelper is made for each card and reports only to the two listeners passed
        // in.
        PaymentHelper paymentHelper = new PaymentHelper(context,
                clientToken.client_token, nonceCallback, errorCallback);

        // The postal code is not part of the card sent for tokenizing.
        paymentHelper.submitPayment(new com.braintreepayments.api.models.CardBuilder()
                .cardNumber(cardNumber)
                .expirationMonth(expireMonth).expirationYear(expireYear)
                .cvv(cvv));
    }

    public static void addCard(Context context, Customer customer, String nonce, String postalCode,
                               boolean makeDefault, final ApiClient.ApiCallback<CreditCard> callback) {
        PaymentMethodRequest request = new PaymentMethodRequest(nonce, postalCode, makeDefault);
        getApi(context).addCard(authHeader(customer.getAuthToken(context)), customer.id, request, new ResultCallback<CreditCard>(callback));
    }

    public static void setDefaultCard(Context context, Customer customer, CreditCard card, final ApiClient.ApiCallback<CreditCard> callback) {
        // The body is built from the card by CardUpdate.makeDefault, and the card's id goes in the
        // path.
        CardUpdate patch = CardUpdate.makeDefault(card);
        getApi(context).setDefaultCard(authHeader(customer.getAuthToken(context)), customer.id, card.id, patch, new ResultCallback<CreditCard>(callback));
    }

    public static void renameCard(Context context, Customer customer, CreditCard card, String nickname, final ApiClient.ApiCallback<CreditCard> callback) {
        CardUpdate update = CardUpdate.setName(card, nickname);
        getApi(context).renameCard(authHeader(customer.getAuthToken(context)), customer.id, card.id, update, new ResultCallback<CreditCard>(callback));
    }

    public static void deleteCard(Context context, Customer customer, CreditCard card, final ApiClient.ApiCallback<retrofit.client.Response> callback) {
        // Gets the raw Response because a delete returns no card.
        getApi(context).deleteCard(authHeader(customer.getAuthToken(context)), customer.id, card.id, new ResultCallback<Response>(callback));
    }

}
