/*
 * Binds the four buttons of the entry layout to EntryFragment's instructions, login, registration
 * and skip methods through debouncing click listeners. Each view is a required lookup, so a layout
 * missing any of these ids fails at bind time, and the string passed names the method in that
 * error. unbind is empty because no view is kept on the fragment.
 */
package com.raltefen.parchemobile.fragment.welcome;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class EntryFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.welcome.EntryFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.entry_show_instructions, "method 'showInstructions'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.showInstructions();
        }
      });
    view = finder.findRequiredView(source, R.id.entry_login_button, "method 'showLogin'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.showLogin();
        }
      });
    view = finder.findRequiredView(source, R.id.entry_register_button, "method 'showRegistration'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.showRegistration();
        }
      });
    // The same local is reused for each button, and each anonymous listener captures target, not
    // the view.
    view = finder.findRequiredView(source, R.id.entry_skip_button, "method 'skipLogin'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.skipLogin();
        }
      });
  }

  @Override public void unbind(T target) {
  }
}
