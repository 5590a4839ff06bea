/*
 * Runs the login screen. Both input fields are re-validated on every edit, on focus change and on
 * submit, and the login button is enabled only while both pass. A submit sends the trimmed email
 * and password through AccountService.login. The shared loginCallback then clears the in-progress
 * flag and does one of two things. It stores a Customer as the current user and notifies the host
 * Activity through LoginListener, or it shows an error chosen from the HTTP status. The host
 * Activity must implement LoginListener; onAttach enforces this. The forgot-password button stacks
 * a ResetPasswordFragment into a frame on the back stack.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.views.compoundedittexts.LoginCompoundEditText;

import timber.log.Timber;

/**
 * A Fragment for the log-in screen - where users can log in or
 * navigate to the registration screen or reset their password.
 */
public class LoginFragment extends BaseFragment implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Set in onAttach to the host Activity and never reset here, so it is null only before attach.
     */
    private LoginListener loginListener;

    @Bind(R.id.login_username_edittext)
    LoginCompoundEditText mEmailCompound;
    @Bind(R.id.login_password_edittext)
    LoginCompoundEditText mPasswordCompound;
    @Bind(R.id.login_error_textview)
    TextView mErrorTextView;
    @Bind(R.id.login_action_button)
    Button mLoginButton;
    @Bind(R.id.login_scrollview)
    ScrollView mScrollview;

    /** Prevent multiple login attempts while already attempting to login. */
    private boolean loginInProgress;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onCreateView runs, because super.onCreateView builds rootView
        // and the bound fields that are used immediately afterwards.
        layoutResId = R.layout.fragment_login;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mEmailCompound.setHint(R.string.login_username_hint);
        mEmailCompound.setEmailInputType();
        mEmailCompound.setSecondaryOnFocusChangeListener(this);
        mEmailCompound.addTextChangedListener(this);
        mEmailCompound.setOnEditorActionListener(this);
        mPasswordCompound.setHint(R.string.login_password_hint);
        mPasswordCompound.setPasswordInputType();
        mPasswordCompound.setSecondaryOnFocusChangeListener(this);
        mPasswordCompound.addTextChangedListener(this);
        mPasswordCompound.setOnEditorActionListener(this);
        // The button starts disabled and is first enabled by validateForm, which runs after a text
        // change or a focus change.
        mLoginButton.setEnabled(false);
        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Throwing here makes a host without LoginListener fail as soon as the fragment attaches,
        // not later on a button press.
        if (!(context instanceof LoginListener)) {
            throw new RuntimeException("Activity must implement LoginListener.");
        } else {
            this.loginListener = (LoginListener) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.login_action_button)
    public void attemptLocalLogin() {
        // loginInProgress is set before the request and reset only in loginCallback, so further
        // taps or editor actions are ignored until the response arrives. validateForm runs first
        // and also refreshes the button state and the error display.
        if (!loginInProgress && validateForm()) {
            loginInProgress = true;
            mLoginButton.requestFocus();
            hideKeyboard();
            showProgress(R.string.login_progress_text);
            login(mEmailCompound.getTrimmedText(), mPasswordCompound.getTrimmedText());
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.login_register_button)
    public void goToRegistration() {
        if (loginListener != null) {
            loginListener.onRegisterRequested();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.login_forgot_password_button)
    public void showForgotPassword() {

        // The reset form is added with a back-stack entry, so a back press (which
        // ResetPasswordFragment uses to close itself) removes it again.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.reset_password_frame, new ResetPasswordFragment(),
                        "fragment_reset_password")
                .addToBackStack("fragment_reset_password")
                .commit();
        // Scroll to the bottom shortly after the reset form has been added.
        mScrollview.postDelayed(new Runnable() {

            @Override
            public void run() {
                mScrollview.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);

    }

    private void login(final String email, final String password) {
        // The result comes back through loginCallback, which shares loginInProgress and the error
        // views with this fragment.
        AccountService.login(getActivity(), email, password, loginCallback);
    }

    /**
     * The callback to execute when the API responds to the login request.
     */
    private ApiClient.ApiCallback<User> loginCallback = new ApiClient.ApiCallback<User>() {
        @Override
        public void onSuccess(final User user) {
            // If the fragment has lost its Activity by the time the response arrives, the response
            // is ignored, and loginInProgress stays true.
            if (LoginFragment.this.getActivity() != null) {
                loginInProgress = false;
                dismissProgress();
                // A user that is not a Customer is refused. An error is shown and the user is not
                // stored as current.
                if (!(user instanceof Customer)) {
                    clearErrors(mErrorTextView);
                    errors.add(getString(R.string.error_login_non_permitted_user));
                    showErrors(mErrorTextView);
                } else {
                    user.setAsCurrentUser(getActivity());
                    if (loginListener != null) {
                        loginListener.onLoginSucceeded();
                    }
                }
            }
        }

        @Override
        public void onFailure(final ParcheException exception) {
            if (LoginFragment.this.getActivity() != null) {
                loginInProgress = false;
                dismissProgress();
                clearErrors(mErrorTextView);
                // For example, a 401 maps to UNAUTHORIZED and shows the wrong-password message. A
                // 404 shows the no-such-account message filled with the email now in the field. A
                // 400 is logged and then falls through to the generic network message, like any
                // other status.
                HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(
                        exception.getStatusCode());
                switch (status) {
                    case UNAUTHORIZED:

                        errors.add(getString(R.string.error_login_wrong_password));
                        break;
                    case NOT_FOUND:

                        // No account matches the entered email.
                        String trimmed = mEmailCompound.getTrimmedText();
                        errors.add(getString(R.string.error_login_no_such_account_format, trimmed));
                        break;
                    case BAD_REQUEST:

                        Timber.d("YA DONE GOOFED! 400 error!");
                        // Falls through to the generic network error.
                    default:
                        errors.add(getString(R.string.error_generic_network));
                        break;
                }
                showErrors(mErrorTextView);
            }
        }
    };

    /**
     * Both validators run before the results are combined, so each field's error flag is updated
     * even when the other field is invalid.
     */
    private boolean validateForm() {
        boolean valid;
        clearErrors(mErrorTextView);
        boolean isEmailValid = validateEmail();
        boolean isPasswordValid = validatePassword();
        showErrors(mErrorTextView);
        if (isEmailValid && isPasswordValid) {
            mLoginButton.setEnabled(true);
            valid = true;
        } else {
            mLoginButton.setEnabled(false);
            valid = false;
        }
        return valid;
    }

    private boolean validateEmail() {
        // The email is trimmed before checking. The field's error flag is set when the check fails
        // and cleared when it passes.
        boolean isValid = InputValidator.isValidEmail(mEmailCompound.getTrimmedText());
        mEmailCompound.setError(!isValid, R.string.error_invalid_email);
        return isValid;
    }

    private boolean validatePassword() {
        // The password only has to be non-empty after trimming, so a password made only of spaces
        // counts as missing.
        boolean hasPassword = !TextUtils.isEmpty(mPasswordCompound.getTrimmedText());
        mPasswordCompound.setError(!hasPassword, R.string.error_no_password);
        return hasPassword;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
                                  final int i2) {
        //Don't care.
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                              final int i2) {
        //Don't care since the validation isn't handled meaningfully until the text change
        //process has completed.
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Runs on every edit in either field, so the login button tracks the current input as the
        // user types.
        validateForm();
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int actionId,
                                  final KeyEvent keyEvent) {
        boolean fired;
        // Done in the email field moves focus to the password field. Done in the password field
        // submits, and attemptLocalLogin still applies its own guards. Either way the action is
        // consumed; otherwise it is consumed only for an Enter key-down.
        if (isDoneAction(actionId, keyEvent)) {
            if (mEmailCompound.hasFocus()) {
                mPasswordCompound.requestFocus();
            } else if (mPasswordCompound.hasFocus()) {
                hideKeyboard();
                attemptLocalLogin();
            }
            fired = true;
        } else {
            fired = isEnterKeyDown(keyEvent);
        }
        return fired;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // The null check skips validation once the views are no longer bound, because validateForm
        // uses every one of them.
        if (mErrorTextView != null) {
            validateForm();
        }
    }

    /**
     * The host Activity must implement this; onAttach rejects any other context.
     */
    public interface LoginListener {

        /** Notifies the containing Activity that the login request succeeded. */
        void onLoginSucceeded();

        /** Notifies the containing Activity that the user wants to register a new account. */
        void onRegisterRequested();
    }
}
