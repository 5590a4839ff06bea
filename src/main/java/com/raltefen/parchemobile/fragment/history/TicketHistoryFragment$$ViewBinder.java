/*
 * Assigns the fragment's three view fields from views looked up by id in the given source and
 * clears them on unbind. findRequiredView fails with the quoted field name when a view is missing,
 * and castView converts the view to the field's type.
 */
package com.raltefen.parchemobile.fragment.history;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketHistoryFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.history.TicketHistoryFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    target.mMainRefreshContainer = finder.castView(finder.findRequiredView(source, R.id.tickets_list_container, "field 'mMainRefreshContainer'"), R.id.tickets_list_container, "field 'mMainRefreshContainer'");
    target.mErrorView = finder.findRequiredView(source, R.id.error_view, "field 'mErrorView'");
    target.mTicketsList = finder.castView(finder.findRequiredView(source, R.id.tickets_list, "field 'mTicketsList'"), R.id.tickets_list, "field 'mTicketsList'");
  }

  /**
   * Nulling the fields after unbind stops the fragment from keeping views it no longer shows.
   */
  @Override public void unbind(T target) {
    target.mMainRefreshContainer = null;
    target.mErrorView = null;
    target.mTicketsList = null;
  }
}
