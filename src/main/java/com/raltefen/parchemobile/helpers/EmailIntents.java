/*
 * Opens a chooser of apps that handle a mailto address, with subject and body filled in. Using
 * ACTION_SENDTO with a mailto URI limits the list to email handlers.
 */
package com.raltefen.parchemobile.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.raltefen.parchemobile.R;

public class EmailIntents {

  public static void sendEmail(Activity activity, String toEmail, String subject, String body) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toEmail, null));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);

    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_dialog)));
  }
}
