/*
 * Binds CreditCardViewHolder's five views from a credit card row. Four are cast to their field
 * types and the expired label is stored as a plain View. Every lookup is required, so bind fails
 * on a row missing any of these ids.
 */
package com.raltefen.parchemobile.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class CreditCardAdapter$CreditCardViewHolder$$ViewBinder<T extends CreditCardAdapter.CreditCardViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_credit_card_textview, "field 'mCardNumberTextView'");
    target.mCardNumberTextView = finder.castView(view, R.id.row_credit_card_textview, "field 'mCardNumberTextView'");
    view = finder.findRequiredView(source, R.id.row_credit_card_nickname, "field 'mNickname'");
    target.mNickname = finder.castView(view, R.id.row_credit_card_nickname, "field 'mNickname'");
    view = finder.findRequiredView(source, R.id.row_credit_card_card_icon, "field 'mCardIconImageView'");
    target.mCardIconImageView = finder.castView(view, R.id.row_credit_card_card_icon, "field 'mCardIconImageView'");
    view = finder.findRequiredView(source, R.id.row_credit_card_selected_icon, "field 'mSelectedIconImageView'");
    target.mSelectedIconImageView = finder.castView(view, R.id.row_credit_card_selected_icon, "field 'mSelectedIconImageView'");
    view = finder.findRequiredView(source, R.id.row_credit_card_expired, "field 'mExpiredLabel'");
    // mExpiredLabel is declared as View, so the found view is stored without a cast.
    target.mExpiredLabel = view;
  }

  /**
   * Clears all five references so the holder no longer keeps the row's views.
   */
  @Override public void unbind(T target) {
    target.mCardNumberTextView = null;
    target.mNickname = null;
    target.mCardIconImageView = null;
    target.mSelectedIconImageView = null;
    target.mExpiredLabel = null;
  }
}
