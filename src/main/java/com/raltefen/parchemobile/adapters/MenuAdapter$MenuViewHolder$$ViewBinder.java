/*
 * Binds MenuViewHolder's four views from a drawer menu row. The image and text views are cast to
 * their field types, and the highlight and divider are kept as plain Views. All four ids are
 * required, so bind fails if a row lacks one, and unbind clears every field.
 */
package com.raltefen.parchemobile.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class MenuAdapter$MenuViewHolder$$ViewBinder<T extends MenuAdapter.MenuViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.menu_image_view, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.menu_image_view, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.menu_text_view, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.menu_text_view, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.menu_highlight_view, "field 'mHighlightView'");
    target.mHighlightView = view;
    view = finder.findRequiredView(source, R.id.menu_divider, "field 'mDividerView'");
    target.mDividerView = view;
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTextView = null;
    target.mHighlightView = null;
    target.mDividerView = null;
  }
}
