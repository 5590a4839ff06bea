/*
 * Binds the edit-profile layout to an EditProfileFragment. bind looks up five views by id in
 * source, casts each one to its field's type and stores it on the target. unbind sets the same
 * five fields back to null. The fields are assigned directly, so they must stay non-private in the
 * fragment and in this package.
 */
package com.raltefen.parchemobile.fragment.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;

public class EditProfileFragment$$ViewBinder<T extends EditProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at once when the id is missing from source, and its message includes
    // the quoted field name, so a layout lacking one of these ids stops binding at that view.
    view = finder.findRequiredView(source, R.id.first_name_edittext, "field 'mFirstNameEditText'");
    target.mFirstNameEditText = finder.castView(view, R.id.first_name_edittext, "field 'mFirstNameEditText'");
    view = finder.findRequiredView(source, R.id.last_name_edittext, "field 'mLastNameEditText'");
    target.mLastNameEditText = finder.castView(view, R.id.last_name_edittext, "field 'mLastNameEditText'");
    view = finder.findRequiredView(source, R.id.edit_profile_email_edittext, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_profile_email_edittext, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.edit_profile_phone_edittext, "field 'mPhoneNumberEditText'");
    target.mPhoneNumberEditText = finder.castView(view, R.id.edit_profile_phone_edittext, "field 'mPhoneNumberEditText'");
    view = finder.findRequiredView(source, R.id.edit_profile_error_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.edit_profile_error_textview, "field 'mErrorTextView'");
  }

  @Override public void unbind(T target) {
    target.mFirstNameEditText = null;
    target.mLastNameEditText = null;
    target.mEmailEditText = null;
    target.mPhoneNumberEditText = null;
    target.mErrorTextView = null;
  }
}
