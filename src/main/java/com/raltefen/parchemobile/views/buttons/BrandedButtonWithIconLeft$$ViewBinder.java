/*
 * Copies two views from the inflated hierarchy, found by id, into the target's package-private
 * fields. unbind clears both fields again.
 */
package com.raltefen.parchemobile.views.buttons;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class BrandedButtonWithIconLeft$$ViewBinder<T extends BrandedButtonWithIconLeft> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView reports an error naming the field when the id is absent, so both views must
    // exist in the layout.
    view = finder.findRequiredView(source, R.id.branded_icon_button_imageview, "field 'mIconImageView'");
    target.mIconImageView = finder.castView(view, R.id.branded_icon_button_imageview, "field 'mIconImageView'");
    view = finder.findRequiredView(source, R.id.branded_icon_button_textview, "field 'mButtonTextView'");
    target.mButtonTextView = finder.castView(view, R.id.branded_icon_button_textview, "field 'mButtonTextView'");
  }

  @Override public void unbind(T target) {
    target.mIconImageView = null;
    target.mButtonTextView = null;
  }
}
