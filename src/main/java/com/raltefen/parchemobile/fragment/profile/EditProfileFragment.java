/*
 * Edits the signed-in customer's first name, last name, email and phone, and enables the Save menu
 * item only while some field differs from the held customer and a CustomerFieldsWatcher reports
 * every field valid. Validity changes arrive through onValidityChanged, which invalidates the
 * options menu so that onPrepareOptionsMenu works out the Save state again. The ignoreChanges flag
 * cuts off those callbacks while the fragment itself runs validateAll. Saving writes the trimmed
 * field values into the held Customer and attaches the credential stored under the email the
 * customer had when loaded. It then hands the customer and the error view to the host activity,
 * which must implement CustomerEditListener.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.AccountCredentials;
import com.raltefen.parchemobile.helpers.CustomerFieldsWatcher;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class EditProfileFragment extends BaseFragment implements CustomerFieldsWatcher.FormListener {

    // Listener callback
    private CustomerEditListener listener;

    // UI elements
    @Bind(R.id.first_name_edittext) StandardCompoundEditText mFirstNameEditText;
    @Bind(R.id.last_name_edittext) StandardCompoundEditText mLastNameEditText;
    @Bind(R.id.edit_profile_email_edittext) StandardCompoundEditText mEmailEditText;
    @Bind(R.id.edit_profile_phone_edittext) StandardCompoundEditText mPhoneNumberEditText;
    @Bind(R.id.edit_profile_error_textview) TextView mErrorTextView;

    private Customer customer;
    /**
     * Email as it was when setCustomer ran. saveProfile looks up the auth token under this value,
     * so the credential is still found after the user edits the email field.
     */
    private String originalEmail;
    private CustomerFieldsWatcher validator;

    /**
     * True while this fragment runs validateAll itself. It keeps onValidityChanged from calling
     * invalidateOptionsMenu, which would run onPrepareOptionsMenu and validateAll again and again.
     */
    private boolean ignoreChanges;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CustomerEditListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the host's class in the message, so attaching to a host without the
            // interface fails at attach time.
            throw new ClassCastException(context.getClass() + " must implement CustomerEditListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_profile_edit;
        // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The watcher gets the four edit texts as bound at this point and reports back through
        // this fragment as its FormListener.
        validator = new CustomerFieldsWatcher(mFirstNameEditText,
                mLastNameEditText,
                mEmailEditText,
                mPhoneNumberEditText,
                false,
                this);
        // Must come after the validator is built, because setCustomer reaches populateFields,
        // which calls validator.resetFocusState.
        setCustomer(Customer.currentCustomer(getActivity()));
        return rootView;
    }

    @Override
    public void onLastFieldDone() {
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_profile, menu);
        // The edit item from the shared menu resource is hidden here, and Save is left for
        // onPrepareOptionsMenu to enable or disable.
        final MenuItem menuItem = menu.findItem(R.id.menu_profile_edit);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    private void setMenuItemEnabled(final MenuItem menuItem, final boolean enabled) {
        menuItem.setEnabled(enabled);
        // Dim the icon while the item is disabled
        if (enabled) {
            menuItem.getIcon().setAlpha(255);
        } else {
            // Alpha 255 is fully opaque and 128 is about half, so a disabled Save icon is drawn at
            // roughly 50% opacity.
            menuItem.getIcon().setAlpha(128);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Update the menu items based on the current state of the fragment. Ignore validity
        // changes while the menu is being updated
        ignoreChanges = true;
        final MenuItem save = menu.findItem(R.id.menu_profile_save);
        // Save needs both conditions. Because of &&, validateAll only runs when hasUnsavedChanges
        // is true.
        setMenuItemEnabled(save, hasUnsavedChanges() && validator.validateAll());
        ignoreChanges = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_profile_save) {
            saveProfile();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Only reached through the Save menu item. When validation fails or no listener is attached,
     * nothing is written into the customer. In every case ignoreChanges is cleared at the end.
     */
    private void saveProfile() {
        // Stop responding to validity changes while saving
        ignoreChanges = true;

        // Only save if all fields are valid
        if (validator.validateAll()) {
            // Save
            if (listener != null) {
                // Update the customer object
                customer.first_name = mFirstNameEditText.getTrimmedText();
                customer.last_name = mLastNameEditText.getTrimmedText();
                customer.email = mEmailEditText.getTrimmedText();
                // Dashes are stripped so the stored phone has none, even though the field may hold
                // the dashed display form.
                customer.phone_number = PhoneFormatter.stripDashes(mPhoneNumberEditText.getTrimmedText());
                // Append auth token for original email address
                customer.auth_token = AccountCredentials.getInstance(getActivity()).getPassword(originalEmail);

                // Save to server
                listener.onCustomerUpdate(customer, mErrorTextView);
            }
        }

        // Start responding to changes again
        ignoreChanges = false;
    }

    /**
     * Replaces the held customer and remembers its email for the auth-token lookup. The fields are
     * filled only once the views are bound, so a call before onCreateView just stores the data.
     */
    public void setCustomer(final Customer customer) {
        this.customer = customer;
        originalEmail = customer.email;
        populateFields();
    }

    private void populateFields() {
        // Check if the views have been bound yet
        if (mFirstNameEditText != null) {
            mFirstNameEditText.setText(customer.first_name);
            mLastNameEditText.setText(customer.last_name);
            mEmailEditText.setText(customer.email);
            mPhoneNumberEditText.setText(customer.getDisplayPhoneNumber());

            // Resets the watcher's focus state after the programmatic setText calls above.
            validator.resetFocusState();
        }
    }

    /**
     * Checks all fields and returns true if any of them are different from
     * the stored values in the current customer
     * @return True if any field from the customer is different in this view
     */
    private boolean hasUnsavedChanges() {
        boolean hasChanges = false;
        // Example: a stored first_name of null never equals the trimmed text, so it counts as a
        // change. Phone is compared in display form because populateFields filled that field with
        // getDisplayPhoneNumber. With no bound views or no customer, the result is false.
        if (mFirstNameEditText != null && customer != null) {
            hasChanges =
                    !mFirstNameEditText.getTrimmedText().equals(customer.first_name) ||
                            !mLastNameEditText.getTrimmedText().equals(customer.last_name) ||
                            !mEmailEditText.getTrimmedText().equals(customer.email) ||
                            !mPhoneNumberEditText.getTrimmedText().equals(customer.getDisplayPhoneNumber());
        }
        return hasChanges;
    }

    @Override
    public void onValidityChanged(boolean valid) {
        if (!ignoreChanges) {
            // Rebuilding the menu calls onPrepareOptionsMenu, which decides again whether Save is
            // enabled.
            getActivity().invalidateOptionsMenu();
        }
    }

    // Let the listener know we wanted to save the customer to the server
    public interface CustomerEditListener {
        /**
         * errorHolder is this fragment's error TextView, passed so the host can show a failed
         * update's message inside the form.
         */
        void onCustomerUpdate(Customer customer, TextView errorHolder);
    }
}
