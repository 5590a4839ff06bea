/*
 * Displays the stored customer's name, email and phone, and fetches the customer from the server
 * when none is stored. Each onResume reads the current customer and calls showProfile, which
 * either fills the three views or, with no customer, calls fetchProfileDetails. That method shows
 * a progress indicator and passes profileCallback to AccountService.getCustomer. The callback
 * dismisses the progress and, on success, keeps the fetched customer and sets it as the current
 * user. The options menu's edit item opens the edit screen.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.Bind;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.EditProfileActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.User;

public class ViewProfileFragment extends BaseFragment {
    @SuppressWarnings("unused")
    @Bind(R.id.profile_view_full_name_textview)
    TextView mUserNameTextView;
    @Bind(R.id.profile_view_email_textview)
    TextView mUserEmailTextView;
    @Bind(R.id.profile_view_phone_textview)
    TextView mUserPhoneTextView;

    /**
     * Reloaded from the stored current customer on each onResume; null means nothing is stored yet
     * and leads to a fetch.
     */
    private Customer customer;

    /**
     * Both callbacks first check that the activity still exists and is not finishing, because the
     * response can arrive after the user has left the screen.
     */
    private ApiClient.ApiCallback<Customer> profileCallback = new ApiClient.ApiCallback<Customer>() {
        @Override
        public void onSuccess(Customer fetchedCustomer) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                dismissProgress();
                customer = fetchedCustomer;
                customer.setAsCurrentUser(getActivity());
            }
        }

        @Override
        public void onFailure(final ParcheException error) {
            // A failure only removes the progress indicator: no error is shown and customer stays
            // null, so the next onResume tries again.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dismissProgress();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_profile_view;
        // Without this call Android never calls onCreateOptionsMenu, and the edit item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_view_profile, menu);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.menu_profile);
    }

    @Override
    public void onResume() {
        super.onResume();
        customer = Customer.currentCustomer(getActivity());
        showProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the edit item is handled here; any other item goes to the base class.
        if (item.getItemId() == R.id.menu_profile_edit) {
            startActivity(new Intent(getActivity(), EditProfileActivity.class));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void showProfile() {
        // The view check covers the time before binding and after unbind. With a customer but no
        // bound views, nothing is shown and no fetch starts.
        if (mUserNameTextView != null && customer != null) {
            mUserNameTextView.setText(customer.getFullName());
            mUserEmailTextView.setText(customer.email);
            mUserPhoneTextView.setText(customer.getDisplayPhoneNumber());
        }else if( customer == null ) {
            fetchProfileDetails();
        }
    }

    private void fetchProfileDetails() {
        // No customer is stored, so the id and token come from the stored user, if there is one.
        User user = AppPreferences.getInstance(getActivity()).getCurrentUser();
        // Without a stored user there is no id or token to send, so no request is made and the
        // views stay empty.
        if (user == null) return;
        showProgress(R.string.profile_fetching_details_loading);
        AccountService.getCustomer(getActivity(), user.id, user.getAuthToken(getActivity()), profileCallback);
    }


}
