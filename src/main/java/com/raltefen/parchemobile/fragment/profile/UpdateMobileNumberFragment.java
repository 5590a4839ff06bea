/*
 * Lets the user type a new mobile number and send it to the server. Each edit checks the number
 * again and enables the continue button only for a valid one. Focus changes switch the field
 * between a plain form and a locally formatted one, with updatingText marking those programmatic
 * rewrites. Continuing, by tap or by the keyboard's done action, writes the dash-free number into
 * the current customer and calls AccountService.updateCustomer. Success stores the returned
 * customer and shows a dialog that goes back; failure shows a message in mErrorTextView.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import java.util.Arrays;

public class UpdateMobileNumberFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    // UI Elements
    @Bind(R.id.update_mobile_phone_number_compound) StandardCompoundEditText mPhoneNumberCompound;
    @Bind(R.id.update_mobile_continue_button) Button mContinueButton;
    @Bind(R.id.update_mobile_error_textview) TextView mErrorTextView;

    // Set while the phone number text is being reformatted
    private boolean updatingText = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_update_mobile;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mPhoneNumberCompound.setHint(R.string.update_mobile_phone_hint);
        mPhoneNumberCompound.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneNumberCompound.setOnEditorActionListener(this);
        // The fragment is its own text watcher, editor-action listener and secondary focus
        // listener, so typing, the done key and focus changes all land in the methods below.
        mPhoneNumberCompound.addTextChangedListener(this);
        mPhoneNumberCompound.setSecondaryOnFocusChangeListener(this);
        // Starts disabled. afterTextChanged is the only place that enables it, once the field
        // holds a valid number.
        mContinueButton.setEnabled(false);

        return rootView;
    }

    @OnClick(R.id.update_mobile_continue_button)
    public void tappedContinue() {
        updatePhoneNumber();
    }

    private void updatePhoneNumber() {
        // Set the new phone number in the API
        final Customer customer = Customer.currentCustomer(getActivity());
        if (customer != null) {
            // The progress indicator stays up until a callback from createUpdateCallback dismisses
            // it.
            showProgress(R.string.profile_saving_loading);

            // Set the new phone number
            customer.phone_number = PhoneFormatter.stripDashes(mPhoneNumberCompound.getTrimmedText());

            // Send updated customer to the server
            AccountService.updateCustomer(getActivity(), customer, createUpdateCallback());
        } else {
            // Without a stored customer there is nothing to update, so the error is logged and the
            // session ends through logout.
            ParcheApplication.logError("Customer was null!");
            logout();
        }
    }

    private ApiClient.ApiCallback<Customer> createUpdateCallback() {
        return new ApiClient.ApiCallback<Customer>() {
            @Override
            public void onSuccess(final Customer customer) {
                // Replies can arrive after the screen has closed. In that case nothing is
                // dismissed, stored or shown.
                if (!isActivityGone()) {
                    dismissProgress();
                    // Save as current user
                    customer.setAsCurrentUser(getActivity());
                    showSuccessDialog();
                }
            }

            @Override
            public void onFailure(final ParcheException error) {
                if (!isActivityGone()) {
                    dismissProgress();
                    // The status enum decides the message: CONFLICT gets the already-in-use text,
                    // and every other status gets the generic network error.
                    final HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());
                    // Runs first so that messages from an earlier attempt are not shown next to
                    // this one.
                    clearErrors(mErrorTextView);
                    // Show an error for the failed update, e.g. the number is already in use
                    switch (status) {
                        case CONFLICT:
                            errors.add(getString(R.string.error_update_profile_already_in_use));
                            break;
                        default:
                            errors.add(getString(R.string.error_generic_network));
                            break;
                    }
                    showErrors(mErrorTextView);
                }
            }
        };
    }

    /**
     * Closing the dialog and pressing its single OK button both go back, so buttonIndex is not
     * needed.
     */
    private void showSuccessDialog() {
        showAlertDialog(getString(R.string.success),
                getString(R.string.profile_updates_saved_message),
                Arrays.asList(getString(R.string.ok)),
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        getHostActivity().goBack();
                    }

                    @Override
                    public void onButtonClicked(final int buttonIndex) {
                        getHostActivity().goBack();
                    }
                });
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Runs for each text change the watcher sees. The button follows the validity of whatever
        // the field holds, formatted or not, while focus is cleared only when the change is not a
        // reformat.
        final boolean valid = InputValidator.isValidPhone(mPhoneNumberCompound.getTrimmedText());
        mContinueButton.setEnabled(valid);

        // Check number is valid and let the user know they're good
        if (valid && !updatingText) {
            // Remove focus if the phone number was just filled out
            mPhoneNumberCompound.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        final boolean handled;
        // A done action is always consumed, but it saves only when the continue button is enabled,
        // that is, when the number is valid. Other actions are consumed only when isEnterKeyDown
        // reports an enter key-down.
        if (isDoneAction(actionId, event)) {
            if (mContinueButton.isEnabled()) {
                updatePhoneNumber();
            }
            handled = true;
        } else {
            handled = isEnterKeyDown(event);
        }
        return handled;
    }

    // Focus change
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Skips focus callbacks that arrive while the field is unbound.
        if (mPhoneNumberCompound != null) {
            // Raised around the setText calls so that, if they reach afterTextChanged, a valid
            // number does not clear focus and hide the keyboard just as the user taps into the
            // field.
            updatingText = true;
            // Stripping first means both branches start from the same bare text. On focus loss it
            // is passed through formatLocal for display; on focus gain it is shown without dashes
            // for editing.
            final String unformatted = PhoneFormatter.stripDashes(mPhoneNumberCompound.getTrimmedText());
            if (!hasFocus) {
                // Format
                mPhoneNumberCompound.setText(PhoneFormatter.formatLocal(unformatted));
            } else {
                // Un-format
                mPhoneNumberCompound.setText(unformatted);
            }
            updatingText = false;
        }
    }
}
