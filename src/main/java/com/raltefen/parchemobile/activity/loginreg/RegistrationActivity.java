package com.raltefen.parchemobile.activity.loginreg;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.activity.main.CreditCardActivity;
import com.raltefen.parchemobile.fragment.loginreg.CustomerRegistrationFragment;
import com.raltefen.parchemobile.helpers.Analytics;

public class RegistrationActivity extends SimpleToolbarActivity implements CustomerRegistrationFragment.RegistrationListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		createAlertListener();

		// Show home
		setHomeAsUpEnabled(true);

		// Set initial title
		setToolbarTitle(R.string.customer_registration_title);

		// Show registration fragment on first run
		if (savedInstanceState == null) {
			addFragment(new CustomerRegistrationFragment(),"fragment_registration",false);
		}
	}

	@Override
	protected void onRideNotification() {
		// Nothing to do; user is not logged in here
		ParcheApplication.logError("Trying to handle a request vehicle notification when logged out!");
	}

	/* Callbacks */

	@Override
	public void onRegistered()
	{
		// The account exists once registration succeeds, so the user is marked authenticated
		// before card entry starts.
		onUserAuthenticated();

		// Analytics for user creating their account
		Analytics.trackEvent(this, "User Created Account");

		// Go straight to adding a card
		Intent creditCardIntent = new Intent(this, CreditCardActivity.class);
		// This key must match the extra CreditCardActivity reads to open directly in its add card
		// screen.
		creditCardIntent.putExtra("start_in_add_card",true);
		startActivityForResult(creditCardIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the other screens here, super runs for every request code, including 0.
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case 0:
				// In either case (card entered or cancelled out), the next step is the same:
				if (data != null && data.getIntExtra("result_type", 0) == 2) {
					// Analytics for user adding card during registration
					Analytics.trackEvent(this, "User Added Card During Registration");
				}

				// Bounce back to whoever launched us (sending "ok" status signals that registration was successful)
				setResult(RESULT_OK);
				// The account already exists, so RESULT_OK is returned whether or not a card was
				// added.
				finish();
				break;
		}
	}
}
