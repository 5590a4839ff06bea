/*
 * Connects TicketRequestConfirmedFragment's settings button, place-in-line text, error text and
 * swipe-to-refresh layout to views found in a source through ButterKnife's Finder. Every lookup is
 * required, so a missing id fails during bind. No click handlers are set here, and unbind nulls
 * the four fields.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketRequestConfirmedFragment$$ViewBinder<T extends TicketRequestConfirmedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The settings button's listener is set by the fragment itself in onCreateView.
    view = finder.findRequiredView(source, R.id.request_vehicle_go_to_settings_button, "field 'mGoToSettingsButton'");
    target.mGoToSettingsButton = finder.castView(view, R.id.request_vehicle_go_to_settings_button, "field 'mGoToSettingsButton'");
    view = finder.findRequiredView(source, R.id.request_confirmed_place_in_line_textview, "field 'mPlaceInLineTextView'");
    target.mPlaceInLineTextView = finder.castView(view, R.id.request_confirmed_place_in_line_textview, "field 'mPlaceInLineTextView'");
    view = finder.findRequiredView(source, R.id.request_confirmed_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.request_confirmed_error_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.fragment_ticket_request_confirmed_swipetorefresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.fragment_ticket_request_confirmed_swipetorefresh, "field 'mSwipeRefreshLayout'");
  }

  @Override public void unbind(T target) {
    target.mGoToSettingsButton = null;
    target.mPlaceInLineTextView = null;
    target.mErrorTextView = null;
    target.mSwipeRefreshLayout = null;
  }
}
