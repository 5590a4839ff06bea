package com.raltefen.parchemobile;

import android.os.Looper;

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

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import parche.server.ValetServer;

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

    /** Logs in through the app's own AccountService and stores the user as the login screen does. */
    public static Customer logIn(String email, String password) {
        final AtomicReference<Object> result = new AtomicReference<>();
        AccountService.login(RuntimeEnvironment.getApplication(), email, password, new ApiClient.ApiCallback<User>() {
            @Override public void onSuccess(User user) { result.set(user); }
            @Override public void onFailure(ParcheException e) { result.set(e); }
        });
        waitFor(() -> result.get() != null);
        Customer customer = (Customer) result.get();
        customer.setAsCurrentUser(RuntimeEnvironment.getApplication());
        return customer;
    }
}
