/*
 * Connects TicketPriceInfoFragment's six price fields and its close button to views found in a
 * source through ButterKnife's Finder. Each lookup is required, so a source missing any of these
 * ids fails during bind with the field or method description given. The close button gets a
 * debounced listener that calls closeInfo. unbind nulls the fields but leaves that listener on the
 * view.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class TicketPriceInfoFragment$$ViewBinder<T extends TicketPriceInfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the failure message and uses the field's spelling
    // exactly as it stands.
    view = finder.findRequiredView(source, R.id.ticket_info_gratuity_price_textview, "field 'mGratuitiyPriceTextView'");
    target.mGratuitiyPriceTextView = finder.castView(view, R.id.ticket_info_gratuity_price_textview, "field 'mGratuitiyPriceTextView'");
    view = finder.findRequiredView(source, R.id.ticket_info_service_charge_price_textview, "field 'mServiceChargePriceTextView'");
    target.mServiceChargePriceTextView = finder.castView(view, R.id.ticket_info_service_charge_price_textview, "field 'mServiceChargePriceTextView'");
    view = finder.findRequiredView(source, R.id.ticket_info_valet_charge_price_textview, "field 'mValetChargePriceTextView'");
    target.mValetChargePriceTextView = finder.castView(view, R.id.ticket_info_valet_charge_price_textview, "field 'mValetChargePriceTextView'");
    view = finder.findRequiredView(source, R.id.ticket_info_total_price_textview, "field 'mTotalChargePriceTextView'");
    target.mTotalChargePriceTextView = finder.castView(view, R.id.ticket_info_total_price_textview, "field 'mTotalChargePriceTextView'");
    // mDiscountView is kept as a plain View, so it needs no cast.
    view = finder.findRequiredView(source, R.id.ticket_info_discount_view, "field 'mDiscountView'");
    target.mDiscountView = view;
    view = finder.findRequiredView(source, R.id.ticket_info_discount_price_textview, "field 'mDiscountPriceTextView'");
    target.mDiscountPriceTextView = finder.castView(view, R.id.ticket_info_discount_price_textview, "field 'mDiscountPriceTextView'");
    // Looked up only to attach the listener; no field keeps this view.
    view = finder.findRequiredView(source, R.id.ticket_info_close_button, "method 'closeInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.closeInfo();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mGratuitiyPriceTextView = null;
    target.mServiceChargePriceTextView = null;
    target.mValetChargePriceTextView = null;
    target.mTotalChargePriceTextView = null;
    target.mDiscountView = null;
    target.mDiscountPriceTextView = null;
  }
}
