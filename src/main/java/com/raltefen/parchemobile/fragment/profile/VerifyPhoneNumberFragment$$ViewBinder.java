/*
 * Binds the verify-phone layout to a VerifyPhoneNumberFragment. Only the instructions text view is
 * stored on the target. The change-number and resend buttons are looked up just to attach
 * debouncing click listeners that call changePhoneNumber and resendConfirmationText, so unbind
 * nulls only the instructions field.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class VerifyPhoneNumberFragment$$ViewBinder<T extends VerifyPhoneNumberFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.verify_phone_instructions_textview, "field 'mInstructionsTextView'");
    target.mInstructionsTextView = finder.castView(view, R.id.verify_phone_instructions_textview, "field 'mInstructionsTextView'");
    view = finder.findRequiredView(source, R.id.verify_phone_change_number_button, "method 'changePhoneNumber'");
    // DebouncingOnClickListener ignores a click that comes too soon after another one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.changePhoneNumber();
      }
    });
    view = finder.findRequiredView(source, R.id.verify_phone_resend_button, "method 'resendConfirmationText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.resendConfirmationText();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mInstructionsTextView = null;
  }
}
