package com.raltefen.parchemobile.activity.loginreg;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.loginreg.LoginFragment;

public class LoginActivity extends SimpleToolbarActivity implements LoginFragment.LoginListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();
        clearAlertState();

        // Show login fragment
        if(savedInstanceState == null) {
            // Only added on first creation; after recreation the restored fragment is reused
            // rather than a second one being stacked.
            addFragment(new LoginFragment(), "LoginFragment", false);
        }
    }

    @Override
    protected void onRideNotification() {
        // Nothing to do; user is not logged in here
        ParcheApplication.logError("Trying to handle a request vehicle notification when logged out!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 0 only comes from the registration launch. Any result code, including
            // RESULT_CANCELED, is passed up and this activity closes too; the data intent is not
            // forwarded.
            case 0:
                // Simply forward the result, so that whoever started this activity can
                // process the related result from the Registration start
                setResult(resultCode);
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /* Login Callbacks */

    @Override
    public void onLoginSucceeded() {
        // This activity is normally launched for a result, so just send the result back up
        onUserAuthenticated();
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRegisterRequested() {
        Intent registrationIntent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(registrationIntent, 0);
    }
}
