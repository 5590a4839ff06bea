/*
 * Connects AlertDialogFragment to the views of its dialog layout. bind looks up the two buttons
 * and the title and message views by ID, stores them in the fragment's fields, and makes the
 * button clicks call leftButtonClicked and rightButtonClicked. unbind sets all four fields back to
 * null.
 */
package com.raltefen.parchemobile.fragment.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class AlertDialogFragment$$ViewBinder<T extends AlertDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing view makes findRequiredView throw, and the message names the field and the method.
    view = finder.findRequiredView(source, R.id.alert_dialog_button_left, "field 'mLeftButton' and method 'leftButtonClicked'");
    target.mLeftButton = finder.castView(view, R.id.alert_dialog_button_left, "field 'mLeftButton'");
    // DebouncingOnClickListener drops further clicks until the main thread has run once more after
    // the first, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.leftButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.alert_dialog_button_right, "field 'mRightButton' and method 'rightButtonClicked'");
    target.mRightButton = finder.castView(view, R.id.alert_dialog_button_right, "field 'mRightButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.rightButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.alert_dialog_title, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.alert_dialog_title, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.alert_dialog_message, "field 'mMessageTextView'");
    target.mMessageTextView = finder.castView(view, R.id.alert_dialog_message, "field 'mMessageTextView'");
  }

  /**
   * Releases the view references; bind must run again before the fields are used.
   */
  @Override public void unbind(T target) {
    target.mLeftButton = null;
    target.mRightButton = null;
    target.mTitleTextView = null;
    target.mMessageTextView = null;
  }
}
