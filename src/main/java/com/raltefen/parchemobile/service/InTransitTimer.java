package com.raltefen.parchemobile.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import timber.log.Timber;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Ticket;

/**
 * When a Ticket is marked in transit, we start a 2 minute timer that alerts the user once it
 * expires. The timer is an alarm, so it goes off even if the app is not running.
 */
public class InTransitTimer extends BroadcastReceiver {
    /**
     * Android pattern of off/on times in ms: start at once, vibrate 1000, pause 200, vibrate 1000.
     * Also used by GcmIntentService.
     */
    public static final long[] alertVibrationPattern = {0, 1000, 200, 1000};

    /**
     * Starts our timer to show an alert if user marked as in transit for more than 2 minutes at
     * the time of the call.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void startTimer(Context context) {
        Ticket ticket = Ticket.currentTicket(context);
        if (ticket == null) {
            Timber.w("No Ticket found!");
            return;
        }

        // Both clocks are read once. Wall-clock time is compared with the ticket's expiry. Elapsed
        // time schedules the alarm, which is unaffected by changes to the device clock, and is
        // what the stored expiration holds.
        long nowElapsed = SystemClock.elapsedRealtime();
        long nowRtc = System.currentTimeMillis();

        // if the timer is not expired yet, stop it and start again
        long currentExpirationTime = AppPreferences.getInstance(context).getTimerExpiration();
        if (currentExpirationTime > nowElapsed) {
            cancelTimer(context);
        }

        if (ticket.getCurrentState() == Ticket.TicketStatus.IN_TRANSIT) {
            long ticketExpiration = ticket.inTransitExpiredMillis();
            // When the expiry has already passed, no alarm is scheduled; the alert shows
            // immediately.
            if (ticketExpiration <= nowRtc) {
                // 2 minutes already expired, so show the alert right now
                Timber.d("Two minutes already expired, alerting now.");
                showExpiredAlert(context);
            } else {
                long amountRemaining = ticketExpiration - nowRtc;
                // Converts the wall-clock remainder to the elapsed timebase. Example: expiry
                // 1,000,120,000 and now 1,000,030,000 leave 90,000 ms; with elapsed now 5,000,000
                // the alarm is set for 5,090,000.
                long timerExpiration = nowElapsed + amountRemaining;

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // From KitKat on, set() may be deferred and batched, so setExact keeps the alarm
                // on time. Before KitKat, set() is already exact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerExpiration, createTimerIntent(context));
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerExpiration, createTimerIntent(context));
                }

                Timber.d("Started In Transit Timer...");

                // remember when the alarm fires (elapsed realtime)
                AppPreferences.getInstance(context).setTimerExpiration(timerExpiration);
            }
        } else {
            Timber.d("Not IN_TRANSIT, not starting timer.");
        }
    }

    /**
     * Cancels the timer that fires at 2 minutes.
     */
    public static void cancelTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createTimerIntent(context));
    }

    /**
     * The same component, request code 0 and flags 0 yield a matching PendingIntent each time.
     * That lets cancelTimer find the scheduled alarm, and a new schedule replaces the old one.
     */
    private static PendingIntent createTimerIntent(Context context) {
        Intent timerIntent = new Intent(context, InTransitTimer.class);
        return PendingIntent.getBroadcast(context, 0, timerIntent, 0);
    }

    /**
     * Any failure building the notification or playing the sound is only logged.
     */
    private static void showExpiredAlert(Context context) {
        try {
            Intent resultIntent = new Intent(context, MainDrawerActivity.class);
            resultIntent.putExtra(".fromVehicleNotification", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_bellnotifications)
                    .setContentTitle(context.getString(R.string.request_vehicle_on_its_way_alert_notification_title))
                    .setContentText(context.getString(R.string.request_vehicle_seriously_get_your_car))
                    .setContentIntent(pendingIntent)
                    .setVibrate(alertVibrationPattern)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true);

            // Id 1 keeps this alert separate from the in-transit notification with id 0.
            NotificationManagerCompat.from(context).notify(1, builder.build());

            MediaPlayer mp = MediaPlayer.create(context, R.raw.long_obnoxious_alert);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

            mp.start();
        } catch (Exception e) {
            Timber.e(e, "Failed playing In Transit Timer alert!");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // only alert if the ticket is still in transit
        Ticket ticket = Ticket.currentTicket(context);
        if (ticket == null) {
            Timber.w("No Ticket found!");
            return;
        }

        Timber.d("Two Minute In Transit Timer Expired!");
        // Cleared before the state check, so the stored expiration resets even when the ticket is
        // no longer in transit.
        AppPreferences.getInstance(context).setTimerExpiration(0);
        // The alarm fires regardless of state. The alert is shown only if the ticket is still in
        // transit at that moment.
        if (ticket.getCurrentState() == Ticket.TicketStatus.IN_TRANSIT) {
            showExpiredAlert(context);
        }
    }

}
