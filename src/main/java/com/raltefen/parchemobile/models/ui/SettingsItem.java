/*
 * Describes the rows of the settings list. Each item carries a title resource and an int type code
 * that tells the consumer what action the row performs, plus extra string resources only for the
 * types that need them. buildSettingsItems assembles the rows in a fixed order from private
 * factories and reads stored login state itself to decide whether a logout row is added.
 */
package com.raltefen.parchemobile.models.ui;

import android.content.Context;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class SettingsItem {

    private int titleRes;

    /**
     * Action code. The factories use values 1 to 7, with 1 (shared by the terms and privacy rows)
     * marking a URL row and 3 a mail row.
     */
    private int type;

    /**
     * Set only for type 1 rows; every other row leaves it at 0.
     */
    private int urlRes;

    /**
     * This and bodyRes are set only for the type 3 feedback row and stay 0 on all other rows.
     */
    private int subjectRes;

    private int bodyRes;

    public int getTitleRes() {
        return titleRes;
    }

    public int getType() {
        return type;
    }

    public int getUrlRes() {
        return urlRes;
    }

    public int getSubjectRes() {
        return subjectRes;
    }

    public int getBodyRes() {
        return bodyRes;
    }

    /**
     * Seven rows always come first, in this order. If AppPreferences holds a current user, a
     * logout row is appended as the eighth and last. The context is used only to reach
     * AppPreferences.
     */
    public static List<SettingsItem> buildSettingsItems(Context context) {
        List<SettingsItem> settingsItems = new ArrayList<>();
        settingsItems.add(buildTermsItem());
        settingsItems.add(buildPrivacyItem());
        settingsItems.add(buildFeedbackItem());
        settingsItems.add(buildRateItem());
        settingsItems.add(buildShareItem());
        settingsItems.add(buildAboutItem());
        settingsItems.add(buildHowItWorksItem());

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if (appPreferences.getCurrentUser() != null) {
            settingsItems.add(buildLogoutItem());
        }

        return settingsItems;
    }

    private static SettingsItem buildTermsItem() {
        SettingsItem item = new SettingsItem();
        item.type = 1; // open url
        item.titleRes = R.string.settings_terms;
        item.urlRes = R.string.url_customer_terms;
        return item;
    }

    private static SettingsItem buildPrivacyItem() {
        SettingsItem item = new SettingsItem();
        item.type = 1; // open url
        item.titleRes = R.string.settings_privacy;
        item.urlRes = R.string.url_customer_privacy;
        return item;
    }

    private static SettingsItem buildFeedbackItem() {
        SettingsItem item = new SettingsItem();
        item.type = 3; // send mail
        item.titleRes = R.string.settings_feedback;
        item.subjectRes = R.string.settings_feedback_subject;
        item.bodyRes = R.string.settings_feedback_body;
        return item;
    }

    private static SettingsItem buildRateItem() {
        SettingsItem item = new SettingsItem();
        item.type = 2;
        item.titleRes = R.string.settings_rate;
        return item;
    }

    private static SettingsItem buildShareItem() {
        SettingsItem item = new SettingsItem();
        item.type = 4;
        item.titleRes = R.string.settings_share;
        return item;
    }

    private static SettingsItem buildLogoutItem() {
        SettingsItem item = new SettingsItem();
        item.type = 5;
        item.titleRes = R.string.settings_logout;
        return item;
    }

    private static SettingsItem buildAboutItem() {
        SettingsItem item = new SettingsItem();
        item.type = 6;
        item.titleRes = R.string.settings_about;
        return item;
    }

    private static SettingsItem buildHowItWorksItem() {
        SettingsItem item = new SettingsItem();
        item.type = 7;
        item.titleRes = R.string.instructions_how_it_works;
        return item;
    }
}
