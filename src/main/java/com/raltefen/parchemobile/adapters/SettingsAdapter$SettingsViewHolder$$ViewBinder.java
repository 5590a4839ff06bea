/*
 * Connects a SettingsViewHolder to its row layout: bind finds the row's text view and divider by
 * id and stores them in the holder's fields, and unbind clears both fields.
 */
package com.raltefen.parchemobile.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class SettingsAdapter$SettingsViewHolder$$ViewBinder<T extends com.raltefen.parchemobile.adapters.SettingsAdapter.SettingsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when a required id is missing
    // from the row.
    view = finder.findRequiredView(source, R.id.settings_row_textview, "field 'mNameTextView'");
    target.mNameTextView = finder.castView(view, R.id.settings_row_textview, "field 'mNameTextView'");
    view = finder.findRequiredView(source, R.id.settings_row_divider, "field 'mDividerView'");
    target.mDividerView = view;
  }

  @Override public void unbind(T target) {
    target.mNameTextView = null;
    target.mDividerView = null;
  }
}
