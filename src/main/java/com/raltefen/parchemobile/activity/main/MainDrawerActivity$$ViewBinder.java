/*
 * Fills MainDrawerActivity's mToolbar in bind from the required R.id.toolbar view, cast to the
 * field's type. It fails if that view is absent, and unbind sets the field back to null so the
 * activity drops the view.
 */
package com.raltefen.parchemobile.activity.main;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class MainDrawerActivity$$ViewBinder<T extends MainDrawerActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}
