/*
 * Opens the privacy policy or the terms web page when the matching highlighted phrase in the
 * customer registration text is tapped.
 */
package com.raltefen.parchemobile.listeners;

import android.content.Intent;
import android.net.Uri;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.loginreg.CustomerRegistrationFragment;
import com.raltefen.parchemobile.models.ui.LinkSpan;

public class RegistrationLinkListener implements LinkSpan.LinkClickListener {

    private CustomerRegistrationFragment fragment;

    public RegistrationLinkListener(CustomerRegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLinkClick(String text) {
        // Dispatch is by exact, case-sensitive comparison with the highlighted string resources;
        // for example, text equal to customer_registration_privacy_highlighted opens
        // url_customer_privacy with an ACTION_VIEW intent. Any other text only logs an error.
        if(text.equals(fragment.getString(R.string.customer_registration_privacy_highlighted))) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fragment.getString(R.string.url_customer_privacy)));
            fragment.startActivity(intent);
        } else if(text.equals(fragment.getString(R.string.customer_registration_terms_highlighted))) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fragment.getString(R.string.url_customer_terms)));
            fragment.startActivity(intent);
        } else {
            ParcheApplication.logError("Unexpected text " + text + " was clicked!");
        }
    }
}
