/*
 * Connects the login screen's views to a LoginFragment and clears them again. bind looks up each
 * view by resource id in the source, casts it to its field type and stores it on the target. It
 * also attaches click listeners that call the fragment's login, registration and forgot-password
 * methods. unbind then nulls the stored fields. Every lookup uses findRequiredView, so a layout
 * missing any of these ids fails during bind instead of leaving a null field behind.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.compoundedittexts.LoginCompoundEditText;

public class LoginFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.loginreg.LoginFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_username_edittext, "field 'mEmailCompound'");
    target.mEmailCompound = finder.castView(view, R.id.login_username_edittext, "field 'mEmailCompound'");
    view = finder.findRequiredView(source, R.id.login_password_edittext, "field 'mPasswordCompound'");
    target.mPasswordCompound = finder.castView(view, R.id.login_password_edittext, "field 'mPasswordCompound'");
    view = finder.findRequiredView(source, R.id.login_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.login_error_textview, "field 'mErrorTextView'");
    // The login button is both stored in a field and given a click handler, so the description
    // names both uses in case the lookup fails.
    view = finder.findRequiredView(source, R.id.login_action_button, "field 'mLoginButton' and method 'attemptLocalLogin'");
    target.mLoginButton = finder.castView(view, R.id.login_action_button, "field 'mLoginButton'");
    // ButterKnife's debouncing listener drops a second click that arrives right after the first,
    // so one quick double tap calls attemptLocalLogin once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attemptLocalLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.login_scrollview, "field 'mScrollview'");
    target.mScrollview = finder.castView(view, R.id.login_scrollview, "field 'mScrollview'");
    // The register and forgot-password buttons only get click handlers and are not kept in fields,
    // so unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.login_register_button, "method 'goToRegistration'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.goToRegistration();
      }
    });
    view = finder.findRequiredView(source, R.id.login_forgot_password_button, "method 'showForgotPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.showForgotPassword();
      }
    });
  }

  /**
   * Only the five view fields are nulled here; the click listeners stay set on the views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.mEmailCompound = null;
    target.mPasswordCompound = null;
    target.mErrorTextView = null;
    target.mLoginButton = null;
    target.mScrollview = null;
  }
}
