/*
 * Hosts VerifyPhoneNumberFragment under a toolbar with an up button. It swaps in
 * UpdateMobileNumberFragment when that fragment asks to change the number, and back always reports
 * RESULT_CANCELED to the caller.
 */
package com.raltefen.parchemobile.activity.main;

import android.app.Activity;
import android.os.Bundle;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.profile.UpdateMobileNumberFragment;
import com.raltefen.parchemobile.fragment.profile.VerifyPhoneNumberFragment;

public class VerifyPhoneActivity extends SimpleToolbarActivity implements VerifyPhoneNumberFragment.VerifyPhoneNumberListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAlertListener();
        setHomeAsUpEnabled(true);
        setToolbarTitle(R.string.verify_phone_title);

        // Add the fragment
        if (savedInstanceState == null) {
            addFragment(new VerifyPhoneNumberFragment(), "fragment_phone_number_verify", false);
        }
    }

    @Override
    protected void onRideNotification() {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back finishes the activity with RESULT_CANCELED even while the
        // number-update fragment is showing.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void requestPhoneNumberChange() {
        // Swap fragment for phone number updater
        replaceFragment(new UpdateMobileNumberFragment(), "fragment_update_mobile", true);
    }
}
