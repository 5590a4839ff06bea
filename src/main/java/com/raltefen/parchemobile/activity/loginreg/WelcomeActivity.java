package com.raltefen.parchemobile.activity.loginreg;

import android.content.Intent;
import android.os.Bundle;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.fragment.welcome.EntryFragment;
import com.raltefen.parchemobile.fragment.welcome.WelcomeFragment;
import com.raltefen.parchemobile.helpers.AccountCredentials;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.User;

public class WelcomeActivity extends SimpleToolbarActivity implements EntryFragment.EntryListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report the conversion to AdWords
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);

        // Check for skipping login
        if(hasRememberedAccount()) {
            // In this branch no alert listener or welcome fragment is set up, because onSkipLogin
            // finishes this activity right away.
            onUserAuthenticated();
            // User is already known - just show main activity
            onSkipLogin();
        }
        else {
            // Only reached when login is needed.
            createAlertListener();
            clearAlertState();

            // Skipped on recreation so the restored welcome fragment is not duplicated.
            if (savedInstanceState == null) {
                // Display welcome page choices
                showWelcomeFragment();
            }
        }
    }

    @Override
    protected void onRideNotification() {
        // Nothing to do; user is not logged in here
        ParcheApplication.logError("Trying to handle a request vehicle notification when logged out!");
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 0:
                // Logged in or registered successfully; move on to the main screen
                if(resultCode == RESULT_OK) {
                    onSkipLogin();
                }
                break;

            default:
                super.onActivityResult(requestCode,resultCode,data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If the welcome fragment is showing its instructions page, flip back to the welcome page
        // instead of leaving the activity
        WelcomeFragment welcome = (WelcomeFragment)getSupportFragmentManager().findFragmentByTag("fragment_welcome");
        if(welcome != null && welcome.isInstructionsPageShown()) {
            // Flip it back to welcome screen
            welcome.showWelcomePage();
        }
        else {
            super.onBackPressed();
        }
    }

    /* Helpers */

    private void showWelcomeFragment() {
        addFragment(new WelcomeFragment(), "fragment_welcome", false);
    }

    /**
     * True only when a current user is stored and credentials exist for that user's email; false
     * when there is no current user.
     */
    private boolean hasRememberedAccount() {
        User curUser = AppPreferences.getInstance(this).getCurrentUser();
        if(curUser != null) {
            AccountCredentials credentials = AccountCredentials.getInstance(this);
            return credentials.hasAccount(curUser.email);
        }

        return false;
    }

    /* Welcome Callbacks */

    @Override
    public void onLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, 0);
    }

    @Override
    public void onRegister() {
        Intent registerIntent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(registerIntent, 0);
    }

    @Override
    public void onSkipLogin() {
        // Show the main activity
        Intent mainActivity = new Intent(this, MainDrawerActivity.class);
        // Finishing after starting the main screen means Back from there does not return here.
        startActivity(mainActivity);

        // Also finish this activity so that it won't be revisited now that the user is logged in
        finish();
    }
}
