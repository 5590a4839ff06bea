/*
 * Connects the reset-password form's views to a ResetPasswordFragment and clears them again. bind
 * finds each view by id, stores the email field, the submit button and the error text on the
 * target, and attaches click listeners for submitting and closing. findRequiredView makes bind
 * fail at once if any of these ids is missing from the layout.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class ResetPasswordFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.loginreg.ResetPasswordFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.reset_password_edittext, "field 'mEmailCompound'");
    target.mEmailCompound = finder.castView(view, R.id.reset_password_edittext, "field 'mEmailCompound'");
    // The submit button is stored in a field and also triggers submitResetRequest, so the failure
    // description names both uses.
    view = finder.findRequiredView(source, R.id.reset_password_submit_button, "field 'mSubmitButton' and method 'submitResetRequest'");
    target.mSubmitButton = finder.castView(view, R.id.reset_password_submit_button, "field 'mSubmitButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.submitResetRequest();
      }
    });
    view = finder.findRequiredView(source, R.id.reset_password_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.reset_password_error_textview, "field 'mErrorTextView'");
    // The close button is only given a click handler; no field holds it.
    view = finder.findRequiredView(source, R.id.reset_password_close_button, "method 'closeForgotPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.closeForgotPassword();
      }
    });
  }

  /**
   * Only the three stored fields are nulled here; the click listeners stay on their views.
   */
  @Override public void unbind(T target) {
    target.mEmailCompound = null;
    target.mSubmitButton = null;
    target.mErrorTextView = null;
  }
}
