/*
 * Receives pushes from Google Cloud Messaging and turns them into ticket updates and alerts.
 * onHandleIntent passes non-empty data messages to handlePush, which checks for a logged-in user,
 * fetches the ticket named by the push, stores and broadcasts it, then acts on its state. An
 * IN_TRANSIT ticket raises a notification and starts InTransitTimer once per ticket, tracked by an
 * id in a private preferences file. A DELIVERED ticket removes that notification, cancels the
 * timer and clears the id.
 */
package com.raltefen.parchemobile.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.User;

import timber.log.Timber;

/**
 * Service that handles received gcm push messages. The actual work of handling received pushes is
 * done in the {@link #handlePush(android.os.Bundle)} method below. If a push arrives for the
 * currently logged in user, an api call to fetch the ticket json data takes place.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // The name is used for the IntentService worker thread.
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the ticket fetch inside
     * handlePush can return its result directly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Other message types, or a message without extras, are skipped but still reach the wake
        // lock release below.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            Timber.i("Pushed: " + extras.toString());
            handlePush(extras);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handlePush(Bundle extras) {
        Context context = this;

        // only handle push messages if the user is actually logged in
        User user = AppPreferences.getInstance(context).getCurrentUser();
        if (user == null || user.getAuthToken(context) == null) {
            Timber.w("Push received, but user not logged in!");
            return;
        }

        String ticketId = extras.getString("print_id");
        if (ticketId == null) {
            Timber.d("Push received, but no 'print_id' field present!");
            return;
        }

        // Any exception from the fetch or the steps after it is logged and dropped, so the wake
        // lock is still released.
        try {
            String auth = user.auth_token;
            Ticket ticket = TicketService.fetchTicket(context, auth, ticketId);
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            appPreferences.setCurrentTicket(ticket);

            // let the rest of the app know about the updated ticket
            ParcheApplication.post(new TicketAvailableEvent(ticket));

            switch (ticket.getCurrentState()) {
                case IN_TRANSIT:
                    // Repeats are detected by ticket id. Once a first IN_TRANSIT push has stored
                    // ticket 42, a second push for 42 is ignored, so the alert and timer start
                    // once. DELIVERED resets the stored id, so the same ticket can alert again
                    // later.
                    if (ticketId.equals(getLastInTransitTicketId())) {
                        Timber.d("Ignoring repeated IN_TRANSIT push.");
                    } else {
                        saveLastInTransitTicketId(ticketId); // dedupe pushes

                        appPreferences.setDidReceiveInTransitNotification(true);
                        String message = extras.getString("message");
                        showVehicleNotification(message); // alert
                        InTransitTimer.startTimer(context);
                    }
                    break;
                case DELIVERED:
                    // Id 0 is the id that showVehicleNotification posts under.
                    cancelNotification(0);
                    InTransitTimer.cancelTimer(context);
                    saveLastInTransitTicketId(null);
                    break;
                // Other states leave the notification, timer and stored id as they are.
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to fetch Ticket!");
        }
    }

    /**
     * Returns null when no in-transit push has been recorded or the id was cleared.
     */
    private String getLastInTransitTicketId() {
        SharedPreferences prefs = getSharedPreferences("GcmService", Context.MODE_PRIVATE);
        return prefs.getString("lastInTransitNotificationTicketId", null);
    }

    private void saveLastInTransitTicketId(String ticketId) {
        SharedPreferences prefs = getSharedPreferences("GcmService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastInTransitNotificationTicketId", ticketId);
        editor.apply();
    }

    /**
     * Tapping opens MainDrawerActivity with the from-vehicle-notification extra. SINGLE_TOP lets
     * an instance already on top receive it instead of starting a new one, and FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing pending intent with request code 0.
     */
    private void showVehicleNotification(String message) {
        Context context = this;

        Intent resultIntent = new Intent(context, MainDrawerActivity.class);
        resultIntent.putExtra(".fromVehicleNotification", true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_bellnotifications)
                .setContentTitle(getString(R.string.request_vehicle_on_its_way_alert_notification_title))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setVibrate(InTransitTimer.alertVibrationPattern)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // The fixed id 0 makes a new vehicle notification replace the earlier one.
        // InTransitTimer's expiry alert uses id 1, so it shows alongside this one.
        NotificationManagerCompat.from(context).notify(0, builder.build());
    }

    private void cancelNotification(int id) {
        NotificationManagerCompat.from(this).cancel(id);
    }

}
