package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.fragment.profile.EditProfileFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;

import java.util.Arrays;

/**
 * Lets the user edit and save their profile.
 */
public class EditProfileActivity extends SimpleToolbarActivity implements EditProfileFragment.CustomerEditListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAlertListener();

        // Show home
        setToolbarTitle(R.string.profile_edit_title);
        setHomeAsUpEnabled(true);

        // Show the edit profile page
        if (savedInstanceState == null) {
            // Not being recreated, so add the edit profile page
            addFragment(new EditProfileFragment(), "fragment_edit_profile", false);
        }
    }

    @Override
    protected void onRideNotification() {
        // Form an explicit intent to move to the main activity
        Intent mainIntent = new Intent(this, MainDrawerActivity.class);

        // Add a flag indicating that we came from a vehicle notification
        mainIntent.putExtra(".fromVehicleNotification",true);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(mainIntent);
    }

    /* Customer Edit Callbacks */

    @Override
    public void onCustomerUpdate(Customer customer, TextView errorText) {
        // Send the updated customer to the server
        showLoading(R.string.profile_saving_loading);
        // Both callback paths hide this loading indicator.
        AccountService.updateCustomer(this, customer, createProfileCallback(errorText));
    }

    private ApiClient.ApiCallback<Customer> createProfileCallback(final TextView errorText)
    {
        return new ApiClient.ApiCallback<Customer>() {
            @Override
            public void onSuccess(Customer result) {
                // Hide loading
                EditProfileActivity.this.hideLoading();

                // Store the updated customer as the current user
                result.setAsCurrentUser(EditProfileActivity.this);

                // Update fragment to reflect the new customer
                EditProfileFragment fragment = (EditProfileFragment)EditProfileActivity.this.getSupportFragmentManager().findFragmentByTag("fragment_edit_profile");
                if(fragment != null) {
                    fragment.setCustomer(result);
                }

                // Show success message
                EditProfileActivity.this.showAlert(EditProfileActivity.this.getString(R.string.success), EditProfileActivity.this.getString(R.string.profile_updates_saved_message), Arrays.asList(EditProfileActivity.this.getString(R.string.ok)), createAlertDismissListener());
            }

            @Override
            public void onFailure(ParcheException exception) {
                // Hide loading
                EditProfileActivity.this.hideLoading();

                // Send customer edit fragment failure code & message
                EditProfileFragment fragment = (EditProfileFragment) EditProfileActivity.this.getSupportFragmentManager().findFragmentByTag("fragment_edit_profile");
                // With no edit fragment attached, the failure gets no on-screen message; loading
                // is still hidden.
                if (fragment != null) {
                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(exception.getStatusCode());

                    // Clear old errors
                    fragment.clearErrors(errorText);

                    // Send message too
                    switch (status) {
                        // CONFLICT means the submitted profile values are already used by another
                        // account.
                        case CONFLICT:
                            // Update the error label, indicating the error
                            fragment.addError(EditProfileActivity.this.getString(R.string.error_update_profile_already_in_use));
                            break;
                        default:
                            // Use generic error text
                            fragment.addError(EditProfileActivity.this.getString(R.string.error_generic_network));
                            break;
                    }


                    fragment.showErrors(errorText);
                }
            }
        };
    }

    private AlertDialogFragment.AlertDialogListener createAlertDismissListener() {
        // Both listener methods finish the activity, so the screen closes whichever one the dialog
        // calls.
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
                EditProfileActivity.this.finish();
            }

            @Override
            public void onButtonClicked(int which) {
                // Dismiss on any option
                EditProfileActivity.this.finish();
            }
        };
    }
}
