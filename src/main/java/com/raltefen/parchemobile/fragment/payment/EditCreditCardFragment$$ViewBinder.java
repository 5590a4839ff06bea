/*
 * Connects EditCreditCardFragment to its layout. bind looks up the save button, the CVV,
 * expiration and card-number compound fields, the error text and the nickname field by id, casts
 * each to its field's type and stores it. The finder fails if any required id is missing. The save
 * button also gets a debounced click listener that calls doneTapped. unbind nulls all six fields,
 * while the listener stays on the button itself.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.compoundedittexts.CreditCardCompoundEditText;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class EditCreditCardFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.payment.EditCreditCardFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_add_card_add_button, "field 'mAddCardButton' and method 'doneTapped'");
    target.mAddCardButton = finder.castView(view, R.id.fragment_add_card_add_button, "field 'mAddCardButton'");
    // Reuses the view just stored as mAddCardButton, because this one id carries both the field
    // binding and the doneTapped method binding.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doneTapped(
        );
      }
    });
    view = finder.findRequiredView(source, R.id.fragment_add_card_cvv_edittext, "field 'mCVVCompound'");
    target.mCVVCompound = finder.castView(view, R.id.fragment_add_card_cvv_edittext, "field 'mCVVCompound'");
    view = finder.findRequiredView(source, R.id.fragment_add_card_expiration_edittext, "field 'mExpirationCompound'");
    target.mExpirationCompound = finder.castView(view, R.id.fragment_add_card_expiration_edittext, "field 'mExpirationCompound'");
    view = finder.findRequiredView(source, R.id.fragment_add_card_number_edittext, "field 'mCardNumberCompound'");
    target.mCardNumberCompound = finder.castView(view, R.id.fragment_add_card_number_edittext, "field 'mCardNumberCompound'");
    view = finder.findRequiredView(source, R.id.fragment_add_card_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.fragment_add_card_error_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'mNickname'");
    target.mNickname = finder.castView(view, R.id.nickname, "field 'mNickname'");
  }

  @Override
  public void unbind(T target) {
    target.mAddCardButton = null;
    target.mCVVCompound = null;
    target.mExpirationCompound = null;
    target.mCardNumberCompound = null;
    target.mErrorTextView = null;
    target.mNickname = null;
  }
}
