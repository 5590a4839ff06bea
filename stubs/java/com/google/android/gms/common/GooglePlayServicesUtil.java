// Stand-in for Google Play services' availability check: the real one asks the Play services app
// on a device. Here Play services are always available (SUCCESS, 0).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** 0 is ConnectionResult.SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** As the real one: missing (1), update required (2), disabled (3) or invalid (9). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .create();
    }
}
