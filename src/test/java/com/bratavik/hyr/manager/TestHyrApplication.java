package com.bratavik.hyr.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratavik.hyr.manager.common.utils.PrefUtils;

import java.util.function.BooleanSupplier;

import hyrserver.HyrServer;

/**
 * The app's own start with the request URL setting pointed at a fresh in-process server stand-in.
 */
public class TestHyrApplication extends HyrApplication {
    private static HyrServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null) {
                server.stop();
            }
            server = HyrServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PrefUtils.saveStringPreferences(this, "hyr_manager", "key_app_requesturl", server.url());
        super.onCreate();
    }

    public static HyrServer server() {
        return server;
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
        }
    }

    /** Idles the main looper for the given time, for replies that change nothing one could wait for. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
