/*
 * Binds the late-login prompt layout to a LateLoginPromptFragment: three display views go into
 * fields, and the login and register buttons get click listeners that call showLogin and
 * showRegistration. unbind clears only those three fields, since neither button is stored.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class LateLoginPromptFragment$$ViewBinder<T extends LateLoginPromptFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.late_login_location_name, "field 'mLocationName'");
    target.mLocationName = finder.<TextView>castView(view, R.id.late_login_location_name, "field 'mLocationName'");
    view = finder.findRequiredView(source, R.id.late_login_price, "field 'mPrice'");
    target.mPrice = finder.<TextView>castView(view, R.id.late_login_price, "field 'mPrice'");
    view = finder.findRequiredView(source, R.id.late_login_price_container, "field 'mPriceContainer'");
    // The price container is kept as a plain View, so no cast is needed.
    target.mPriceContainer = view;
    // Looked up only to attach its listener; the description names just the method because no
    // field holds this view.
    view = finder.findRequiredView(source, R.id.entry_login_button, "method 'showLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.entry_register_button, "method 'showRegistration'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showRegistration();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mLocationName = null;
    target.mPrice = null;
    target.mPriceContainer = null;
  }
}
