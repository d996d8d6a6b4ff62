package com.bratavik.hyr.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import android.support.v4.app.Fragment;

import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.ui.BaseActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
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

    /** Stores the server's user with this id as the logged-in user, as a login would. */
    public static void login(String userId) {
        JsonObject user = server.find("users", "id", userId).deepCopy();
        user.add("organ", server.find("orgs", "orgcode", user.get("orgcode").getAsString()));
        PrefUtils.saveStringPreferences(getApplication(), "hyr_manager", "key_user_json", user.toString());
        getApplication().setUser(null);
    }

    /** The first commit's BaseActivity hosting a main tab's fragment, as MainActivity would. */
    public static BaseActivity host(Fragment tab) {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    /**
     * Answers the picker the screen started last (SelectActivity) with one choice, as "result";
     * checks its request code unless that is -1.
     */
    public static void pick(android.app.Activity screen, int requestCode, java.io.Serializable choice) {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        if (requestCode != -1 && requestCode != (picker.requestCode & 0xffff)) {
            throw new AssertionError("picker started for request " + picker.requestCode);
        }
        java.util.ArrayList<java.io.Serializable> result = new java.util.ArrayList<java.io.Serializable>();
        result.add(choice);
        shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("result", result));
    }

    /** Taps the shown view with this text: a click, or a list or grid row's item click. */
    public static void tap(View root, String text) {
        TextView view = withText(root, text);
        View row = view;
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.isClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        // lets the screen lay out what the tap changed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list row holding the shown view with this text. */
    public static View row(View root, String text) {
        View view = withText(root, text);
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The first shown view under root whose text is the given text, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
