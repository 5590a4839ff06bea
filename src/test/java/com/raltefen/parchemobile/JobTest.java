package com.raltefen.parchemobile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import parche.server.ValetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app runs under Robolectric against a fresh REST server stand-in on
 * the address R.string.api_base_url names; the app's singletons start empty for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected ValetServer server;

    @Before
    public void startServer() throws Exception {
        for (String[] f : new String[][]{{"helpers.AppPreferences", "instance"},
                {"helpers.AccountCredentials", "instance"}, {"helpers.Analytics", "instance"},
                {"activity.BaseParcheActivity", "rideAlertPrintId"}}) {
            Field field = Class.forName("com.raltefen.parchemobile." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ButterKnife takes taps again once a posted runnable has run; a test may end before it does
        Field taps = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        taps.setAccessible(true);
        taps.set(null, true);
        server = ValetServer.start(ValetServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
        Braintree.setAcceptCards(false);
    }

    /** The events the Mixpanel library has stored to send, as JSON text. */
    public static String trackedEvents() {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        if (!db.exists()) return "";
        StringBuilder events = new StringBuilder();
        try (SQLiteDatabase open = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = open.rawQuery("SELECT data FROM events", null)) {
            while (rows.moveToNext()) events.append(rows.getString(0));
        }
        return events.toString();
    }

    /** Runs the main looper, where Retrofit's callbacks land, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper for a while, for calls whose absence is checked. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs one call of the app's api classes and gives its result, or the ParcheException it failed with. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<ApiClient.ApiCallback<T>> request) {
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new ApiClient.ApiCallback<T>() {
            @Override public void onSuccess(T value) { result.set(value); }
            @Override public void onFailure(ParcheException e) { result.set(e); }
        });
        waitFor(() -> result.get() != null);
        return (T) result.get();
    }

    /** Like call, for a call that has to succeed. */
    public static <T> T await(Consumer<ApiClient.ApiCallback<T>> request) {
        Object result = call(request);
        if (result instanceof ParcheException) throw new AssertionError(result);
        @SuppressWarnings("unchecked") T value = (T) result;
        return value;
    }

    /** Logs in through the app's own AccountService and stores the user as the login screen does. */
    public static Customer logIn(String email, String password) {
        Customer customer = (Customer) JobTest.<User>await(cb -> AccountService.login(RuntimeEnvironment.getApplication(), email, password, cb));
        customer.setAsCurrentUser(RuntimeEnvironment.getApplication());
        return customer;
    }

    /** A valet of Hotel Ames logs in through the API and moves the ticket on the app's ticket route. */
    public void valetMoves(String printId, String state) throws Exception {
        User valet = await(cb -> AccountService.login(RuntimeEnvironment.getApplication(), "valet.ames@example.com", "valetpass1", cb));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1/ticket/" + printId).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", ApiClient.authHeader(valet.auth_token));
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"state\":\"" + state + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** A field of an object, such as the server stand-in's state, whatever its access. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view under root that shows the text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
