/*
 * Shows the app's display name followed by its version name on the About screen. onCreate chooses
 * the layout, and onCreateView treats the inflated root as a TextView and fills it with the text
 * that buildVersionLabel reads from the package's own metadata.
 */
package com.raltefen.parchemobile.fragment.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;

public class AboutFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inherited field, set in onCreate so it already holds this layout by the time
        // onCreateView runs.
        layoutResId = R.layout.fragment_about;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must be a TextView, or this cast throws.
        TextView aboutView = (TextView) super.onCreateView(inflater, container, savedInstanceState);
        aboutView.setText(buildVersionLabel(getActivity()));
        return aboutView;
    }

    private String buildVersionLabel(Context context) {
        String label = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            label = context.getString(packageInfo.applicationInfo.labelRes);
            // The result is the label, one space, then versionName, for example "App 2.0".
            label += " " + packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Stays null when the package lookup fails, so the view is then given null text.
        return label;
    }


}
