/*
 * Validates a four-field customer form (first name, last name, email, phone) as the user types and
 * moves between fields. One watcher is registered on every field as text watcher and editor-action
 * listener, and on the name and email fields as focus listener. Each event revalidates all four
 * fields, sets each field's error state and reports the combined result to the FormListener. The
 * Done key walks focus through the fields; when submitOnLast is set, pressing Done on email asks
 * the listener to submit.
 */
package com.raltefen.parchemobile.helpers;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;

public class CustomerFieldsWatcher implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

  public BaseCompoundEditText firstNameField;
  public BaseCompoundEditText lastNameField;
  public BaseCompoundEditText emailField;
  public BaseCompoundEditText phoneField;
  private FormListener listener;
  private boolean submitOnLastField;

  // Set while the phone field is reformatted so the text change does not trigger validation
  private boolean suppressValidation;

  /**
   * Always throws, because the watcher needs its fields and listener from the other constructor.
   */
  public CustomerFieldsWatcher() {
    throw new UnsupportedOperationException("Use the other constructor!");
  }

  public CustomerFieldsWatcher(BaseCompoundEditText firstName, BaseCompoundEditText lastName, BaseCompoundEditText email, BaseCompoundEditText phone, boolean submitOnLast, FormListener theListener) {
    // A null argument throws before any listener is attached to any field.
    if (firstName == null || lastName == null || email == null || phone == null || theListener == null) {
      throw new UnsupportedOperationException("All pararmeters must be non-null!");
    }

    firstNameField = firstName;
    firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    firstNameField.setSecondaryOnFocusChangeListener(this);
    firstNameField.addTextChangedListener(this);
    firstNameField.setOnEditorActionListener(this);
    firstNameField.setHint(R.string.customer_firstname_hint);

    lastNameField = lastName;
    lastNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    lastNameField.setSecondaryOnFocusChangeListener(this);
    lastNameField.addTextChangedListener(this);
    lastNameField.setOnEditorActionListener(this);
    lastNameField.setHint(R.string.customer_lastname_hint);

    emailField = email;
    emailField.setEmailInputType();
    emailField.setSecondaryOnFocusChangeListener(this);
    emailField.addTextChangedListener(this);
    emailField.setOnEditorActionListener(this);
    emailField.setHint(R.string.customer_email_hint);

    phoneField = phone;
    // The phone field gets no focus listener, so leaving it revalidates only through text changes
    // or Done.
    phoneField.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    phoneField.addTextChangedListener(this);
    phoneField.setOnEditorActionListener(this);
    phoneField.setHint(R.string.customer_phone_hint);

    listener = theListener;
    submitOnLastField = submitOnLast;
  }

  public void resetFocusState() {
    firstNameField.setHasLostFocus(true);
    lastNameField.setHasLostFocus(true);
    emailField.setHasLostFocus(true);
    phoneField.setHasLostFocus(true);
  }

  public boolean validateAll() {
    boolean validAll;

    // All four validators run before their results are combined, so every field shows its own
    // error instead of stopping at the first failure. The listener is told the result on every
    // pass, even when it has not changed.
    boolean validFirst = validateFirstName();
    boolean validLast = validateLastName();
    boolean validEmail = validateEmail();
    boolean validPhone = validatePhone();

    if (validFirst && validLast && validEmail && validPhone) {
      validAll = true;
      listener.onValidityChanged(true);
    } else {
      validAll = false;
      listener.onValidityChanged(false);
    }

    return validAll;
  }

  private boolean validateFirstName() {
    boolean valid = true;
    // The text is trimmed first, so a name of only spaces counts as empty.
    String name = firstNameField.getTrimmedText();

    if (TextUtils.isEmpty(name)) {
      valid = false;
    }

    firstNameField.setError(!valid, R.string.error_no_first_name);

    return valid;
  }

  private boolean validateLastName() {
    boolean valid = true;
    String name = lastNameField.getTrimmedText();

    if (TextUtils.isEmpty(name)) {
      valid = false;
    }

    lastNameField.setError(!valid, R.string.error_no_last_name);

    return valid;
  }

  private boolean validatePhone() {
    boolean valid = false;
    String phoneNumber = phoneField.getTrimmedText();

    if (InputValidator.isValidPhone(phoneNumber)) {
      valid = true;

      phoneNumber = PhoneFormatter.stripDashes(phoneNumber);

      // A valid number is rewritten in local format after its dashes are removed. setText fires
      // afterTextChanged, and this flag keeps that callback from running validateAll again inside
      // the current pass.
      suppressValidation = true;
      phoneField.setText(PhoneFormatter.formatLocal(phoneNumber));
      suppressValidation = false;
    }
    phoneField.setError(!valid, R.string.error_invalid_phone);
    return valid;
  }


  private boolean validateEmail() {
    boolean valid = false;
    String email = emailField.getTrimmedText();

    if (InputValidator.isValidEmail(email)) {
      valid = true;
    }
    emailField.setError(!valid, R.string.error_invalid_email);
    return valid;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    validateAll();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (!suppressValidation) {
      validateAll();
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean enterHandled = false;

    // Done moves first name to last name to email. With submitOnLast, email is the final field and
    // calls the listener's onLastFieldDone instead of moving to phone. From phone focus is
    // cleared.
    if (BaseFragment.isDoneAction(actionId, event)) {
      if (firstNameField.hasFocus()) {
        lastNameField.requestFocus();
      } else if (lastNameField.hasFocus()) {
        emailField.requestFocus();
      } else if (emailField.hasFocus() && submitOnLastField) {
        // onLastFieldDone runs before validateAll below, so the listener has not yet heard the
        // validity after this keypress.
        listener.onLastFieldDone();
      } else if (emailField.hasFocus()) {
        phoneField.requestFocus();
      } else {
        phoneField.clearFocus();
      }

      validateAll();
      enterHandled = true;
    } else if (BaseFragment.isEnterKeyDown(event)) {
      // A bare Enter key-down is consumed without moving focus.
      enterHandled = true;
    }

    return enterHandled;
  }

  /**
   * Implemented by the host screen. onValidityChanged is called after every validation pass, and
   * onLastFieldDone when Done is pressed on email with submitOnLast set.
   */
  public interface FormListener {

    void onValidityChanged(boolean isValid);

    void onLastFieldDone();
  }
}
