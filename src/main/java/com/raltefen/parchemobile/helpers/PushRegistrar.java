/*
 * Registers the device for Google Cloud Messaging push and records the token with the server and
 * in AppPreferences. register checks Play Services and skips the work when a token saved for the
 * current app version exists. Otherwise it fetches a token on a background task, replaces any
 * older server registration, and stores the new token with the version code. onActivityResult
 * retries register after the user resolves a Play Services problem through the dialog started with
 * request code 9000.
 */
package com.raltefen.parchemobile.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.models.api.PushToken;
import com.raltefen.parchemobile.models.api.User;

import timber.log.Timber;

public class PushRegistrar {

  private static final PushRegistrar instance = new PushRegistrar();

  private PushRegistrar() {
  }

  public static void register(Activity activity) {
    if (instance.checkPlayServices(activity)) {
      if (!instance.isRegistrationCurrent(activity)) {
        instance.registerInBackground(activity);
      }
    }
  }

  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // 9000 matches the request code passed to the Play Services error dialog in checkPlayServices.
    if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
      Timber.d("Play Services Resolution Result, retrying GCM Registration....");
      register(activity);
    }
  }

  private boolean checkPlayServices(Activity activity) {
    boolean result = false;

    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    // A result of 0 means Play Services is available; any other value means it is missing or
    // unusable.
    if (resultCode != 0) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        // No dialog is shown on Genymotion devices. The result stays false either way, so
        // registration is skipped.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Genymotion")) {
          GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
        }
      } else {
        Timber.w("This device does not support push notifications!");
      }
    } else {
      result = true;
    }

    return result;
  }

  private boolean isRegistrationCurrent(Context context) {
    boolean result = false;

    PushToken pushToken = AppPreferences.getInstance(context).getGcmRegistration();
    if (pushToken == null) {
      Timber.i("Registration not found.");
    } else {
      int currentVersion = getAppVersion(context);
      // A token saved under a different versionCode counts as stale, so an app update triggers a
      // fresh registration.
      if (pushToken.version.intValue() != currentVersion) {
        Timber.i("App version changed.");
      } else {
        result = true;
      }
    }

    return result;
  }

  private int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private void registerInBackground(final Context context) {
    new AsyncTask<Void, Void, Void>() {

      final Context appContext;

      {
        // The application context is kept so the background task does not hold the activity passed
        // to register.
        appContext = context.getApplicationContext();
      }

      @Override
      protected Void doInBackground(Void... params) {
        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
          String token = gcm.register("YOUR_GCM_SENDER_ID");

          Timber.d("GCM token received");

          AppPreferences prefs = AppPreferences.getInstance(appContext);
          User user = prefs.getCurrentUser();

          // Without a logged-in user the token cannot be sent to the server, and it is not stored.
          if (user != null) {
            PushToken pushToken = prefs.getGcmRegistration();

            // If the new token differs from the saved one, the old server registration is removed
            // and the saved value cleared before the new token is registered.
            if (pushToken != null && !pushToken.token.equals(token)) {
              AccountService.unregisterGcm(appContext, user, null);
              prefs.setGcmRegistration(null);
            }

            pushToken = AccountService.registerGcm(appContext, user, token);
            // The object the server returns is stamped with the version and raw token so that
            // isRegistrationCurrent can compare them later.
            pushToken.version = getAppVersion(appContext);
            pushToken.token = token;

            prefs.setGcmRegistration(pushToken);
          } else {
            Timber.w("User not logged, cannot register push token!");
          }
        } catch (Exception e) {
          // Any failure is only logged. Since nothing is saved, the next register call tries
          // again.
          Timber.w("Failed to register GCM!");
        }

        return null;
      }
    }.execute(null, null, null);
  }
}
