package com.raltefen.parchemobile.listeners;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.ui.DrawerMenuItem;
import com.raltefen.parchemobile.ticket.DrawerItemEvent;

/**
 * Takes the user to the Settings item of the navigation drawer.
 */
public class SettingsClickListener implements View.OnClickListener {

    private final Fragment fragment;

    public SettingsClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Context context = fragment.getActivity() != null ? fragment.getActivity() : view.getContext();
        // Settings is always the last drawer item; its position depends on whether the user is
        // logged in.
        boolean loggedIn = AppPreferences.getInstance(context).getCurrentUser() != null;
        int settingsPosition = DrawerMenuItem.buildDrawerMenu(loggedIn).size() - 1;
        ParcheApplication.post(new DrawerItemEvent(settingsPosition));
    }
}
