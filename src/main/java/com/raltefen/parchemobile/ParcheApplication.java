package com.raltefen.parchemobile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import timber.log.Timber;

/**
 * Holds the app's one event bus (main thread only), a main-thread Handler and the error log.
 * Every member is static, since no caller holds the instance.
 */
public class ParcheApplication extends Application {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ParcheApplication instance;

    // Made in onCreate, so each start of the application begins with no subscribers.
    private static Bus bus;

    public static ParcheApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        bus = new Bus(ThreadEnforcer.MAIN);
        // Uproot first, so a second onCreate in the same process does not log every line twice.
        Timber.uprootAll();
        Timber.plant(new Timber.DebugTree());
    }

    /**
     * A second register of the same object is logged, not thrown.
     */
    public static void register(Object subscriber) {
        try {
            bus.register(subscriber);
        } catch (IllegalArgumentException e) {
            logError("Bus register: " + e.getMessage());
        }
    }

    /**
     * Unregistering an object that is not registered is logged, not thrown.
     */
    public static void unregister(Object subscriber) {
        try {
            bus.unregister(subscriber);
        } catch (IllegalArgumentException e) {
            logError("Bus unregister: " + e.getMessage());
        }
    }

    /**
     * Subscribers always get the event on the main thread; a post from another thread is handed
     * to the main thread first.
     */
    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }

    /**
     * Logs an unexpected state. Never throws.
     */
    public static void logError(String message) {
        Timber.e(message);
    }
}
