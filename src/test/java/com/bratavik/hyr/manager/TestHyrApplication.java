/*
 * Runs as the application in the Robolectric tests. Each onCreate replaces the shared in-process
 * HyrServer with a new one and writes its URL into the request URL preference before the app's own
 * start runs, so every request the app sends reaches that server. The static helpers act as a user
 * would: they store a logged-in user, open the main screen and tap visible text. They also answer
 * pickers and advance the paused main looper in small steps until a condition holds, because the
 * server replies on real time rather than on looper time.
 */
package com.bratavik.hyr.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.ui.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import hyrserver.HyrServer;

/**
 * The app's own start with the request URL setting pointed at a fresh in-process server stand-in.
 */
public class TestHyrApplication extends HyrApplication {
    /**
     * One server at a time for the whole JVM. onCreate stops the previous one before starting the
     * next, so each test gets fresh server state.
     */
    private static HyrServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null) {
                server.stop();
            }
            // It is started with 0 as the port, and the real address is read back through url()
            // below.
            server = HyrServer.start(0);
        } catch (Exception e) {
            // Any start failure aborts the application's creation, so no test runs against a
            // missing server.
            throw new IllegalStateException(e);
        }
        // Written before super.onCreate(), so the app's start already finds this URL in the
        // setting.
        PrefUtils.saveStringPreferences(this, "hyr_manager", "key_app_requesturl", server.url());
        super.onCreate();
    }

    public static HyrServer server() {
        return server;
    }

    /** Stores the server's user with this id as the logged-in user, as a login would. */
    public static void login(String userId) {
        // The deep copy keeps the server's own user record unchanged when organ is added to it
        // below.
        JsonObject user = server.find("users", "id", userId).deepCopy();
        // The user's company is looked up by the user's orgcode and nested under organ in the
        // stored JSON.
        user.add("organ", server.find("orgs", "orgcode", user.get("orgcode").getAsString()));
        PrefUtils.saveStringPreferences(getApplication(), "hyr_manager", "key_user_json", user.toString());
        // setUser(null) follows the save, so the application holds no user object from before this
        // login.
        getApplication().setUser(null);
    }

    /** The main screen as a user opens it: MainActivity, a tap on the tab and, unless null, on the sub-tab. */
    public static MainActivity open(String tab, String subTab) {
        // setup() takes the activity through create, start, resume and visible, so the tab bar is
        // laid out before the tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_indicator), tab);
        if (subTab != null) {
            // The sub-tab is searched in the whole window, not only under tab_indicator.
            tap(main.getWindow().getDecorView(), subTab);
        }
        return main;
    }

    /** The main screen's tab of this class. */
    public static <T> T tab(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the type and throws AssertionError when none
        // matches.
        for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return type.cast(tab);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** The refresh of a main tab's sub-tab that PushReceiver broadcasts to the main screen. */
    public static void refresh(int mainTab, int subTab) {
        // The same extras the main screen reads from a push: the main tab index and the sub-tab
        // index.
        getApplication().sendBroadcast(new Intent(MainActivity.ACTION_NAME)
                .putExtra(MainActivity.MAIN_TAB_INDEX, mainTab).putExtra(MainActivity.SUB_TAB_INDEX, subTab));
    }

    /**
     * Answers the picker the screen started last (SelectActivity) with one choice, as "result";
     * checks its request code unless that is -1.
     */
    public static void pick(android.app.Activity screen, int requestCode, java.io.Serializable choice) {
        // Takes the next start-for-result from the screen's queue, so each call consumes one
        // start.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // Masking keeps the low 16 bits. A code a fragment started with still matches, because the
        // support library packs the fragment index above those bits.
        if (requestCode != -1 && requestCode != (picker.requestCode & 0xffff)) {
            throw new AssertionError("picker started for request " + picker.requestCode);
        }
        java.util.ArrayList<java.io.Serializable> result = new java.util.ArrayList<java.io.Serializable>();
        result.add(choice);
        // The choice is wrapped in an ArrayList under "result". receiveResult delivers the answer
        // to the screen's onActivityResult with RESULT_OK.
        shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("result", result));
    }

    /** Taps the shown view with this text: a click, or a list or grid row's item click. */
    public static void tap(View root, String text) {
        // withText returns null for text that is not shown, so an absent label fails the test at
        // the isClickable call below.
        TextView view = withText(root, text);
        View row = view;
        // Climbs to the nearest clickable ancestor, but stops below an AdapterView so that a list
        // row uses the list's item click rather than a parent's click.
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // Only a row that is not itself clickable goes through the item-click path, with its own
        // position and id. A clickable row, or any clickable view, gets a plain click.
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
        // Stops at the direct child of a ListView. Text outside any ListView climbs to the root,
        // whose parent is not a View, and the cast fails.
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The pull-to-refresh list holding this view. */
    public static PullToRefreshListView pullList(View inside) {
        View view = inside;
        // Climbs from the given view, which may be the PullToRefreshListView itself. A view with
        // no such ancestor fails with a ClassCastException at the top.
        while (!(view instanceof PullToRefreshListView)) {
            view = (View) view.getParent();
        }
        return (PullToRefreshListView) view;
    }

    /** Pulls the list down as a user does and waits until the refresh has ended and settled. */
    public static void pullDown(PullToRefreshListView list) {
        // PULL_FROM_START makes the following setRefreshing(true) run the refresh as a pull from
        // the top of the list.
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list.setRefreshing(true);
        await(() -> !list.isRefreshing());
        // Refreshing has ended, but the list's reply handling and layout are given another 100 ms.
        idleFor(100);
    }

    /** The first shown view under root whose text is the given text, or null; of a pager of tabs, only the current tab. */
    public static TextView withText(View root, String text) {
        // isShown requires this view and every ancestor to be visible, so hidden copies of the
        // text are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return (TextView) root;
        }
        // A FragmentPagerAdapter pager can keep neighbouring pages attached. Searching only the
        // current item's view keeps text on another tab out of the match.
        if (root instanceof ViewPager && ((ViewPager) root).getAdapter() instanceof FragmentPagerAdapter) {
            ViewPager pager = (ViewPager) root;
            // The page is the view of the fragment that getItem returns for the current index; a
            // null view means this pager yields no match.
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            return page == null ? null : withText(page, text);
        }
        if (root instanceof ViewGroup) {
            // Children are searched depth-first in child order, so the first match in that order
            // wins.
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
        // The deadline is in wall-clock time, because replies arrive in real time while the looper
        // only advances when idled.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // After about five seconds the test fails instead of hanging.
                throw new AssertionError("timed out waiting");
            }
            idle();
        }
    }

    /** Idles the main looper for the given time, for replies that change nothing one could wait for. */
    public static void idleFor(long millis) {
        // The wait is wall-clock time; idleFor(100) runs about five idle steps, each at least 20
        // ms of real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    private static void idle() {
        // Each step advances 10 ms of main-looper time and then sleeps 10 ms of real time, so work
        // posted from other threads has time to arrive before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
