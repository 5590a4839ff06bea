/*
 * Binds NavigationDrawerFragment's mDrawerView to the navigation_recycler_view of its inflated
 * layout when BaseFragment calls ButterKnife.bind, and clears it on unbind.
 */
package com.raltefen.parchemobile.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class NavigationDrawerFragment$$ViewBinder<T extends NavigationDrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, using the given field description, if the layout lacks this ID.
    view = finder.findRequiredView(source, R.id.navigation_recycler_view, "field 'mDrawerView'");
    target.mDrawerView = finder.castView(view, R.id.navigation_recycler_view, "field 'mDrawerView'");
  }

  @Override public void unbind(T target) {
    target.mDrawerView = null;
  }
}
