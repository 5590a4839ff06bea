/*
 * Customer account adding names, tip, phone verification and an in-memory card list to User; the
 * current customer is read from AppPreferences when the stored user is a Customer.
 */
package com.raltefen.parchemobile.models.api;

import android.content.Context;

import com.raltefen.parchemobile.helpers.AppPreferences;

import java.util.List;

public class Customer extends User {
    public String first_name;
    public String last_name;

    public String tip_amount;

    /**
     * Transient fields are skipped by Gson, so they are never sent or restored and start as false
     * and null.
     */
    public transient boolean isNewUser;

    public transient List<CreditCard> allCreditCards;

    public boolean phone_verified;

    public String getFullName() {
        // Falls back to display_name if either name is missing.
        return first_name != null && last_name != null ? first_name + " " + last_name : display_name;
    }

    public static Customer currentCustomer(Context context) {
        Customer customer = null;

        User user = AppPreferences.getInstance(context).getCurrentUser();
        // Null is returned when no user is stored or the stored user is not a Customer, such as a
        // Valet.
        if(user != null && user instanceof Customer) {
            customer = (Customer) user;
        }

        return customer;
    }

    /**
     * Searches CCs list for card with 'is_default' set to be true
     * @return The card if found, null otherwise
     */
    public CreditCard getDefaultCreditCard() {
        if(allCreditCards != null) {
            for (CreditCard customerCard : allCreditCards) {
                if(customerCard.is_default) {
                    return customerCard;
                }
            }
        }
        return null;
    }
}
