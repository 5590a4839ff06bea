/*
 * Builds a share chooser for inviting friends and an email for suggesting a new location. The
 * chooser's base intent reaches apps that accept the email-type intent and carries the twitter
 * copy. Plain-text share targets are placed in front of the chooser's own list as labeled intents,
 * each with text picked from its package name. Text targets that also accept the email intent are
 * dropped first, so no app is listed twice.
 */
package com.raltefen.parchemobile.listeners;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.settings.ShareFragment;
import com.raltefen.parchemobile.helpers.EmailIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Action listener for Share with friends
 */
public class ShareActionListener implements ShareFragment.ShareActions {

    private ShareFragment fragment;
    private Resources resources;

    public ShareActionListener(ShareFragment fragment) {
        this.fragment = fragment;
        this.resources = this.fragment.getResources();
    }

    @Override
    public void performShareWithFriends() {
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_copy_twitter))
                .setType("message/rfc822");

        // The chooser wraps the message/rfc822 intent, so its own list holds apps that accept that
        // type; EXTRA_INITIAL_INTENTS below adds the text targets ahead of them.
        Intent openInChooser = Intent.createChooser(shareIntent,
                resources.getString(R.string.share_chooser_title));

        // resInfo holds the activities that accept a plain-text ACTION_SEND, and shareCompatible
        // holds those that accept the email-type intent.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
        List<ResolveInfo> shareCompatible = packageManager.queryIntentActivities(shareIntent, 0);

        // Drop the text targets that also handle the chooser's own intent
        for (int i = 0; i < resInfo.size(); i++) {
            for(ResolveInfo shareInfo : shareCompatible) {
                if(shareInfo.activityInfo.packageName.equalsIgnoreCase(resInfo.get(i).activityInfo.packageName)
                        && shareInfo.activityInfo.name.equalsIgnoreCase(resInfo.get(i).activityInfo.name)) {
                    resInfo.remove(i);
                    // Stepping i back after a removal re-checks the element that shifted into slot
                    // i; for example, removing index 2 moves the old index 3 to 2, which the next
                    // pass then tests.
                    i--;
                    break;
                }
            }
        }

        List<LabeledIntent> intentList = new ArrayList<>();

        for (ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            // An explicit component makes each entry open exactly that activity, with the
            // plain-text type it was found under.
            Intent intent = new Intent()
                    .setComponent(new ComponentName(packageName, ri.activityInfo.name))
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain");

            // The checks are substring matches run in order, so a package name containing both
            // "twitter" and "mms" gets the twitter copy, and apps matching none of them also get
            // the twitter copy.
            if(packageName.contains("twitter")) {
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_copy_twitter));
            } else if(packageName.contains("facebook")) {
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_copy_facebook));
            } else if(packageName.contains("mms")) {
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_copy_mms));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_copy_twitter));
            }

            // The package name is passed as the source package, and the app's own label and icon
            // are used for its entry in the chooser.
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(packageManager), ri.icon));
        }

        // The cast selects the Parcelable[] overload of putExtra.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                (Parcelable[]) intentList.toArray(new LabeledIntent[intentList.size()]));

        fragment.startActivity(openInChooser);
    }

    @Override
    public void performSuggestNewLocation() {
        // The address, subject and body all come from fixed string resources.
        EmailIntents.sendEmail(fragment.getActivity(),
                resources.getString(R.string.share_suggest_email_address),
                resources.getString(R.string.share_suggest_email_subject),
                resources.getString(R.string.share_suggest_email_body));
    }
}
