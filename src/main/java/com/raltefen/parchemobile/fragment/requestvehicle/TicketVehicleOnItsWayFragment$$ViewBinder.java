/*
 * Binder for TicketVehicleOnItsWayFragment: bind fetches three required views from the source,
 * failing when one is missing, and stores them in the target's fields; unbind nulls all three.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketVehicleOnItsWayFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.requestvehicle.TicketVehicleOnItsWayFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.on_its_way_time_remaining_textview, "field 'mTimeRemainingTextView'");
    // Only the time-remaining view is cast, to TextView; the two panels stay plain Views because
    // they are only shown or hidden.
    target.mTimeRemainingTextView = finder.castView(view, R.id.on_its_way_time_remaining_textview, "field 'mTimeRemainingTextView'");
    view = finder.findRequiredView(source, R.id.on_its_way_timer_in_progress_view, "field 'mTimerInProgressView'");
    target.mTimerInProgressView = view;
    view = finder.findRequiredView(source, R.id.on_its_way_timer_expired_view, "field 'mTimerExpiredView'");
    target.mTimerExpiredView = view;
  }

  @Override public void unbind(T target) {
    target.mTimeRemainingTextView = null;
    target.mTimerInProgressView = null;
    target.mTimerExpiredView = null;
  }
}
