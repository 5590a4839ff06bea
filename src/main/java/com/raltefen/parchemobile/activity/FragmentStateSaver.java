package com.raltefen.parchemobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves which tagged fragments of a FragmentManager are hidden, and hides them again after a
 * restore.
 */
public class FragmentStateSaver {

    private final ArrayList<String> hiddenTags;

    /**
     * Collects the tags of the hidden fragments. expectedCount only sizes the list.
     */
    public FragmentStateSaver(FragmentManager fm, int expectedCount) {
        hiddenTags = new ArrayList<>(Math.max(expectedCount, 0));
        List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f != null && f.isHidden() && f.getTag() != null) {
                hiddenTags.add(f.getTag());
            }
        }
    }

    /**
     * Reads the tags saved under key; no bundle or no key means nothing to hide.
     */
    public FragmentStateSaver(Bundle savedState, String key) {
        ArrayList<String> saved = savedState != null ? savedState.getStringArrayList(key) : null;
        hiddenTags = saved != null ? saved : new ArrayList<String>();
    }

    public void saveState(Bundle outState, String key) {
        outState.putStringArrayList(key, hiddenTags);
    }

    public void restoreState(FragmentManager fm) {
        FragmentTransaction transaction = null;
        for (String tag : hiddenTags) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null && !f.isHidden()) {
                if (transaction == null) {
                    transaction = fm.beginTransaction();
                }
                transaction.hide(f);
            }
        }
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
        }
    }
}
