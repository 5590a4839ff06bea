/*
 * Carries out the settings row actions. Opening a URL, rating the app and emailing support are
 * handled here with intents and helpers, while logout, share, about and instructions are passed on
 * to the wrapped SettingsFragment.
 */
package com.raltefen.parchemobile.listeners;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.raltefen.parchemobile.PlayStoreRater;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.adapters.SettingsAdapter;
import com.raltefen.parchemobile.fragment.settings.SettingsFragment;
import com.raltefen.parchemobile.helpers.EmailIntents;

/**
 * Action listener for Settings buttons.
 */
public class SettingsActionListener implements SettingsAdapter.SettingsListener {

    private SettingsFragment fragment;

    public SettingsActionListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void openUrl(int urlStringId) {
        // The id names a string resource holding the address; it is resolved through the fragment
        // before the ACTION_VIEW intent is built.
        String url = fragment.getString(urlStringId);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.getActivity().startActivity(intent);
    }

    @Override
    public void rateApp() {
        PlayStoreRater.rate(fragment.getContext());
    }

    @Override
    public void showLogoutDialog() {
        fragment.showLogoutDialog();
    }

    @Override
    public void openShare() {
        fragment.openShare();
    }

    @Override
    public void openAbout() {
        fragment.openAbout();
    }

    @Override
    public void openInstructions() {
        fragment.openInstructions();
    }

    @Override
    public void emailSupport(int subject, int body) {
        // Device details are appended straight after the body text with no separator added, giving
        // lines such as "Operating System: <release>" and ending with the SDK level, which has no
        // trailing newline.
        String bodyText = fragment.getString(body)
                + "Model: " + Build.MANUFACTURER + " " + Build.MODEL + '\n'
                + "Operating System: " + Build.VERSION.RELEASE + '\n'
                + "SDK Version: " + Build.VERSION.SDK_INT;

        EmailIntents.sendEmail(fragment.getActivity(), fragment.getString(R.string.email_address_support),
                fragment.getString(subject), bodyText);
    }
}
