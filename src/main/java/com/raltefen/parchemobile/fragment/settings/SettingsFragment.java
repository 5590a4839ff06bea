/*
 * Settings screen that lists its options in a vertical RecyclerView through SettingsAdapter, which
 * is built with a SettingsActionListener around this fragment. Its public methods start the share,
 * about and instructions screens, or open a logout confirmation dialog. This fragment is the
 * dialog's listener, and the button index it gets back picks logout or cancel.
 */
package com.raltefen.parchemobile.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.AboutActivity;
import com.raltefen.parchemobile.activity.main.InstructionsActivity;
import com.raltefen.parchemobile.activity.main.ShareActivity;
import com.raltefen.parchemobile.adapters.SettingsAdapter;
import com.raltefen.parchemobile.listeners.SettingsActionListener;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements AlertDialogFragment.AlertDialogListener {

    /**
     * Package-private so SettingsFragment$$ViewBinder can assign it. It is null before binding and
     * after unbind.
     */
    @Bind(R.id.settings_recyclerview)
    RecyclerView mRecyclerView;
    private SettingsAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The return value is ignored, and the lines below use mRecyclerView and rootView as set
        // up by this call.
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);
        // The listener is handed this fragment, so the adapter's actions can reach the public
        // methods below.
        adapter = SettingsAdapter.create(new SettingsActionListener(this), getActivity());
        mRecyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.menu_settings);
    }

    public void showLogoutDialog() {
        // Button order matters: index 0 is the logout label and index 1 is cancel, matching the
        // switch in onButtonClicked.
        List<String> buttonNames = new ArrayList<String>();
        buttonNames.add(getString(R.string.settings_logout_dialog));
        buttonNames.add(getString(R.string.cancel));
        // The same logout string serves as both the dialog title and the first button's text.
        showAlertDialog(getString(R.string.settings_logout_dialog), getString(R.string.settings_logout_are_you_sure), buttonNames, this);
    }

    public void openShare() {
        startActivity(new Intent(getActivity(),ShareActivity.class));
    }

    public void openAbout() {
        startActivity(new Intent(getActivity(),AboutActivity.class));
    }

    public void openInstructions() {
        startActivity(new Intent(getActivity(),InstructionsActivity.class));
    }

    @Override
    public void onButtonClicked(int which) {
        // Only index 0 logs out. Any other index, including 1 for the cancel button, just logs.
        switch (which) {
            case 0:
                //Logout
                logout();
                break;
            default:
                //cancel
                timber.log.Timber.d("Clicked to cancel logout");
                break;
        }
    }

    @Override
    public void onCancelled() {
        timber.log.Timber.d("CANCELLED LOGOUT");
    }
}
