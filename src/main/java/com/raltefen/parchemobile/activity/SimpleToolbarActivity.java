package com.raltefen.parchemobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.raltefen.parchemobile.R;

/**
 * A screen with a toolbar over one frame (R.id.simple_toolbar_frame) that holds its fragments.
 */
public abstract class SimpleToolbarActivity extends BaseParcheActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as the back button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the fragment on top of those already in the frame.
     */
    protected void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        commit(getSupportFragmentManager().beginTransaction().add(R.id.simple_toolbar_frame, fragment, tag),
                tag, addToBackStack);
    }

    /**
     * Puts the fragment in the frame in place of those already there.
     */
    protected void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        commit(getSupportFragmentManager().beginTransaction().replace(R.id.simple_toolbar_frame, fragment, tag),
                tag, addToBackStack);
    }

    private static void commit(FragmentTransaction transaction, String tag, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
