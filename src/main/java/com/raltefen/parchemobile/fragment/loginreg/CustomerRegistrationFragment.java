/*
 * Runs the customer sign-up screen. It checks the name, email and phone fields through a
 * CustomerFieldsWatcher, checks the password and the terms and privacy checkboxes itself, and
 * enables Next only when all of them pass. Text edits, focus changes, checkbox toggles and the
 * watcher's validity callback all funnel into validateForm, and the validating flag keeps those
 * callbacks from re-entering it. A tap on Next validates again and, if no request is pending,
 * sends a Customer through AccountService. The callback either saves the customer as the current
 * user and tells the host activity, or shows a server error and scrolls down to it.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.CustomerFieldsWatcher;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.listeners.RegistrationLinkListener;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.ui.LinkSpan;
import com.raltefen.parchemobile.views.buttons.CenteredCheckbox;
import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;

/**
 * Creates and validates fields for registering a new user.
 */
public class CustomerRegistrationFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener, CustomerFieldsWatcher.FormListener {

    @Bind(R.id.first_name_edittext) BaseCompoundEditText mFirstNameCompound;
    @Bind(R.id.last_name_edittext) BaseCompoundEditText mLastNameCompound;
    @Bind(R.id.registration_email_edittext) BaseCompoundEditText mEmailCompound;
    @Bind(R.id.registration_password_edittext) BaseCompoundEditText mPasswordCompound;
    @Bind(R.id.registration_phone_edittext) BaseCompoundEditText mPhoneCompound;

    @Bind(R.id.registration_privacy_checkbox) CenteredCheckbox mPrivacyCheckbox;
    @Bind(R.id.registration_terms_checkbox) CenteredCheckbox mTermsCheckbox;
    @Bind(R.id.registration_next_button) Button mNextButton;

    @Bind(R.id.registration_privacy_textview) TextView mPrivacyTextView;
    @Bind(R.id.registration_terms_textview) TextView mTermsTextView;

    @Bind(R.id.registration_privacy_error_view) TextView mPrivacyErrorTextView;
    @Bind(R.id.registration_terms_error_view) TextView mTermsErrorTextView;
    @Bind(R.id.registration_error_textview) TextView mServerErrorTextView;
    @Bind(R.id.customer_registration_scrollview) ScrollView mScrollView;

    /**
     * Watches the four non-password text fields; it is created in onCreateView, so it is null
     * until the views exist.
     */
    private CustomerFieldsWatcher validator;

    /**
     * The host activity, cast in onAttach; onSuccess notifies it after storing the customer.
     */
    private RegistrationListener listener;
    /**
     * True only while validateForm runs its checks; afterTextChanged and onValidityChanged skip
     * calling validateForm while it is set.
     */
    private boolean validating;
    /**
     * True from submitRegistration until either callback method runs, so another tap on Next
     * cannot send a second request meanwhile.
     */
    private boolean registering;

    /**
     * Listener for hooking up callbacks to this fragment.
     */
    public interface RegistrationListener {

        /**
         * Called when registering a new user was successful.
         */
        void onRegistered();

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the platform calls it before onCreateView, so the value is
        // already in place there.
        this.layoutResId = R.layout.fragment_customer_registration;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any bound view is touched below; the method returns the rootView field, not
        // this call's result.
        super.onCreateView(inflater, container, savedInstanceState);
        // The watcher gets the four text fields but not the password, which this fragment checks
        // through validatePassword; passing this routes onLastFieldDone and onValidityChanged back
        // here.
        validator = new CustomerFieldsWatcher(mFirstNameCompound, mLastNameCompound,
                mEmailCompound, mPhoneCompound, true, this);

        // Listen to changes to the password for error checking
        mPasswordCompound.setPasswordInputType();
        // The Done key on the password reaches onEditorAction, which moves focus to the phone
        // field.
        mPasswordCompound.setOnEditorActionListener(this);
        // Focus changes reach onFocusChange, which re-checks the password whether focus arrives or
        // leaves.
        mPasswordCompound.setSecondaryOnFocusChangeListener(this);
        mPasswordCompound.addTextChangedListener(this);
        mPasswordCompound.setHint(R.string.customer_registration_password_hint);

        // Set up the links to Terms and Privacy
        RegistrationLinkListener linkListener = new RegistrationLinkListener(this);

        LinkSpan.setClickableLink(mTermsTextView, getString(R.string.customer_registration_terms_highlighted),
                linkListener, R.color.primary_brand);
        LinkSpan.setClickableLink(mPrivacyTextView, getString(R.string.customer_registration_privacy_highlighted),
                linkListener, R.color.primary_brand);

        mPrivacyCheckbox.setOnCheckedChangedListener(this);
        mTermsCheckbox.setOnCheckedChangedListener(this);

        // Next starts disabled and is re-enabled only by validateForm once every check passes.
        mNextButton.setEnabled(false);

        return rootView;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so listener always holds a RegistrationListener; the host activity
        // must implement it.
        if (!(context instanceof RegistrationListener)) {
            throw new RuntimeException("Activity must implement RegistrationListener.");
        }
        listener = (RegistrationListener) context;
    }

