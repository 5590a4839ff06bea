package com.raltefen.parchemobile.payments;

import android.content.Context;

import com.braintreepayments.api.b_2;
import com.braintreepayments.api.models.c_2;

/**
 * The nonce and error listeners are handed to braintreeFragment at construction, before any
 * submitPayment call can run.
 */
public class PaymentHelper {
    private b_2 braintreeFragment;

    public PaymentHelper(Context context, String auth, b_2.f nonceListener, b_2.b_3 errorListener) {
        braintreeFragment = b_2.a(context, auth);
        braintreeFragment.a(nonceListener);
        braintreeFragment.a(errorListener);
    }

    public void submitPayment(c_2 paymentWrapper) {
        braintreeFragment.c(paymentWrapper);
    }
}
