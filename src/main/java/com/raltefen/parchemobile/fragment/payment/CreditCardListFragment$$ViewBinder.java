/*
 * Connects CreditCardListFragment to its inflated layout. bind looks up the card list and the
 * error text by id, with the finder failing if either is missing, and casts each into its field.
 * It then routes debounced taps on the add-card text to the fragment's addCard. unbind nulls both
 * fields, while the click listener stays on the view itself.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class CreditCardListFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.payment.CreditCardListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payments_card_list_recyclerview, "field 'mCardRecyclerView'");
    target.mCardRecyclerView = finder.castView(view, R.id.payments_card_list_recyclerview, "field 'mCardRecyclerView'");
    view = finder.findRequiredView(source, R.id.payments_card_list_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.payments_card_list_error_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.payments_add_card_textview, "method 'addCard'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.addCard(
        );
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mCardRecyclerView = null;
    target.mErrorTextView = null;
  }
}
