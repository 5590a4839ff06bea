/*
 * Collects a card number, expiration, CVV and optional nickname, checks them as the user edits,
 * and sends them to PaymentService for tokenizing and saving. All three compound fields report
 * text, focus and editor events to this one object. afterTextChanged moves focus forward once a
 * field looks complete and re-checks the form. Focus changes add or remove display formatting
 * under the suppressTextWatcher flag, so those rewrites do not re-enter the watcher. A scan
 * activity can fill the number through onActivityResult. The submitting flag blocks a second
 * request until addCardCallback reports back; on success the host listener is told after the user
 * dismisses a dialog.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.helpers.formatters.CardMasker;
import com.raltefen.parchemobile.helpers.formatters.ExpirationFormatter;
import com.raltefen.parchemobile.models.api.CardExpiration;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.buttons.BrandedButtonWithIconLeft;
import com.raltefen.parchemobile.views.compoundedittexts.CreditCardCompoundEditText;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

import timber.log.Timber;

import io.card.payment.CardIOActivity;

import java.util.Arrays;
import java.util.List;

public class AddCreditCardFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

  /**
   * Request code that onActivityResult matches to recognise results from the scan activity.
   */
  private static final int REQUEST_SCAN_CARD = 555;

  @Bind(R.id.fragment_add_card_number_edittext)
  CreditCardCompoundEditText mCardNumberCompound;
  @Bind(R.id.fragment_add_card_expiration_edittext)
  StandardCompoundEditText mExpirationCompound;
  @Bind(R.id.fragment_add_card_cvv_edittext)
  StandardCompoundEditText mCVVCompound;
  @Bind(R.id.fragment_add_card_error_textview)
  TextView mErrorTextView;
  @Bind(R.id.fragment_add_card_scan_layout)
  View mScanView;
  @Bind(R.id.fragment_add_card_scan_button)
  BrandedButtonWithIconLeft mScanButton;
  @Bind(R.id.fragment_add_card_add_button)
  Button mAddCardButton;
  @Bind(R.id.nickname)
  TextView mNickname;

  /**
   * Taken from the host in onAttach; it stays null when the host does not implement the interface,
   * and notifyCardAdded then does nothing.
   */
  private CardAddedListener listener;
  /**
   * True only while this class rewrites field text itself, so afterTextChanged ignores those edits
   * instead of moving focus or re-checking mid-rewrite.
   */
  private boolean suppressTextWatcher;
  /**
   * Set by submitCard and cleared in both callback branches, so only one add request is in flight
   * at a time.
   */
  private boolean submitting;

  public interface CardAddedListener {
    void onCardAdded(CreditCard addedCard);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that is not a CardAddedListener is allowed; the cast failure is swallowed and
    // listener stays null.
    try {
      listener = (CardAddedListener) context;
    } catch (ClassCastException e) {
      // do nothing
    }
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    layoutResId = R.layout.fragment_add_card;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    // The bound fields are used right after this call and rootView is returned, so the superclass
    // call must have filled both.
    super.onCreateView(inflater, container, savedInstance);

    mCardNumberCompound.setHint(R.string.add_credit_card_number_hint);
    mCardNumberCompound.setInputType(InputType.TYPE_CLASS_NUMBER);
    // onFocusChange compares the reported view with getEditText(), so this listener must deliver
    // the inner edit text's focus events.
    mCardNumberCompound.setSecondaryOnFocusChangeListener(this);
    mCardNumberCompound.setOnEditorActionListener(this);
    mCardNumberCompound.addTextChangedListener(this);

    mExpirationCompound.setHint(R.string.add_credit_card_expiration_hint);
    mExpirationCompound.setInputType(InputType.TYPE_CLASS_NUMBER);
    mExpirationCompound.setSecondaryOnFocusChangeListener(this);
    mExpirationCompound.setOnEditorActionListener(this);
    mExpirationCompound.addTextChangedListener(this);

    mCVVCompound.setHint(R.string.add_credit_card_cvv_hint);
    mCVVCompound.setInputType(InputType.TYPE_CLASS_NUMBER);
    mCVVCompound.setSecondaryOnFocusChangeListener(this);
    mCVVCompound.setOnEditorActionListener(this);
    mCVVCompound.addTextChangedListener(this);

    // The nickname is optional and never validated, so it takes part only in Done-key navigation.
    mNickname.setOnEditorActionListener(this);

    // Stays disabled until validateForm finds the number, expiration and CVV all valid.
    mAddCardButton.setEnabled(false);

    mScanButton.setText(R.string.add_credit_card_scan_card);
    mScanButton.setIcon(R.drawable.icon_camera);

    return rootView;
  }

  private void hideScanView() {
    if (mScanView.getVisibility() != View.GONE) {
      mScanView.setVisibility(View.GONE);
    }
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.fragment_add_card_add_button)
  public void addCardTapped() {
    submitCard();
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.fragment_add_card_scan_button)
  public void scanCard() {
    showToast("Scan credit card");

    Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
    // The scanner runs with manual entry suppressed and without asking for expiry or CVV, so only
    // the number is read from its result.
    scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
    scanIntent.putExtra("io.card.payment.guideColor", getResources().getColor(R.color.primary_brand));
    scanIntent.putExtra("io.card.payment.suppressManual", true);
    scanIntent.putExtra("io.card.payment.requireExpiry", false);
    scanIntent.putExtra("io.card.payment.requireCVV", false);

    // When nested, the parent fragment starts the scan, so the result is delivered to the parent
    // rather than straight to this fragment.
    if (getParentFragment() != null) {
      getParentFragment().startActivityForResult(scanIntent, REQUEST_SCAN_CARD);
    } else {
      startActivityForResult(scanIntent, REQUEST_SCAN_CARD);
    }
  }

  /**
   * All three validators run before the check rather than inside a short-circuit, so every field's
   * error marker is refreshed even when an earlier field fails.
   */
  private boolean validateForm() {
    boolean valid = true;

    boolean cardValid = validateCardNumber();
    boolean expirationValid = validateExpiration();
    boolean cvvValid = validateCvv();

    if (cardValid && expirationValid && cvvValid) {
      mAddCardButton.setEnabled(true);
    } else {
      mAddCardButton.setEnabled(false);
      valid = false;
    }

    return valid;
  }


  private boolean validateCardNumber() {
    // Spaces are stripped first, so a formatted "1234 5678" is checked as "12345678".
    String card = mCardNumberCompound.getTrimmedTextWithNoSpaces();
    boolean valid = InputValidator.isValidCardNumber(card);

    mCardNumberCompound.setError(!valid, R.string.error_add_card_invalid_card_number);

    return valid;
  }

  private boolean validateExpiration() {
    String expiration = mExpirationCompound.getTrimmedText();
    boolean valid = InputValidator.isValidExpiration(expiration);

    mExpirationCompound.setError(!valid, R.string.error_add_card_invalid_expiration);

    return valid;
  }

  private boolean validateCvv() {
    String cvv = mCVVCompound.getTrimmedText();
    String card = mCardNumberCompound.getTrimmedTextWithNoSpaces();
    // CVV rules depend on the card type taken from the current number, so editing the number can
    // change whether the same CVV passes.
    CreditCard.CardType type = InputValidator.getCardType(card);
    boolean valid = InputValidator.isValidCvv(cvv, type);

    // Stays 0 only when the CVV is valid, and setError then gets false, so no message is shown.
    int resId = 0;
    if (!valid) {
      if (type == CreditCard.CardType.AMEX) {
        resId = R.string.error_add_card_invalid_cvv_amex;
      } else {
        resId = R.string.error_add_card_invalid_cvv_normal;
      }
    }
    mCVVCompound.setError(!valid, resId);

    return valid;
  }

  /**
   * Applies display formatting and refreshes the card type when the field loses focus; the flag
   * keeps these edits away from afterTextChanged.
   */
  private void reformatCardNumberOnBlur() {
    suppressTextWatcher = true;

    mCardNumberCompound.formatCardNumber();
    mCardNumberCompound.updateCardType();

    suppressTextWatcher = false;
  }

  /**
   * Removes the formatting while the user edits, again hidden from the watcher.
   */
  private void reformatCardNumberOnFocus() {
    suppressTextWatcher = true;

    mCardNumberCompound.unformatCardNumber();

    suppressTextWatcher = false;
  }

  /**
   * Replaces the expiration text with the formatter's output on blur; the matching focus handler
   * undoes this with stripSlash.
   */
  private void reformatExpirationOnBlur() {
    suppressTextWatcher = true;

    String expiration = mExpirationCompound.getTrimmedText();
    expiration = ExpirationFormatter.formatExpiration(expiration);
    mExpirationCompound.setText(expiration);

    suppressTextWatcher = false;
  }

  private void reformatExpirationOnFocus() {
    suppressTextWatcher = true;

    String expiration = mExpirationCompound.getTrimmedText();
    expiration = ExpirationFormatter.stripSlash(expiration);
    mExpirationCompound.setText(expiration);

    suppressTextWatcher = false;
  }

  private void submitCard() {
    // Proceeds only when the form is valid and no request is pending; the click debounce alone
    // would not stop a second tap after a short pause.
    if (validateForm() && !submitting) {
      submitting = true;
      showProgress(R.string.add_credit_card_adding_loading);

      // Parsed only after validateForm has passed, and its month and year are passed to the
      // service as separate arguments.
      CardExpiration expiration = ExpirationFormatter.parseExpiration(mExpirationCompound.getTrimmedText());

      Customer currentUser = Customer.currentCustomer(getActivity());
      String nickname = getNickname();
      PaymentService.tokenizeAndAddCard(getActivity(), currentUser, mCardNumberCompound.getTrimmedTextWithNoSpaces(), expiration.month, expiration.year, mCVVCompound.getTrimmedText(), nickname, true, addCardCallback);
    }
  }

  /**
   * Returns null instead of an empty string, so a blank nickname is sent as null.
   */
  private String getNickname() {
    String nickname = null;
    CharSequence nicknameText = mNickname.getText();
    if (nicknameText != null && nicknameText.length() > 0) {
      nickname = nicknameText.toString();
    }
    return nickname;
  }

  private void notifyCardAdded(CreditCard card) {
    if (listener != null) {
      listener.onCardAdded(card);
    }
  }

  /**
   * Done moves focus from number to expiration to CVV to nickname. From the nickname, focus moves
   * to the add button and the keyboard hides only if the form is valid. Other actions count as
   * handled only for an Enter key-down.
   */
  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    boolean handled = true;

    boolean lastEditTextFocused = false;

    if (isDoneAction(actionId, event)) {
      if (mCardNumberCompound.hasFocus()) {
        mExpirationCompound.requestFocus();
      } else if (mExpirationCompound.hasFocus()) {
        mCVVCompound.requestFocus();
      } else if (mCVVCompound.hasFocus()) {
        mNickname.requestFocus();
      } else if (mNickname.hasFocus()) {
        lastEditTextFocused = true;
        if (validateForm()) {
          mAddCardButton.requestFocus();
          hideKeyboard();
        }
      }

      // The nickname branch has already called validateForm, so it is not run twice.
      if (!lastEditTextFocused) {
        validateForm();
      }
    } else {
      handled = isEnterKeyDown(event);
    }

    return handled;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // skip when the views are no longer bound
    if (mCardNumberCompound != null) {
      // Reformatting happens before validation; validation runs after leaving any field, CVV
      // included.
      if (!hasFocus) { // lost focus, apply validation

        if (view == mCardNumberCompound.getEditText()) {
          reformatCardNumberOnBlur();
        } else if (view == mExpirationCompound.getEditText()) {
          reformatExpirationOnBlur();
        }

        validateForm();
      } else { // gained focus, reformat if needed

        if (view == mCardNumberCompound.getEditText()) {
          reformatCardNumberOnFocus();
        } else if (view == mExpirationCompound.getEditText()) {
          reformatExpirationOnFocus();
        }
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    // noop
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    // noop
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // Skips edits made by the reformat helpers.
    if (suppressTextWatcher) {
      return;
    }

    // These are separate ifs, not else-ifs: when the number block moves focus to the expiration,
    // the expiration block runs in the same call, so an expiration already holding 4 characters
    // sends focus straight on to the CVV.
    if (mCardNumberCompound.hasFocus()) {
      String cardNumber = mCardNumberCompound.getTrimmedText();
      if (!TextUtils.isEmpty(cardNumber)) {
        hideScanView();
      }

      mCardNumberCompound.updateCardType();
      String card = mCardNumberCompound.getTrimmedTextWithNoSpaces();
      // Advances when the number passes validation or reaches 16 digits; a 16-digit number that
      // fails still advances, and validateForm below marks the error.
      if (InputValidator.isValidCardNumber(card) || card.length() == 16) { // we've got a full card number
        mExpirationCompound.requestFocus();
      }
    }
    if (mExpirationCompound.hasFocus()) {
      // if we've got a full expiration entered, switch to CVV
      String expiration = mExpirationCompound.getTrimmedText();
      // Expiration text has its slash stripped while focused, so 4 characters counts as a complete
      // entry.
      if (InputValidator.isValidExpiration(expiration) || expiration.length() == 4) {
        mCVVCompound.requestFocus();
      }
    }
    if (mCVVCompound.hasFocus()) {
      // if we've got a full CVV entered, switch to nickname
      String cvv = mCVVCompound.getTrimmedText();
      // Moves on when the CVV is valid for the current card type or has 4 or more characters.
      if (InputValidator.isValidCvv(cvv, mCardNumberCompound.getCardType()) || cvv.length() >= 4) {
        mNickname.requestFocus();
      }
    }

    // Runs on every edit the watcher handles, so the add button tracks the fields as the user
    // types.
    validateForm();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == AddCreditCardFragment.REQUEST_SCAN_CARD) {
      // A missing intent or missing scan extra is treated as a cancel and only logged; resultCode
      // is not checked.
      if (data != null && data.hasExtra("io.card.payment.scanResult")) {
        io.card.payment.CreditCard creditCard = data.getParcelableExtra("io.card.payment.scanResult");
        onCardScanned(creditCard.cardNumber);
      } else {
        Timber.d("Scan was canceled");
      }
    }
  }

  public void onCardScanned(String cardNumber) {
    hideScanView();

    // The card type is set from the scanned number before the masked text goes in. This setText is
    // not wrapped in suppressTextWatcher, so the watcher runs and acts on whichever field has
    // focus.
    mCardNumberCompound.setHasLostFocus(true);

    CreditCard.CardType cardType = InputValidator.getCardType(cardNumber);
    mCardNumberCompound.setCardType(cardType);
    mCardNumberCompound.setText(CardMasker.formatCardNumber(cardNumber));

    mExpirationCompound.requestEditTextFocus();
  }

  /**
   * Both branches return early when isActivityGone() reports true, skipping all UI work. They also
   * clear submitting and dismiss the progress shown by submitCard.
   */
  private ApiClient.ApiCallback<CreditCard> addCardCallback = new ApiClient.ApiCallback<CreditCard>() {
    @Override
    public void onSuccess(final CreditCard response) {
      if (!isActivityGone()) {
        submitting = false;
        dismissProgress();

        String okString = getString(R.string.ok);
        List<String> buttons = Arrays.asList(okString);

        // The listener hears about the card only after the dialog is closed, by its button or by
        // cancelling.
        showAlertDialog(getString(R.string.success), getString(R.string.add_credit_card_success_message), buttons, new AlertDialogFragment.AlertDialogListener() {
          @Override
          public void onButtonClicked(int which) {
            notifyCardAdded(response);
          }

          @Override
          public void onCancelled() {
            notifyCardAdded(response);
          }
        });
      }
    }

    @Override
    public void onFailure(ParcheException exception) {
      if (!isActivityGone()) {
        submitting = false;
        dismissProgress();

        // Earlier errors are cleared and one message is chosen by status. 400 gives an
        // invalid-card message, 404 or 401 a generic one, 502 or 504 a payment-gateway message,
        // 409 a duplicate message, and anything else a network message.
        clearErrors(mErrorTextView);
        switch (HttpStatusCodes.Status.fromCode(exception.getStatusCode())) {
          case BAD_REQUEST:
            errors.add(getString(R.string.error_add_card_server_invalid_card));
            break;

          case NOT_FOUND:
          case UNAUTHORIZED:
            errors.add(getString(R.string.error_add_card_generic));
            break;

          case BAD_GATEWAY:
          case GATEWAY_TIMEOUT:
            errors.add(getString(R.string.error_add_card_braintree));
            break;

          case CONFLICT:
            errors.add(getString(R.string.error_add_card_duplicate));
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
