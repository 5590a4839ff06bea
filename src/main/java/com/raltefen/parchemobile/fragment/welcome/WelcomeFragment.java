/*
 * Welcome screen built on a vertical pager whose adapter receives this fragment as both the
 * instructions-request listener and the instructions-finished listener. A request scrolls to page
 * 1, and finishing scrolls back to page 0 through showWelcomePage. While registered with
 * ParcheApplication, an Otto DiscountStoredEvent shows the welcome alert.
 */
package com.raltefen.parchemobile.fragment.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.adapters.WelcomePagerAdapter;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.ticket.DiscountStoredEvent;
import com.squareup.otto.Subscribe;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class WelcomeFragment extends BaseFragment implements EntryFragment.InstructionsRequestListener, InstructionsFragment.InstructionsListener {

    @Bind(R.id.welcome_vertical_view_pager)
    VerticalViewPager mViewPager;
    private WelcomePagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_welcome;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passes the activity's fragment manager, not this fragment's child manager, together with
        // this fragment for both listener roles.
        pagerAdapter = new WelcomePagerAdapter(getActivity().getSupportFragmentManager(), this, this);
        mViewPager.setAdapter(pagerAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriber methods such as storedDiscount receive events only between this call and the
        // unregister in onStop.
        ParcheApplication.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ParcheApplication.unregister(this);
    }

    @Subscribe
    public void storedDiscount(DiscountStoredEvent event) {
        showWelcomeAlert();
    }

    @Override
    public void onInstructionsRequested() {
        // Index 1 is the page isInstructionsPageShown checks for, and true animates the scroll.
        mViewPager.setCurrentItem(1, true);
    }

    public boolean isInstructionsPageShown() {
        return mViewPager.getCurrentItem() == 1;
    }

    public void showWelcomePage() {
        mViewPager.setCurrentItem(0, true);
    }

    @Override
    public void onInstructionsFinished() {
        showWelcomePage();
    }
}
