/*
 * Robolectric tests cover how the app handles valet pushes, the in-transit and annoy-valet alarms
 * they set, and push-token registration. A push is reproduced as GCM delivers it: deliver() sends
 * the RECEIVE broadcast, idles the main looper so the receiver starts GcmIntentService, then
 * builds that service and runs handleIntent synchronously. deliverLatestPush replays the newest
 * push the server recorded, so valetMoves followed by it carries a status change to the device.
 * Alarms are looked up by the receiver class their PendingIntent targets, notifications by id, and
 * a notification is tapped by starting MainDrawerActivity with its content intent.
 */
package com.raltefen.parchemobile.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.activity.main.PartnerAndAnalyticsTest;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.helpers.AnnoyValetTimer;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.PushToken;
import com.raltefen.parchemobile.models.api.Ticket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import parche.server.ValetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24-27: push handling, the in-transit and annoy-valet alarms, push registration. */
public class PushTest extends JobTest {
    /** Overnight ticket of the valet's establishment: the customer can request it without a card. */
    private static final String TICKET = "12CHI0004";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs Dana in and opens the main screen, which registers the device for pushes. */
    private ActivityController<MainDrawerActivity> openMainScreen() {
        // The customer must be logged in before the activity starts, because registration only
        // happens for a logged-in customer.
        logIn("dana@example.com", "parking123");
        ActivityController<MainDrawerActivity> main = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        // Registration is asynchronous; the stored token is the sign it finished.
        waitFor(() -> AppPreferences.getInstance(app).getGcmRegistration() != null);
        return main;
    }

    /** Dana requests her car as Confirm & Pay does: the requested ticket becomes the current one. */
    private void requestCar() {
        Customer dana = Customer.currentCustomer(app);
        Ticket checkedIn = await(cb -> TicketService.checkTicketPrice(app, dana.getAuthToken(app), TICKET, 4f, cb));
        // The ticket returned by the request becomes current, so pushes for it match the current
        // ticket.
        JobTest.<Ticket>await(cb -> TicketService.requestVehicle(app, dana.getAuthToken(app), checkedIn, null, cb)).setAsCurrentTicket(app);
    }

    /** Dana's car is requested and on its way; the push reached the app. */
    private MainDrawerActivity carOnItsWay() throws Exception {
        MainDrawerActivity main = openMainScreen().get();
        requestCar();
        valetMoves(TICKET, "In Transit");
        // The In Transit status only reaches the app through the push the server recorded.
        deliverLatestPush();
        return main;
    }

    /** A push as GCM hands it to the app: the RECEIVE broadcast, then the service it starts. */
    private void deliver(String printId, String message) {
        Bundle extras = new Bundle();
        extras.putString("print_id", printId);
        extras.putString("message", message);
        // The category must be the app's package name for the receiver to match the broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras));
        // Idling lets the broadcast receiver run, which starts the service the next lines pick up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service is not started by Robolectric on its own, so handleIntent is called directly
        // and runs on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverLatestPush() {
        List<ValetServer.Push> pushes = server.pushes();
        // Only the newest push is replayed; it throws if the server has recorded none.
        ValetServer.Push push = pushes.get(pushes.size() - 1);
        deliver(push.printId, push.message);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches by the component class of the PendingIntent's saved intent, so the first
            // alarm for that receiver is returned.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    private Notification notification(int id) {
        // getNotification returns null once a notification with that id is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps a notification: the main screen starts with the notification's intent. */
    private static MainDrawerActivity tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent is replayed as a fresh activity launch, as the system would do on
        // tap.
        return Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
    }

