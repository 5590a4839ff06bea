/*
 * Wires the two share buttons of the bound source to ShareFragment's shareWithFriends and
 * suggestNewLocation through debouncing click listeners. No view is stored on the fragment, so
 * unbind has nothing to clear.
 */
package com.raltefen.parchemobile.fragment.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class ShareFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.settings.ShareFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.share_friends_action_button, "method 'shareWithFriends'");
    // The debouncing listener filters out repeated rapid clicks before it calls doClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.shareWithFriends();
        }
      });
    view = finder.findRequiredView(source, R.id.share_suggest_action_button, "method 'suggestNewLocation'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.suggestNewLocation();
        }
      });
  }

  @Override public void unbind(T target) {
  }
}
