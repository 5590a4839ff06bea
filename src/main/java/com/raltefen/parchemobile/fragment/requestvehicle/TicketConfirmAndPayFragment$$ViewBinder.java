/*
 * Connects the confirm-and-pay fragment to its inflated layout. bind looks up nine views by id and
 * stores them in the fragment's annotated fields. It also attaches click listeners to three other
 * views, which call showInfo, requestVehicle and changeCreditCard. unbind clears the nine view
 * fields again, so fragment code that runs after unbind sees null views.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class TicketConfirmAndPayFragment$$ViewBinder<T extends TicketConfirmAndPayFragment> implements ButterKnife.ViewBinder<T> {

  /**
   * source is the root view that is searched. Each string names the field or method and is used in
   * the error raised when a required view is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ticket_confirm_location_name, "field 'mLocationNameTextView'");
    // castView converts the found View to the field's declared type and fails with the same
    // description if the view has a different class.
    target.mLocationNameTextView = finder.castView(view, R.id.ticket_confirm_location_name, "field 'mLocationNameTextView'");
    view = finder.findRequiredView(source, R.id.ticket_confirm_price_textview, "field 'mPriceTextView'");
    target.mPriceTextView = finder.castView(view, R.id.ticket_confirm_price_textview, "field 'mPriceTextView'");
    view = finder.findRequiredView(source, R.id.ticket_confirm_cc_icon_imageview, "field 'mCreditCardImageView'");
    target.mCreditCardImageView = finder.castView(view, R.id.ticket_confirm_cc_icon_imageview, "field 'mCreditCardImageView'");
    view = finder.findRequiredView(source, R.id.ticket_confirm_masked_card_textview, "field 'mMaskedCardTextView'");
    target.mMaskedCardTextView = finder.castView(view, R.id.ticket_confirm_masked_card_textview, "field 'mMaskedCardTextView'");
    // The tip display and the two tip buttons are looked up in the same source as the ticket
    // views, so the layout must contain them all.
    view = finder.findRequiredView(source, R.id.tip_display_tip_textview, "field 'mTipTextView'");
    target.mTipTextView = finder.castView(view, R.id.tip_display_tip_textview, "field 'mTipTextView'");
    view = finder.findRequiredView(source, R.id.ticket_confirm_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.ticket_confirm_error_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.tip_increase_tip_button, "field 'mIncreaseTipButton'");
    target.mIncreaseTipButton = finder.castView(view, R.id.tip_increase_tip_button, "field 'mIncreaseTipButton'");
    view = finder.findRequiredView(source, R.id.tip_decrease_tip_button, "field 'mDecreaseTipButton'");
    target.mDecreaseTipButton = finder.castView(view, R.id.tip_decrease_tip_button, "field 'mDecreaseTipButton'");
    view = finder.findRequiredView(source, R.id.ticket_confirm_card_row_w_divider, "field 'mCardRowWDivider'");
    // The divider row is kept as a plain View, so it needs no cast.
    target.mCardRowWDivider = view;
    view = finder.findRequiredView(source, R.id.ticket_confirm_price_info_button, "method 'showInfo'");
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a fast
    // double tap calls the target method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showInfo();
      }
    });
    // The request button has no field. Only its click handler is attached, which routes the tap to
    // requestVehicle.
    view = finder.findRequiredView(source, R.id.ticket_confirm_request_button, "method 'requestVehicle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.requestVehicle();
      }
    });
    // The clickable card row is a different view from mCardRowWDivider. The fragment hides or
    // shows the divider row, while taps on this row open the card choice.
    view = finder.findRequiredView(source, R.id.ticket_confirm_card_row, "method 'changeCreditCard'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.changeCreditCard();
      }
    });
  }

  /**
   * Only the field references are cleared here. The click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mLocationNameTextView = null;
    target.mPriceTextView = null;
    target.mCreditCardImageView = null;
    target.mMaskedCardTextView = null;
    target.mTipTextView = null;
    target.mErrorTextView = null;
    target.mIncreaseTipButton = null;
    target.mDecreaseTipButton = null;
    target.mCardRowWDivider = null;
  }
}
