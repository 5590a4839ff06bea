/*
 * Connects the add-card screen's views to the fragment's fields and routes the two button taps to
 * its methods. bind looks up each view by id in source, casts it to the field's type and stores it
 * on target. The add and scan buttons also get click listeners that call addCardTapped and
 * scanCard. unbind nulls the same eight fields, so the fragment stops referencing the views once
 * they are released.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class AddCreditCardFragment$$ViewBinder<T extends AddCreditCardFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names both the field and the method and is handed to the finder for
    // its message if the view is absent.
    view = finder.findRequiredView(source, R.id.fragment_add_card_add_button, "field 'mAddCardButton' and method 'addCardTapped'");
    target.mAddCardButton = finder.castView(view, R.id.fragment_add_card_add_button, "field 'mAddCardButton'");
    // A debouncing listener collapses a burst of taps, so one quick double tap reaches
    // addCardTapped once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.addCardTapped();
      }
    });
    view = finder.findRequiredView(source, R.id.fragment_add_card_scan_button, "field 'mScanButton' and method 'scanCard'");
    target.mScanButton = finder.castView(view, R.id.fragment_add_card_scan_button, "field 'mScanButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.scanCard();
      }
    });
    target.mCVVCompound = finder.castView(finder.findRequiredView(source, R.id.fragment_add_card_cvv_edittext, "field 'mCVVCompound'"), R.id.fragment_add_card_cvv_edittext, "field 'mCVVCompound'");
    target.mExpirationCompound = finder.castView(finder.findRequiredView(source, R.id.fragment_add_card_expiration_edittext, "field 'mExpirationCompound'"), R.id.fragment_add_card_expiration_edittext, "field 'mExpirationCompound'");
    target.mCardNumberCompound = finder.castView(finder.findRequiredView(source, R.id.fragment_add_card_number_edittext, "field 'mCardNumberCompound'"), R.id.fragment_add_card_number_edittext, "field 'mCardNumberCompound'");
    target.mErrorTextView = finder.castView(finder.findRequiredView(source, R.id.fragment_add_card_error_textview, "field 'mErrorTextView'"), R.id.fragment_add_card_error_textview, "field 'mErrorTextView'");
    // The scan layout is stored as a plain View, so unlike its siblings it needs no cast.
    target.mScanView = finder.findRequiredView(source, R.id.fragment_add_card_scan_layout, "field 'mScanView'");
    target.mNickname = finder.castView(finder.findRequiredView(source, R.id.nickname, "field 'mNickname'"), R.id.nickname, "field 'mNickname'");
  }

  /**
   * Must clear every field that bind set; a field added to bind but left out here would keep its
   * view alive.
   */
  @Override public void unbind(T target) {
    target.mAddCardButton = null;
    target.mScanButton = null;
    target.mCVVCompound = null;
    target.mExpirationCompound = null;
    target.mCardNumberCompound = null;
    target.mErrorTextView = null;
    target.mScanView = null;
    target.mNickname = null;
  }
}
