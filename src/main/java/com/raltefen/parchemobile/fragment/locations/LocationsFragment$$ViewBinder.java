/*
 * Makes a click on request_vehicle_bar call the target fragment's showLogin through a debouncing
 * listener, and findRequiredView fails if that view is missing. unbind has nothing to release
 * because bind stores no fields on the target.
 */
package com.raltefen.parchemobile.fragment.locations;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class LocationsFragment$$ViewBinder<T extends LocationsFragment> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.request_vehicle_bar, "method 'showLogin'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.showLogin();
			}
		});
	}

	@Override public void unbind(T target) {
	}
}
