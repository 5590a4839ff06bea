/*
 * Binds HeaderViewHolder's mTextView to the required R.id.menu_header_textview view, cast to the
 * field's type, so bind fails if the header lacks it; unbind sets the field back to null.
 */
package com.raltefen.parchemobile.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class MenuAdapter$HeaderViewHolder$$ViewBinder<T extends MenuAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.menu_header_textview, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.menu_header_textview, "field 'mTextView'");
  }

  @Override public void unbind(T target) {
    target.mTextView = null;
  }
}
