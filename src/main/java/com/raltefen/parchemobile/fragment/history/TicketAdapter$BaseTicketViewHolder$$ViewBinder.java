/*
 * Fills the five time and duration fields of a ticket row holder from its inflated row, and clears
 * them again. bind finds each id as a required view, so a layout missing one fails with the quoted
 * field name in the message, then casts it to the field's type. unbind sets the same fields back
 * to null. TicketViewHolder's binder extends this one through super calls.
 */
package com.raltefen.parchemobile.fragment.history;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketAdapter$BaseTicketViewHolder$$ViewBinder<T extends TicketAdapter.BaseTicketViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.start_hour, "field 'mStartHour'");
    target.mStartHour = finder.castView(view, R.id.start_hour, "field 'mStartHour'");
    view = finder.findRequiredView(source, R.id.end_hour, "field 'mEndHour'");
    target.mEndHour = finder.castView(view, R.id.end_hour, "field 'mEndHour'");
    view = finder.findRequiredView(source, R.id.start_date, "field 'mStartDate'");
    target.mStartDate = finder.castView(view, R.id.start_date, "field 'mStartDate'");
    view = finder.findRequiredView(source, R.id.end_date, "field 'mEndDate'");
    target.mEndDate = finder.castView(view, R.id.end_date, "field 'mEndDate'");
    view = finder.findRequiredView(source, R.id.duration, "field 'mDuration'");
    target.mDuration = finder.castView(view, R.id.duration, "field 'mDuration'");
  }

  /**
   * Dropping these references lets the row views be released while the holder object stays alive.
   */
  @Override public void unbind(T target) {
    target.mStartHour = null;
    target.mEndHour = null;
    target.mStartDate = null;
    target.mEndDate = null;
    target.mDuration = null;
  }
}
