/*
 * Binds the update-mobile layout to an UpdateMobileNumberFragment. It stores the phone compound
 * field, the continue button and the error text view on the target, and attaches a debouncing
 * click listener to the button that calls tappedContinue. unbind nulls the three fields but leaves
 * the click listener on the button.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class UpdateMobileNumberFragment$$ViewBinder<T extends UpdateMobileNumberFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.update_mobile_phone_number_compound, "field 'mPhoneNumberCompound'");
    target.mPhoneNumberCompound = finder.castView(view, R.id.update_mobile_phone_number_compound, "field 'mPhoneNumberCompound'");
    // One lookup serves both the button field and its click handler, so the description names
    // both, and a missing id reports them together.
    view = finder.findRequiredView(source, R.id.update_mobile_continue_button, "field 'mContinueButton' and method 'tappedContinue'");
    target.mContinueButton = finder.castView(view, R.id.update_mobile_continue_button, "field 'mContinueButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.tappedContinue();
      }
    });
    view = finder.findRequiredView(source, R.id.update_mobile_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.update_mobile_error_textview, "field 'mErrorTextView'");
  }

  @Override public void unbind(T target) {
    target.mPhoneNumberCompound = null;
    target.mContinueButton = null;
    target.mErrorTextView = null;
  }
}
