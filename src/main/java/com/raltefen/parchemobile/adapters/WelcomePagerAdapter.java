/*
 * Supplies the two pages of the welcome pager: an entry page wired to the instructions callback,
 * and an instructions page whose target fragment is the one passed in. Both collaborators are kept
 * from construction and attached to each page as getItem creates it.
 */
package com.raltefen.parchemobile.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.raltefen.parchemobile.fragment.welcome.EntryFragment;
import com.raltefen.parchemobile.fragment.welcome.InstructionsFragment;

/**
 * Adapter to display the logic for the Welcome pager.
 */
public class WelcomePagerAdapter extends FragmentPagerAdapter {

    private EntryFragment.InstructionsRequestListener entryListener;
    private Fragment targetFragment;

    public WelcomePagerAdapter(FragmentManager fm, EntryFragment.InstructionsRequestListener entryListener, Fragment targetFragment) {
        super(fm);
        this.entryListener = entryListener;
        this.targetFragment = targetFragment;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // The cases must stay in step with getCount: 0 and 1 are the only pages, and any other
        // index throws.
        switch(position) {
            case 0:
                EntryFragment entryFragment = new EntryFragment();
                fragment = entryFragment;
                entryFragment.setInstructionsCallback(entryListener);
                break;
            case 1:
                fragment = new InstructionsFragment();
                // The instructions page reports to the given fragment with request code 0.
                fragment.setTargetFragment(targetFragment, 0);
                break;
            default:
                throw new UnsupportedOperationException("Trying to get a fragment for unsupported position" + position);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
