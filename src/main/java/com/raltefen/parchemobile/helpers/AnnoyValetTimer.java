/*
 * Schedules a one-shot wake-up alarm; when it fires, it posts a high-priority notification whose
 * tap opens MainDrawerActivity, flagged as coming from this alert. scheduleAlarm and cancelAlarm
 * build the same broadcast PendingIntent, which is what lets a cancel match the scheduled alarm.
 * onReceive is the alarm's target and only shows the notification.
 */
package com.raltefen.parchemobile.helpers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.service.InTransitTimer;

public class AnnoyValetTimer extends BroadcastReceiver {

  @TargetApi(19)
  public static void scheduleAlarm(Context context) {
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Measured on the elapsed-realtime clock, which keeps counting through sleep. The WAKEUP type
    // wakes the device to deliver the alarm.
    long alarmTime = SystemClock.elapsedRealtime() + getAnnoyDelayMillis();

    // From API 19 the system may defer alarms set with set(), so setExact keeps this one on time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, createReceiverIntent(context));
    } else {
      alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, createReceiverIntent(context));
    }
  }

  public static void cancelAlarm(Context context) {
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmMgr.cancel(createReceiverIntent(context));
  }

  private static long getAnnoyDelayMillis() {
    long delayMillis;

    // The lowercased fixed string "liveserverprod" contains no "mock", so the delay is 8 × 60 ×
    // 1000 = 480,000 ms. The other branch would give 20,000 ms.
    if ("liveServerProd".toLowerCase().contains("mock")) {
      delayMillis = 20 * 1000;
    } else {
      delayMillis = 8 * 1000 * 60;
    }

    return delayMillis;
  }

  private static PendingIntent createMainActivityIntent(Context context) {
    Intent intent = new Intent(context, MainDrawerActivity.class);
    intent.putExtra(".fromAnnoyValetNotification", true);
    // SINGLE_TOP reuses a MainDrawerActivity already at the top. FLAG_UPDATE_CURRENT makes an
    // existing PendingIntent carry this extra.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent createReceiverIntent(Context context) {
    // The request code and target are the same each time, so scheduling again replaces the pending
    // alarm.
    return PendingIntent.getBroadcast(context, 0, new Intent(context, AnnoyValetTimer.class), 0);
  }

  private static void showNotification(Context context) {
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.icon_bellnotifications)
        .setContentTitle(context.getString(R.string.error))
        .setContentText(context.getString(R.string.request_vehicle_annoy_valet_copy))
        .setContentIntent(createMainActivityIntent(context))
        .setVibrate(InTransitTimer.alertVibrationPattern)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    // Because the id is fixed, a later notification replaces an earlier one that is still showing.
    notificationManager.notify(938, notificationBuilder.build());
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    showNotification(context);
  }
}
