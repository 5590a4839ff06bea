/*
 * Waits for the current customer's phone number to be verified, showing instructions with part of
 * the text highlighted. While resumed it is registered with ParcheApplication for @Subscribe
 * events, and it polls the server every five seconds for the customer, storing each fetched record
 * as current. checkVerification runs on resume and on each ProfileUpdatedEvent, and finishes the
 * activity with RESULT_OK once phone_verified is set. The host must implement
 * VerifyPhoneNumberListener to handle a change-number request, and the resend button asks
 * AccountService to send the text again. UNAUTHORIZED replies log the user out, and for resend so
 * do NOT_FOUND replies.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.ticket.ProfileUpdatedEvent;
import com.squareup.otto.Subscribe;

import retrofit.client.Response;

import timber.log.Timber;

public class VerifyPhoneNumberFragment extends BaseFragment {

    /**
     * Implemented by the host activity; onAttach throws if the host does not implement it.
     */
    public interface VerifyPhoneNumberListener {
        void requestPhoneNumberChange();
    }

    // UI Elements
    @Bind(R.id.verify_phone_instructions_textview) TextView mInstructionsTextView;

    private VerifyPhoneNumberListener listener;
    /**
     * Refreshed from storage by showInstructions and checkVerification. Polling and resend read
     * the customer from here.
     */
    private Customer customer;
    /**
     * Non-null only while a poll loop is scheduled. startPolling uses it as that flag, and
     * stopPolling clears both it and pollRunnable.
     */
    private Handler handler;
    private Runnable pollRunnable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (VerifyPhoneNumberListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass() + " must implement VerifyPhoneNumberListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_verify_phone;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showInstructions();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start listening to updates
        ParcheApplication.register(this);
        // Checked straight away on each resume, so a verification that happened while paused
        // finishes the screen without waiting for a poll.
        checkVerification();
    }

    @Override
    public void onPause() {
        // Both happen before super.onPause, so no event or scheduled poll reaches this fragment
        // while it is paused.
        ParcheApplication.unregister(this);
        stopPolling();
        super.onPause();
    }

    private void showInstructions() {
        customer = Customer.currentCustomer(getActivity());
        if (customer != null) {
            // Need to apply special formatting to the part of the instructions that has the phone number
            final String instructions = getString(R.string.verify_phone_instructions_format, customer.getDisplayPhoneNumber());
            final String highlightedPortion = getString(R.string.verify_phone_instructions_highlighted_portion);
            // indexOf finds the first occurrence of the highlighted text, and -1 means the
            // formatted instructions do not contain it.
            final int startIndex = instructions.indexOf(highlightedPortion);

            // If the highlighted portion can't be found, just show the instructions w/o the styling
            if (startIndex != -1) {
                final SpannableString spannableInstructions = new SpannableString(instructions);
                // Example: a 12-character portion found at index 20 is coloured from 20 up to, but
                // not including, 32. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
                // uncoloured.
                spannableInstructions.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_brand)),
                        startIndex,
                        startIndex + highlightedPortion.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mInstructionsTextView.setText(spannableInstructions);
            } else {
                mInstructionsTextView.setText(instructions);
            }
        } else {
            ParcheApplication.logError("404 Customer user not found! That's a problem.");
            logout();
        }
    }

    private void checkVerification() {
        // Check if we're verified or not
        customer = Customer.currentCustomer(getActivity());
        // Reads the stored customer. A successful poll only replaces that record, and this check
        // runs again on resume or on a ProfileUpdatedEvent. Without one, showInstructions logs out.
        if (customer != null && customer.phone_verified) {
            // Verified!
            getActivity().setResult(Activity.RESULT_OK);
            // RESULT_OK is set before finish so the activity that started this screen learns that
            // the number is verified.
            getActivity().finish();
        } else {
            // Not Verified
            showInstructions();
            // startPolling does nothing if a loop is already scheduled, so repeated checks from
            // events and resumes never stack extra polls.
            startPolling();
        }
    }

    private void startPolling() {
        if (handler == null) {
            handler = new Handler();
            // The runnable polls and then schedules itself again, so polls repeat every 5000 ms
            // until stopPolling removes it. The first poll comes 5 s after startPolling, not at
            // once.
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    pollVerificationStatus();
                    handler.postDelayed(pollRunnable, 5000);
                }
            };
            handler.postDelayed(pollRunnable, 5000);
        }
    }

    private void stopPolling() {
        if (handler != null) {
            // removeCallbacks drops the pending run, and nulling both fields lets the next
            // startPolling build a new loop.
            handler.removeCallbacks(pollRunnable);
            handler = null;
            pollRunnable = null;
        }
    }

    private void pollVerificationStatus() {
        AccountService.getCustomer(getActivity(), customer.id, customer.getAuthToken(getActivity()), createPollCallback());
    }

    private ApiClient.ApiCallback<Customer> createPollCallback() {
        return new ApiClient.ApiCallback<Customer>() {
            @Override
            public void onSuccess(final Customer updatedCustomer) {
                // Replies after the activity has gone are dropped, so nothing is stored for a
                // closed screen.
                if (!isActivityGone()) {
                    // Save as current user
                    updatedCustomer.setAsCurrentUser(getActivity());
                }
            }

            @Override
            public void onFailure(final ParcheException error) {
                if (!isActivityGone()) {
                    final HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());
                    switch (status) {
                        // An UNAUTHORIZED reply ends the session. Any other failure is only logged
                        // at debug level, and the next scheduled poll tries again.
                        case UNAUTHORIZED:
                            logout();
                            break;
                        default:
                            Timber.d("Error updating profile: " + error.getMessage());
                            break;
                    }
                }
            }
        };
    }

    // ------------------------------------- Listen for profile updates. -------------------------------------

    @Subscribe
    public void profileUpdated(final ProfileUpdatedEvent event) {
        // Runs whenever a ProfileUpdatedEvent is delivered, which happens only between onResume
        // and onPause because registration happens there.
        checkVerification();
    }

    // ------------------------------------- Verification options -------------------------------------

    @OnClick(R.id.verify_phone_change_number_button)
    public void changePhoneNumber() {
        if (listener != null) {
            // The host decides how to switch to a number change; this fragment only forwards the
            // request.
            listener.requestPhoneNumberChange();
        } else {
            ParcheApplication.logError("You're probably going to want a listener here");
        }
    }

    @OnClick(R.id.verify_phone_resend_button)
    public void resendConfirmationText() {
        // Sends the text for the customer held in this fragment. Either callback dismisses the
        // progress unless the activity is gone.
        showProgress(R.string.verify_phone_resend_loading);
        AccountService.verifyPhone(getActivity(), customer, createResendCallback());
    }

    public ApiClient.ApiCallback<Response> createResendCallback() {
        return new ApiClient.ApiCallback<Response>() {
            @Override
            public void onSuccess(final Response response) {
                if (!isActivityGone()) {
                    // Success only removes the progress. Verification itself is picked up later by
                    // polling or a ProfileUpdatedEvent.
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(final ParcheException error) {
                if (!isActivityGone()) {
                    dismissProgress();

                    final HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());
                    // Failures other than UNAUTHORIZED and NOT_FOUND only dismiss the progress,
                    // and no message is shown.
                    switch (status) {
                        // If unauthenticated or they couldn't be found, bail
                        case UNAUTHORIZED:
                        case NOT_FOUND:
                            logout();
                            break;

                        default:
                            break;
                    }
                }
            }
        };
    }
}
