/*
 * Checkout body carrying the tip plus any discount code, partner key and partner user id saved in
 * AppPreferences; the field names serve as the JSON keys.
 */
package com.raltefen.parchemobile.models.api;

import android.content.Context;

import com.raltefen.parchemobile.helpers.AppPreferences;

public class CheckoutRequest {
    public String discount_code;
    public String api_key;
    public String partner_user_id;
    public float tip_amount;

    public CheckoutRequest(){
        // Always throws, so every instance comes from the constructor that sets the tip and reads
        // preferences.
        throw new UnsupportedOperationException("Use the constructor that takes params, dammit!");
    }

    public CheckoutRequest(float tipAmount, Context context) {
        this.tip_amount = tipAmount;
        addDiscountIfExists(context);
    }

    /**
     * Copies only non-null preference values, so calling it again never clears a field set
     * earlier.
     */
    public void addDiscountIfExists(Context context) {
        final AppPreferences prefs = AppPreferences.getInstance(context);

        final String discountCode = prefs.getDiscountCode();
        if(discountCode != null) {
            this.discount_code = discountCode;
        }

        final String partnerKey = prefs.getPartnerKey();
        if(partnerKey != null) {
            this.api_key = partnerKey;
        }

        final String partnerUserId = prefs.getPartnerUserId();
        if(partnerUserId != null) {
            this.partner_user_id = partnerUserId;
        }
    }
}
