/*
 * Binder for the main ticket row, built on the base binder. super.bind fills the shared time and
 * duration fields first, then the paid total, location, ticket id and action button are added.
 * unbind clears the base fields through super before clearing its own.
 */
package com.raltefen.parchemobile.fragment.history;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketAdapter$TicketViewHolder$$ViewBinder<T extends TicketAdapter.TicketViewHolder> extends TicketAdapter$BaseTicketViewHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.total_paid, "field 'mTotalPaid'");
    target.mTotalPaid = finder.castView(view, R.id.total_paid, "field 'mTotalPaid'");
    view = finder.findRequiredView(source, R.id.location_name, "field 'mLocationName'");
    target.mLocationName = finder.castView(view, R.id.location_name, "field 'mLocationName'");
    view = finder.findRequiredView(source, R.id.rv_button, "field 'mRVButton'");
    // The button field is a plain View, so the found view is stored without a cast.
    target.mRVButton = view;
    view = finder.findRequiredView(source, R.id.ticket_id, "field 'mId'");
    target.mId = finder.castView(view, R.id.ticket_id, "field 'mId'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mTotalPaid = null;
    target.mLocationName = null;
    target.mRVButton = null;
    target.mId = null;
  }
}
