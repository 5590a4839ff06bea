/*
 * Shows one saved card where only the nickname can change, sends the new nickname to the server,
 * and hands the card the server returns to the host activity. The card arrives as a Parcelable
 * argument under CARD_TO_EDIT and is read again when saving, so the arguments must be set before
 * the view is created. The host must implement CardEditedListener or attaching fails. That
 * listener is called only on success, while failures are shown in the error text view.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.PaymentService;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.compoundedittexts.CreditCardCompoundEditText;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class EditCreditCardFragment extends BaseFragment {
    /**
     * Argument key for the card to edit, prefixed with the class name to keep it apart from other
     * keys in the same Bundle.
     */
    public static final String CARD_TO_EDIT = EditCreditCardFragment.class.getName() + ".card_to_edit";

    @Bind(R.id.fragment_add_card_add_button)
    Button mAddCardButton;
    @Bind(R.id.fragment_add_card_cvv_edittext)
    StandardCompoundEditText mCVVCompound;
    @Bind(R.id.fragment_add_card_expiration_edittext)
    StandardCompoundEditText mExpirationCompound;
    @Bind(R.id.fragment_add_card_number_edittext)
    CreditCardCompoundEditText mCardNumberCompound;
    @Bind(R.id.fragment_add_card_error_textview)
    TextView mErrorTextView;
    @Bind(R.id.nickname)
    TextView mNickname;

    private CardEditedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutResId = R.layout.fragment_edit_card;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike CreditCardListFragment, a host without this listener is an error, and the cast
        // failure is rethrown naming the host's class.
        try {
            mListener = (CardEditedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass() + " must implement CardEditedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final CreditCard cardToEdit = getArguments().getParcelable(CARD_TO_EDIT);

        // Only the nickname can be edited; show the rest of the card read-only.
        mCardNumberCompound.setEnabled(false);
        mCardNumberCompound.setText(cardToEdit.getObfuscatedString());

        // Keeps only the last two characters of the year, so month 4 with a four-digit year
        // displays as 4/ followed by the year's final two digits.
        String yearDisplayString = cardToEdit.expiration_year.substring(cardToEdit.expiration_year.length() - 2);
        mExpirationCompound.setText(cardToEdit.expiration_month + "/" + yearDisplayString);
        mExpirationCompound.setEnabled(false);
        mCVVCompound.setText("***");
        mCVVCompound.setEnabled(false);

        mNickname.setText(cardToEdit.name);
        // Puts focus on the one editable field.
        mNickname.requestFocus();

        return rootView;
    }

    @OnClick(R.id.fragment_add_card_add_button)
    public void doneTapped() {
        showProgress(R.string.edit_credit_card_loading);

        // A blank nickname field is sent as null. The card is read again from the arguments and
        // the customer looked up afresh on each tap.
        CharSequence nickname = mNickname.getText();
        PaymentService.renameCard(getActivity(), Customer.currentCustomer(getActivity()), (CreditCard) getArguments().getParcelable(EditCreditCardFragment.CARD_TO_EDIT), TextUtils.isEmpty(nickname) ? null : nickname.toString(), mSaveCallback);
    }

    /**
     * Held in a field, so every save shares this one callback. Both branches dismiss the progress
     * shown by doneTapped unless the activity is gone.
     */
    private ApiClient.ApiCallback<CreditCard> mSaveCallback = new ApiClient.ApiCallback<CreditCard>() {
        @Override
        public void onSuccess(CreditCard response) {
            if (!isActivityGone()) {
                dismissProgress();
                mListener.onCardEditFinished(response);
            }
        }

        @Override
        public void onFailure(ParcheException error) {
            if (!isActivityGone()) {
                dismissProgress();

                // Reuse the strings from the add flow.
                clearErrors(mErrorTextView);
                HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());

                // Some statuses share a message, BAD_GATEWAY with GATEWAY_TIMEOUT and UNAUTHORIZED
                // with NOT_FOUND; any unlisted status gets the generic network message.
                switch (status) {
                    case BAD_REQUEST:
                        errors.add(getString(R.string.error_add_card_server_invalid_card));
                        break;
                    case CONFLICT:
                        errors.add(getString(R.string.error_add_card_duplicate));
                        break;
                    case BAD_GATEWAY:
                    case GATEWAY_TIMEOUT:
                        // These are Braintree errors.
                        errors.add(getString(R.string.error_add_card_braintree));
                        break;
                    case UNAUTHORIZED:
                    case NOT_FOUND:
                        errors.add(getString(R.string.error_add_card_generic));
                        break;
                    default:
                        errors.add(getString(R.string.error_generic_network));
                        break;
                }

                showErrors(mErrorTextView);
            }
        }
    };

    /**
     * Receives the card from the server's reply, not the card passed in as an argument.
     */
    public interface CardEditedListener {
        void onCardEditFinished(CreditCard editedCard);
    }
}
