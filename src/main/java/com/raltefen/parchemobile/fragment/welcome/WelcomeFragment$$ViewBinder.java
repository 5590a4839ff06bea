/*
 * Assigns the welcome layout's vertical view pager to WelcomeFragment's mViewPager on bind, and
 * clears it on unbind.
 */
package com.raltefen.parchemobile.fragment.welcome;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class WelcomeFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.welcome.WelcomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_vertical_view_pager, "field 'mViewPager'");
    // castView checks the found view against VerticalViewPager and names the field in the error if
    // it is another type.
    target.mViewPager = finder.<VerticalViewPager>castView(view, R.id.welcome_vertical_view_pager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
