/*
 * Runs the password-reset form that LoginFragment stacks below its own form. The single email
 * field is validated on each edit, on focus change and on the keyboard's done action. That check
 * sets the field's error flag and enables the submit button only while the email is valid. A valid
 * submit shows progress and sends AccountService.requestPasswordReset with a new callback. On
 * success the callback shows a one-button alert, and closing that alert in any way closes this
 * form. On failure it shows a reset error, logging a 400 separately first.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.os.Bundle;
import android.text.Editable;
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
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import java.util.Arrays;

import retrofit.client.Response;

/**
 * A Fragment which lets users reset their password, usually when they forgot it.
 */
public class ResetPasswordFragment extends BaseFragment implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {

    @Bind(R.id.reset_password_edittext)
    StandardCompoundEditText mEmailCompound;
    @Bind(R.id.reset_password_submit_button)
    Button mSubmitButton;
    @Bind(R.id.reset_password_error_textview)
    TextView mErrorTextView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must be set before onCreateView, because super.onCreateView builds rootView and the
        // bound views that are used right after it.
        layoutResId = R.layout.layout_fragment_reset_password;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mEmailCompound.setHint(R.string.customer_email_hint);
        mEmailCompound.addTextChangedListener(this);
        mEmailCompound.setSecondaryOnFocusChangeListener(this);
        mEmailCompound.setOnEditorActionListener(this);
        mEmailCompound.setEmailInputType();
        // The button starts disabled and is enabled only when validateEmail later finds a valid
        // address.
        mSubmitButton.setEnabled(false);

        return rootView;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.reset_password_close_button)
    public void closeForgotPassword() {

        // Closes the form through the Activity's back handling. When the form was added by
        // LoginFragment.showForgotPassword, this pops that back-stack entry.
        getActivity().onBackPressed();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.reset_password_submit_button)
    public void submitResetRequest() {

        // Validating again here means a click never sends an address that fails the email check.
        if (validateEmail()) {
            requestPasswordReset(mEmailCompound.getTrimmedText());
        }
    }

    private boolean validateEmail() {

        boolean isValid = InputValidator.isValidEmail(mEmailCompound.getTrimmedText());
        mEmailCompound.setError(!isValid, R.string.error_invalid_email);
        // The submit button's enabled state always follows the latest result of this check.
        mSubmitButton.setEnabled(isValid);
        return isValid;
    }

    private void requestPasswordReset(final String email) {
        // Progress is shown before the request and dismissed in both callback branches, unless the
        // Activity is already gone.
        showProgress(R.string.reset_password_requesting_loading);
        AccountService.requestPasswordReset(getActivity(), email, createResetCallback());
    }

    private ApiClient.ApiCallback<Response> createResetCallback() {
        // Each request gets a fresh callback object, so no state is shared between requests.
        return new ApiClient.ApiCallback<Response>() {
            @Override
            public void onSuccess(final Response response) {
                // When the Activity is gone, the response is ignored and the progress display is
                // left as it is.
                if (!isActivityGone()) {
                    dismissProgress();
                    showAlertDialog(
                            getString(R.string.reset_password_success_alert_title),
                            getString(R.string.reset_password_success_alert_message),
                            Arrays.asList(getString(R.string.ok)),
                            createAlertListener());
                }
            }

            // Both cancelling the alert and pressing its single OK button close the form, so the
            // user returns to the login screen either way.
            private AlertDialogFragment.AlertDialogListener createAlertListener() {
                return new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        closeForgotPassword();
                    }

                    @Override
                    public void onButtonClicked(final int button) {
                        closeForgotPassword();
                    }
                };
            }

            @Override
            public void onFailure(final ParcheException exception) {
                if (!isActivityGone()) {
                    dismissProgress();
                    // A 400 is logged as a malformed request, but the user sees the same generic
                    // reset error as for any other failure.
                    if (exception.getStatusCode() == HttpStatusCodes.Status.BAD_REQUEST
                            .getCode()) {
                        ParcheApplication.logError("The request was improperly formatted!");
                    }
                    clearErrors(mErrorTextView);
                    errors.add(getString(R.string.reset_password_error));
                    showErrors(mErrorTextView);
                }
            }
        };
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        // The null check skips validation once the views are unbound, because validateEmail uses
        // both the field and the button.
        if (mEmailCompound != null) {
            validateEmail();
        }
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int actionId,
                                  final KeyEvent keyEvent) {

        boolean fired;
        // On done, focus is cleared and the keyboard hidden, then a valid address is submitted.
        // submitResetRequest checks it once more. Otherwise the event is consumed only for an
        // Enter key-down.
        if (isDoneAction(actionId, keyEvent)) {
            mEmailCompound.clearFocus();
            hideKeyboard();
            if (validateEmail()) {
                submitResetRequest();
            }
            fired = true;
        } else {
            fired = isEnterKeyDown(keyEvent);
        }
        return fired;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
                                  final int i2) {
        //Intentionally blank as the listener doesn't care when this happens in our custom view.
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                              final int i2) {
        //Intentionally blank as the listener doesn't care when this happens in our custom view.
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Validating after every edit keeps the error flag and the submit button in step with the
        // text as it is typed.
        validateEmail();
    }
}
