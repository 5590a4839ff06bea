/*
 * Finds the settings RecyclerView in the bound source and stores it in the fragment's
 * mRecyclerView. unbind clears the field so the fragment no longer holds the view.
 */
package com.raltefen.parchemobile.fragment.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class SettingsFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.settings.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup: the string names the field in the error raised when the id is absent.
    view = finder.findRequiredView(source, R.id.settings_recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.<RecyclerView>castView(view, R.id.settings_recyclerview, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
