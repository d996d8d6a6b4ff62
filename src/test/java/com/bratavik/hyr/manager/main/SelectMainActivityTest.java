/*
 * Checks the server-backed pickers for a cooperating contact or for trucks, and also the image
 * pager. open logs in user 101 and writes the mode and title into SelectMainActivity's static
 * fields; these must be set before the build, because the activity is created during setup. It
 * then starts the picker for ORG001 and waits until a row from the server's list shows. The truck
 * test changes a server record between two openings and calls the list adapter directly to check
 * how a reused row is refilled.
 */
package com.bratavik.hyr.manager.main;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.task.ui.ImagePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Picking a cooperating contact or trucks from the server's lists, and the picture pager. */
@RunWith(RobolectricTestRunner.class)
public class SelectMainActivityTest {

    private Activity open(int mode, String title) {
        login("101");
        SelectMainActivity.currMode = mode;
        SelectMainActivity.currTitle = title;
        Intent intent = new Intent(HyrApplication.getApplication(), SelectMainActivity.class);
        intent.putExtra("follow_orgcode", "ORG001");
        final Activity activity = Robolectric.buildActivity(SelectMainActivity.class, intent).setup().get();
        // Rows arrive after the activity is built, so a tap made before the expected row appears
        // would find nothing; mode 0 looks for a contact label and every other mode looks for a
        // plate.
        await(() -> withText(activity.getWindow().getDecorView(), mode == 0 ? "远航车队" : "沪A12345") != null);
        return activity;
    }

    @Test
    public void picksOneCooperatingContact() {
        Activity activity = open(SelectMainActivity.MODE_SINGLE_CONTACT, "选择承运方");
        tap(activity.getWindow().getDecorView(), "远航车队");
        // A single pick finishes at once and returns the id and label of the tapped row.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("ORG002", result.getStringExtra("id"));
        assertEquals("远航车队", result.getStringExtra("value"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picksOneTruckWithItsDriverOrSeveralTrucks() {
        Activity activity = open(SelectMainActivity.MODE_SINGLE_TRUCK, "选择车辆");
        tap(activity.getWindow().getDecorView(), "粤B67890");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("T2", result.getStringExtra("id"));
        assertEquals("粤B67890", result.getStringExtra("value"));
        // The single-truck result also carries the driver's phone, name and team for the tapped
        // truck.
        assertEquals("13900000002", result.getStringExtra("driverphone"));
        assertEquals("钱师傅", result.getStringExtra("drivername"));
        assertEquals("远航车队", result.getStringExtra("driverteam"));

        // a recycled row shows neither the length nor the source of the truck it showed before
        server().find("trucks", "id", "T2").addProperty("length", "");
        server().find("trucks", "id", "T2").addProperty("fromtype", "9");
        // Reopening in multi mode loads the changed record afresh.
        activity = open(SelectMainActivity.MODE_MULTI_TRUCK, "选择车辆");
        View root = activity.getWindow().getDecorView();
        // The row holding that plate sits directly in the ListView, so its parent is the list.
        android.widget.ListView trucks = (android.widget.ListView) com.bratavik.hyr.manager.TestHyrApplication.row(root, "沪A12345").getParent();
        // A list with headers or footers wraps its adapter, and that shifts the positions;
        // unwrapping keeps getItem and getView on data positions.
        android.widget.Adapter adapter = trucks.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) trucks.getAdapter()).getWrappedAdapter() : trucks.getAdapter();
        int shown = -1;
        int bare = -1;
        // Finds each plate's position without relying on the order of the server's list.
        for (int i = 0; i < adapter.getCount(); i++) {
            String carnum = ((com.bratavik.hyr.manager.truck.entity.TruckInfo) adapter.getItem(i)).getCarnum();
            shown = "沪A12345".equals(carnum) ? i : shown;
            bare = "粤B67890".equals(carnum) ? i : bare;
        }
        // A row built fresh for the truck that still has a length shows non-empty length text.
        View recycled = adapter.getView(shown, null, trucks);
        assertTrue(((android.widget.TextView) recycled.findViewById(R.id.tv_length_type)).length() > 0);
        // Reusing that row for the truck whose length was emptied must clear both the text and the
        // iv_zijian image, instead of keeping the earlier truck's values.
        adapter.getView(bare, recycled, trucks);
        assertEquals("", ((android.widget.TextView) recycled.findViewById(R.id.tv_length_type)).getText().toString());
        assertEquals(null, ((android.widget.ImageView) recycled.findViewById(R.id.iv_zijian)).getDrawable());
        // Each tap toggles a truck: the first plate is picked, then the second, then the first is
        // dropped again, so only T2 is confirmed.
        tap(root, "沪A12345");
        tap(root, "粤B67890");
        tap(root, "沪A12345");
        tap(root, activity.getString(R.string.ok));
        assertEquals(Arrays.asList("T2"), shadowOf(activity).getResultIntent().getStringArrayListExtra("carsid"));
    }

    @Test
    public void pagesThroughPicturesWithTheirDescriptions() {
        Intent intent = new Intent(HyrApplication.getApplication(), ImagePagerActivity.class);
        intent.putExtra("images", new String[] {"drawable://" + R.drawable.icon, "drawable://" + R.drawable.r_other});
        // There is one description for two images, so the second page must show none instead of
        // repeating it.
        intent.putExtra("descriptions", new String[] {"回单"});
        Activity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(withText(root, "1/2") != null && withText(root, "回单") != null);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The counter follows the page, here 2 of 2, and the description shown on page one is
        // gone.
        assertTrue(withText(root, "2/2") != null && withText(root, "回单") == null);
    }
}
