/*
 * Sends card details to Braintree for tokenization. The constructor gets a Braintree instance for
 * the given auth value and registers the caller's nonce and error listeners, and submitPayment
 * then hands a CardBuilder to tokenize.
 */
package com.raltefen.parchemobile.payments;

import android.content.Context;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;

public class PaymentHelper {
    private Braintree braintreeFragment;

    public PaymentHelper(Context context, String auth, Braintree.PaymentMethodNonceListener nonceListener, Braintree.ErrorListener errorListener) {
        braintreeFragment = Braintree.getInstance(context, auth);
        braintreeFragment.addListener(nonceListener);
        braintreeFragment.addListener(errorListener);
    }

    public void submitPayment(CardBuilder paymentWrapper) {
        // Returns nothing; the result reaches the listeners registered in the constructor.
        braintreeFragment.tokenize(paymentWrapper);
    }
}
