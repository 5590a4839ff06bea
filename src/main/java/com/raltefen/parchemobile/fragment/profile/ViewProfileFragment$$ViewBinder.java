package com.raltefen.parchemobile.fragment.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

/**
 * Binds the three profile TextViews. findRequiredView fails if the layout lacks one of these ids.
 * unbind nulls them again, which is what showProfile's null check relies on.
 */
public class ViewProfileFragment$$ViewBinder<T extends ViewProfileFragment> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_view_full_name_textview, "field 'mUserNameTextView'");
    target.mUserNameTextView = finder.castView(view, R.id.profile_view_full_name_textview, "field 'mUserNameTextView'");
    view = finder.findRequiredView(source, R.id.profile_view_email_textview, "field 'mUserEmailTextView'");
    target.mUserEmailTextView = finder.castView(view, R.id.profile_view_email_textview, "field 'mUserEmailTextView'");
    view = finder.findRequiredView(source, R.id.profile_view_phone_textview, "field 'mUserPhoneTextView'");
    target.mUserPhoneTextView = finder.castView(view, R.id.profile_view_phone_textview, "field 'mUserPhoneTextView'");
  }

  @Override public void unbind(T target) {
    target.mUserNameTextView = null;
    target.mUserEmailTextView = null;
    target.mUserPhoneTextView = null;
  }
}