    private static void assertOnRequestVehicle(MainDrawerActivity main) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RequestVehicleFragment);
    }

    @Test
    public void inTransitPushNotifiesOnceAndDeliveredClearsIt() throws Exception {
        MainDrawerActivity main = carOnItsWay();
        // After the push the current ticket's state is IN_TRANSIT and a ride alert fragment is
        // shown.
        assertEquals(Ticket.TicketStatus.IN_TRANSIT, Ticket.currentTicket(app).getCurrentState());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ride_alert"));
        Notification inTransit = notification(0);
        assertEquals("Your car is on its way", inTransit.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alarmOf(InTransitTimer.class));

        deliverLatestPush();
        // A repeated In Transit push leaves the same Notification object, so it does not notify
        // again.
        assertSame(inTransit, notification(0));

        valetMoves(TICKET, "Delivered");
        deliverLatestPush();
        assertEquals(Ticket.TicketStatus.DELIVERED, Ticket.currentTicket(app).getCurrentState());
        // Delivered cancels the in-transit notification and its alarm.
        assertNull(notification(0));
        assertNull(alarmOf(InTransitTimer.class));
    }

    @Test
    public void pushWithoutPrintIdOrWithNobodyLoggedInIsIgnored() throws Exception {
        // The first push arrives with nobody logged in, the second with a customer but no print
        // id; both must leave no ticket, notification or alarm.
        deliver(TICKET, "Your car is on its way");
        logIn("dana@example.com", "parking123");
        deliver(null, "Your car is on its way");
        assertNull(Ticket.currentTicket(app));
        assertNull(notification(0));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void inTransitAlarmAlertsLoudlyTwoMinutesAfterRetrievalAndOpensRequestVehicle() throws Exception {
        carOnItsWay();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(InTransitTimer.class);
        // Expected delay is retrieved_at + 120000 ms minus now, i.e. two minutes after retrieval.
        long expiresIn = Ticket.currentTicket(app).retrieved_at.getTime() + 120000 - System.currentTimeMillis();
        // Wall-clock and elapsed-realtime bases differ, so a 10000 ms tolerance is allowed.
        assertEquals(expiresIn, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 10000);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every created player reports a 5000 ms duration and is captured so its source and state
        // can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        alarms().fireAlarm(alarm);
        settle();

        Notification alert = notification(1);
        assertEquals(app.getString(R.string.request_vehicle_seriously_get_your_car), alert.extras.getString(Notification.EXTRA_TEXT));
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.long_obnoxious_alert);
        // The alert plays the raw long_obnoxious_alert resource through the package's
        // android.resource URI.
        assertEquals(DataSource.toDataSource(app, sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertOnRequestVehicle(tap(alert));
    }

    @Test
    public void requestedTicketAnnoysTheValetAfterEightMinutesUntilInTransit() throws Exception {
        ActivityController<MainDrawerActivity> main = openMainScreen();
        // Opening Request Vehicle first puts the hub on screen before the car is requested.
        PartnerAndAnalyticsTest.tap(main.get().findViewById(R.id.navigation_drawer), app.getString(R.string.menu_request_vehicle));
        requestCar();
        // Pause and resume make the hub see the Requested ticket and schedule the valet alarm.
        main.pause().resume();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(AnnoyValetTimer.class);
        // The alarm is due exactly 8 × 60 × 1000 = 480000 ms after now.
        assertEquals(8 * 60 * 1000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        // Sending the PendingIntent runs the receiver as if the alarm had fired.
        alarm.operation.send();
        settle();
        assertOnRequestVehicle(tap(notification(938)));

        valetMoves(TICKET, "In Transit");
        deliverLatestPush();
        // The In Transit push cancels the annoy-valet alarm.
        assertNull(alarmOf(AnnoyValetTimer.class));
    }

    @Test
    public void mainScreenRegistersThePushTokenAndRenewsItForANewAppVersion() throws Exception {
        ActivityController<MainDrawerActivity> main = openMainScreen();
        PushToken stored = AppPreferences.getInstance(app).getGcmRegistration();
        List<ValetServer.PushRegistration> onServer = server.pushTokens();
        assertEquals(1, onServer.size());
        // One token is registered on the server for the logged-in email, and the same id and token
        // are stored locally with version 1.
        assertEquals("dana@example.com", onServer.get(0).email);
        assertEquals(onServer.get(0).id, stored.id);
        assertEquals(onServer.get(0).token, stored.token);
        assertEquals(1, (int) stored.version);

        // An update: the new version gets a new token from Google
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Field issued = GoogleCloudMessaging.class.getDeclaredField("token");
        issued.setAccessible(true);
        // Clearing the static token field makes the next registration receive a different token.
        issued.set(null, null);
        // Resume triggers the version check; the wait then requires version 2, a single server
        // entry, and a token different from the old one.
        main.pause().resume();
        waitFor(() -> AppPreferences.getInstance(app).getGcmRegistration() != null
                && AppPreferences.getInstance(app).getGcmRegistration().version == 2 && server.pushTokens().size() == 1 && !server.pushTokens().get(0).token.equals(stored.token));
        assertEquals(server.pushTokens().get(0).token, AppPreferences.getInstance(app).getGcmRegistration().token);
    }

    @Test
    public void withNobodyLoggedInNoPushTokenIsRegistered() {
        // With no one logged in the activity still starts, but no token is registered or stored.
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        settle();
        assertTrue(server.pushTokens().isEmpty());
        assertNull(AppPreferences.getInstance(app).getGcmRegistration());
    }
}