    // Register callback
    private ApiClient.ApiCallback<Customer> registrationCallback = new ApiClient.ApiCallback<Customer>() {

        @Override public void onSuccess(Customer customer) {
            dismissProgress();
            registering = false;
            // The customer is stored as the current user before the host is notified, so
            // onRegistered can already read it.
            customer.setAsCurrentUser(getAppContext());
            listener.onRegistered();
        }

        @Override public void onFailure(ParcheException exception) {
            dismissProgress();
            registering = false;
            // Nothing is shown once the user has left the screen and its views are unbound.
            if (mScrollView == null) return;
            // The server error view is reset, then one message is added to errors before
            // showErrors displays it.
            clearErrors(mServerErrorTextView);
            HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(exception.getStatusCode());
            // CONFLICT shows the user-exists text; BAD_REQUEST shows the prefix, a space, then the
            // exception's localized message; every other status shows the generic network error.
            switch (status) {
                case CONFLICT:
                    errors.add(getString(R.string.error_registration_user_exists));
                    break;
                case BAD_REQUEST:
                    errors.add(getString(R.string.error_registration_generic_prefix) + ' ' + exception
                            .getLocalizedMessage());
                    break;
                default:
                    errors.add(getString(R.string.error_generic_network));
                    break;
            }
            showErrors(mServerErrorTextView);
            // The scroll waits for the next layout pass, after the error text is laid out, so
            // fullScroll reaches the real bottom; the listener removes itself so later layouts do
            // not scroll again.
            mScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                    mScrollView.removeOnLayoutChangeListener(this);
                }
            });
        }

    };

    @OnClick(R.id.registration_next_button) public void registrationTapped() {
        // validateForm runs first even while a request is pending, refreshing error displays;
        // registering then blocks a duplicate submit.
        if (validateForm() && !registering) submitRegistration();
    }

    private void submitRegistration() {
        // Set before the progress dialog and the request, so taps during the request are ignored
        // until a callback clears it.
        registering = true;
        showProgress(R.string.customer_registration_registering_progress);
        Customer customer = new Customer();
        customer.first_name = mFirstNameCompound.getTrimmedText();
        customer.last_name = mLastNameCompound.getTrimmedText();
        customer.email = mEmailCompound.getTrimmedText();
        // The password is trimmed like the other fields, matching the text validatePassword
        // checked.
        customer.password = mPasswordCompound.getTrimmedText();
        customer.phone_number = mPhoneCompound.getTrimmedText();
        AccountService.registerCustomer(getAppContext(), customer, registrationCallback);
    }

    private boolean validateForm() {
        boolean result = true;
        validating = true;
        // The four results go into separate variables so every check runs and updates its own
        // error display; joining the calls with && would stop at the first failure.
        boolean validFields = validator.validateAll();
        boolean validPassword = validatePassword();
        // validateTerms and validatePrivacy each repeat validateAll and validatePassword through
        // isReadyToValidate.
        boolean validPoliciesAccepted = validateTerms();
        boolean validPrivacyAccepted = validatePrivacy();
        validating = false;

        if (validFields && validPassword && validPoliciesAccepted && validPrivacyAccepted) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
            result = false;
        }
        return result;
    }

    /**
     * Returns whether the password field has a valid input.
     */
    private boolean validatePassword() {
        boolean result = InputValidator.isValidPassword(mPasswordCompound.getTrimmedText());
        mPasswordCompound.setError(!result, R.string.error_invalid_password);
        return result;
    }

    private boolean isReadyToValidate() {
        // The && skips validatePassword when the watcher fields fail, so the password error is not
        // refreshed on that path.
        return (validator.validateAll() && validatePassword());
    }

    private boolean validateTerms() {
        boolean result = false;
        // Checkbox errors appear only once the text fields and password pass; until then this
        // returns false and leaves the error state and message untouched. With all fields valid
        // and terms unticked, the error state is set and the message shown; ticking the box hides
        // it.
        if (isReadyToValidate()) {
            result = mTermsCheckbox.isChecked();
            mTermsCheckbox.setIsErrorState(!result);
            if (!result) {
                mTermsErrorTextView.setText(R.string.error_registration_terms_not_checked);
                mTermsErrorTextView.setVisibility(View.VISIBLE);
            } else {
                mTermsErrorTextView.setVisibility(View.GONE);
            }
        }
        return result;
    }

    private boolean validatePrivacy() {
        boolean result = false;
        // Same rule as validateTerms, except the checkbox error state is updated after the
        // message.
        if (isReadyToValidate()) {
            result = mPrivacyCheckbox.isChecked();
            if (!result) {
                mPrivacyErrorTextView.setText(R.string.error_registration_privacy_not_checked);
                mPrivacyErrorTextView.setVisibility(View.VISIBLE);
            } else {
                mPrivacyErrorTextView.setVisibility(View.GONE);
            }
            mPrivacyCheckbox.setIsErrorState(!result);
        }
        return result;
    }

    // Moves on to the password field once the watched fields are done.
    @Override public void onLastFieldDone() {
        mPasswordCompound.requestFocus();
    }

    @Override public void onValidityChanged(boolean valid) {
        // A null field means the views were unbound, so late callbacks do nothing.
        if (mPasswordCompound == null) return;
        if (!validating) validateForm();
        // The keyboard is hidden whenever the watcher reports its fields valid, after the form has
        // been re-run.
        if (valid) hideKeyboard();
    }

    @Override public void onFocusChange(View v, boolean hasFocus) {
        // Skipped once the views are unbound, since validatePassword writes to the password view.
        if (mPasswordCompound != null) validatePassword();
    }

    // Notifies the inputView about return key presses. Passes it to the next view.
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result;
        // Go onto phone number if user presses enter from password edittext.
        if (isDoneAction(actionId, event)) {
            // Done is consumed with true even when the password lacks focus; only the password
            // moves focus on to phone.
            if (mPasswordCompound.hasFocus()) {
                mPhoneCompound.requestFocus();
                validatePassword();
            }
            result = true;
        } else result = isEnterKeyDown(event);
        return result;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
        // Re-runs the form on each password edit, so Next follows the password, except while
        // validateForm is running.
        if (!validating) validateForm();
    }

    @Override public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Either checkbox toggle re-runs the whole form, so ticking the last box can enable Next.
        validateForm();
    }

}
