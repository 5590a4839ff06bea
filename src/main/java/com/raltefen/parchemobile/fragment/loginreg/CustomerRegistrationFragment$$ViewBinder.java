/*
 * Connects each view in the customer registration layout to its matching field on a
 * CustomerRegistrationFragment and wires the Next button's click to registrationTapped. bind looks
 * each view up by resource id in the given source, casts it to the field's declared type and
 * stores it. unbind sets the same fourteen fields back to null. The fragment relies on that null
 * to tell whether its views are still attached, for example before it shows a registration
 * failure.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.views.buttons.CenteredCheckbox;
import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;

/**
 * T is bounded by the fragment type so the binder can write the fragment's package-private fields
 * directly from this package.
 */
public class CustomerRegistrationFragment$$ViewBinder<T extends CustomerRegistrationFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when the id is absent from source, and castView throws when the view
   * has another type; the description string only names the field in that failure message, and
   * binding stops at the first failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.first_name_edittext, "field 'mFirstNameCompound'");
    target.mFirstNameCompound = finder.<BaseCompoundEditText>castView(view, R.id.first_name_edittext, "field 'mFirstNameCompound'");
    view = finder.findRequiredView(source, R.id.last_name_edittext, "field 'mLastNameCompound'");
    target.mLastNameCompound = finder.<BaseCompoundEditText>castView(view, R.id.last_name_edittext, "field 'mLastNameCompound'");
    view = finder.findRequiredView(source, R.id.registration_email_edittext, "field 'mEmailCompound'");
    target.mEmailCompound = finder.<BaseCompoundEditText>castView(view, R.id.registration_email_edittext, "field 'mEmailCompound'");
    view = finder.findRequiredView(source, R.id.registration_password_edittext, "field 'mPasswordCompound'");
    target.mPasswordCompound = finder.<BaseCompoundEditText>castView(view, R.id.registration_password_edittext, "field 'mPasswordCompound'");
    view = finder.findRequiredView(source, R.id.registration_phone_edittext, "field 'mPhoneCompound'");
    target.mPhoneCompound = finder.<BaseCompoundEditText>castView(view, R.id.registration_phone_edittext, "field 'mPhoneCompound'");
    view = finder.findRequiredView(source, R.id.registration_privacy_checkbox, "field 'mPrivacyCheckbox'");
    target.mPrivacyCheckbox = finder.<CenteredCheckbox>castView(view, R.id.registration_privacy_checkbox, "field 'mPrivacyCheckbox'");
    view = finder.findRequiredView(source, R.id.registration_terms_checkbox, "field 'mTermsCheckbox'");
    target.mTermsCheckbox = finder.<CenteredCheckbox>castView(view, R.id.registration_terms_checkbox, "field 'mTermsCheckbox'");
    // The Next button is both stored in a field and given a click handler, which is why its lookup
    // description names the field and the method.
    view = finder.findRequiredView(source, R.id.registration_next_button, "field 'mNextButton' and method 'registrationTapped'");
    target.mNextButton = finder.<Button>castView(view, R.id.registration_next_button, "field 'mNextButton'");
    // DebouncingOnClickListener drops clicks that arrive before it re-arms, so rapid taps reach
    // registrationTapped once; the fragment's registering flag separately guards the network
    // request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.registrationTapped();
      }
    });
    view = finder.findRequiredView(source, R.id.registration_privacy_textview, "field 'mPrivacyTextView'");
    target.mPrivacyTextView = finder.<TextView>castView(view, R.id.registration_privacy_textview, "field 'mPrivacyTextView'");
    view = finder.findRequiredView(source, R.id.registration_terms_textview, "field 'mTermsTextView'");
    target.mTermsTextView = finder.<TextView>castView(view, R.id.registration_terms_textview, "field 'mTermsTextView'");
    view = finder.findRequiredView(source, R.id.registration_privacy_error_view, "field 'mPrivacyErrorTextView'");
    target.mPrivacyErrorTextView = finder.<TextView>castView(view, R.id.registration_privacy_error_view, "field 'mPrivacyErrorTextView'");
    view = finder.findRequiredView(source, R.id.registration_terms_error_view, "field 'mTermsErrorTextView'");
    target.mTermsErrorTextView = finder.<TextView>castView(view, R.id.registration_terms_error_view, "field 'mTermsErrorTextView'");
    view = finder.findRequiredView(source, R.id.registration_error_textview, "field 'mServerErrorTextView'");
    target.mServerErrorTextView = finder.<TextView>castView(view, R.id.registration_error_textview, "field 'mServerErrorTextView'");
    view = finder.findRequiredView(source, R.id.customer_registration_scrollview, "field 'mScrollView'");
    target.mScrollView = finder.<ScrollView>castView(view, R.id.customer_registration_scrollview, "field 'mScrollView'");
  }

  /**
   * unbind only clears fields; the click listener set on the Next button stays attached to that
   * view.
   */
  @Override public void unbind(T target) {
    target.mFirstNameCompound = null;
    target.mLastNameCompound = null;
    target.mEmailCompound = null;
    target.mPasswordCompound = null;
    target.mPhoneCompound = null;
    target.mPrivacyCheckbox = null;
    target.mTermsCheckbox = null;
    target.mNextButton = null;
    target.mPrivacyTextView = null;
    target.mTermsTextView = null;
    target.mPrivacyErrorTextView = null;
    target.mTermsErrorTextView = null;
    target.mServerErrorTextView = null;
    target.mScrollView = null;
  }
}
