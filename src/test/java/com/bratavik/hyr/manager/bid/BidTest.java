/*
 * Drives the bid screens end to end as user 101. Each test opens the bid sub-tab and waits until
 * both seeded bids are listed, then taps, picks and reads back what the screens show and what the
 * server recorded. host holds the main screen. open taps a row and builds the detail screen from
 * the intent the tap started, so every further screen gets the extras the app itself packed. The
 * server is checked through find and through the method names recorded in calls.
 */
package com.bratavik.hyr.manager.bid;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.pick;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.bid.ui.BidDetailActivity;
import com.bratavik.hyr.manager.bid.ui.BidHistoryActivity;
import com.bratavik.hyr.manager.bid.ui.BidTaskActivity;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.main.ui.BaseActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.task.ui.CreateTaskActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;

/** The fleet tab's bids: list and filters, detail, quoting, the history and the winner, a bid's tasks. */
@RunWith(RobolectricTestRunner.class)
public class BidTest {
    /**
     * Holds the MainActivity that openBids builds; typed as BaseActivity, where setGuideLayout is
     * called.
     */
    private BaseActivity host;

    @Before
    public void openBids() {
        login("101");
        host = TestHyrApplication.open("车辆", "竞价");
        // Waiting for both names means the first list reply has arrived before any test body runs.
        await(() -> shown("远航车队") != null && shown("顺达物流") != null);
    }

    private View shown(String text) {
        return withText(host.getWindow().getDecorView(), text);
    }

    private Activity open(String orgname) {
        tap(host.getWindow().getDecorView(), orgname);
        // Pops the start the tap caused; the assertion checks that a bid row leads to the detail
        // screen.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BidDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BidDetailActivity.class, intent).setup().get();
    }

    @Test
    public void theFirstVisitShowsTheGuideOnce() {
        // On the first visit the guide is the latest dialog right after setup.
        android.app.Dialog guide = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.iv_ok).performClick();
        assertTrue(!guide.isShowing());
        assertTrue(com.bratavik.hyr.manager.common.utils.GuideHelper.activityIsGuided(host,
                com.bratavik.hyr.manager.bid.ui.BidFragment.class.getName()));
        // Asking for the same guide again after it was marked guided opens no new dialog, so the
        // latest is still the old one.
        host.setGuideLayout(com.bratavik.hyr.manager.bid.ui.BidFragment.class.getName(), 0);
        assertEquals(guide, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void listsBidsWithStatusBadgeAndCountdown() {
        // The status badge text "1" must be visible somewhere on the tab.
        assertNotNull(shown("1"));
        // getRootView is the window's root, so this reads the first countdown found there, not
        // necessarily the one in the named row.
        assertTrue(((android.widget.TextView) shown("远航车队").getRootView().findViewById(R.id.tv_bid_countdown))
                .getText().length() > 0);
        // Exactly one list request so far: opening the tab fetched the list once.
        assertEquals("1", server().calls.stream().filter("hyr.mobile.exchangeList"::equals).count() + "");

        // a row handed back for reuse stops its countdown
        android.widget.ListView list = (android.widget.ListView) TestHyrApplication.row(host.getWindow().getDecorView(), "远航车队").getParent();
        // The pull-to-refresh list wraps the app's adapter; unwrapping gives positions without the
        // header.
        android.widget.Adapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int running = 0;
        // Finds the adapter position of the other company's bid by its organisation name.
        while (!"远航车队".equals(((com.bratavik.hyr.manager.bid.entity.Exchange) adapter.getItem(running)).getOrgname())) {
            running++;
        }
        // Asking for the same position again with the first view as convertView is how the list
        // reuses a row. Afterwards the old view's countdown must no longer be driven.
        View discarded = adapter.getView(running, null, list);
        adapter.getView(running, discarded, list);
        android.widget.TextView countdown = (android.widget.TextView) discarded.findViewById(R.id.tv_bid_countdown);
        countdown.setText("x");
        // More than a minute of looper time passes. Any countdown still bound to this TextView
        // would have overwritten "x".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("x", countdown.getText().toString());
    }

    @Test
    public void theDetailsCountdownStopsWithTheScreen() {
        tap(host.getWindow().getDecorView(), "远航车队");
        org.robolectric.android.controller.ActivityController<BidDetailActivity> screen =
                Robolectric.buildActivity(BidDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        android.widget.TextView countdown = (android.widget.TextView) screen.get().findViewById(R.id.tv_bid_countdown);
        // Waits until the countdown has started before stopping the screen, so the check below is
        // meaningful.
        await(() -> countdown.length() > 0);
        // Pausing, stopping and destroying the detail screen must end its countdown; this is
        // checked the same way as the list row.
        screen.pause().stop().destroy();
        countdown.setText("x");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("x", countdown.getText().toString());
    }

    @Test
    public void filtersByOwnerCityAndLengthOnlineAndOffline() {
        View root = host.getWindow().getDecorView();
        // The "mine" filter keeps only the own company's bid.
        tap(root, "我发起的");
        await(() -> shown("远航车队") == null && shown("顺达物流") != null);
        tap(root, "全部");
        await(() -> shown("远航车队") != null);

        tap(root, "始发地");
        // The origin picker must have been started with request code 41; the chosen city leaves
        // only the other company's bid.
        pick(host, 41, new City("4401", "2", "广州"));
        await(() -> shown("顺达物流") == null && shown("远航车队") != null);

        tap(root, "全部");
        await(() -> shown("顺达物流") != null);
        tap(root, "车长");
        // The length picker uses request code 43. Online, this choice drops the other company's
        // bid and keeps the own one.
        pick(host, 43, new SelectInfo(4, "0", "多车", 0));
        await(() -> shown("远航车队") == null && shown("顺达物流") != null);

        ConnectivityManager network = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tab filter its cached bids itself instead of asking the
        // server.
        shadowOf(network).setActiveNetworkInfo(null);
        // offline the names are matched as text: no cached bid's length is 多车
        tap(root, "车长");
        pick(host, 43, new SelectInfo(4, "0", "多车", 0));
        // The same choice offline matches no cached bid by text, so the own bid disappears too.
        await(() -> shown("顺达物流") == null);
        tap(root, "车长");
        // A length whose text matches the other bid's cached length keeps only that bid.
        pick(host, 43, new SelectInfo(1, "L096", "9.6", 0));
        await(() -> shown("顺达物流") == null && shown("远航车队") != null);

        // an offline pull-down with no filter change gives back paging both ways
        PullToRefreshListView bids = TestHyrApplication.pullList(TestHyrApplication.row(root, "远航车队"));
        TestHyrApplication.pullDown(bids);
        // After the offline pull the list is left in BOTH mode.
        assertEquals(PullToRefreshBase.Mode.BOTH, bids.getMode());
    }

    @Test
    public void quotesOnAnotherCompanysBidWithTheKeypad() {
        // The other company's bid, on which the user may quote.
        Activity detail = open("远航车队");
        View root = detail.getWindow().getDecorView();
        // The contact's name appearing means the detail reply has arrived.
        await(() -> withText(root, "李队长") != null);
        EditText price = (EditText) detail.findViewById(R.id.et_bid_detail_input);

        tap(root, "我要出价");
        tap(root, "确定");
        // Confirming with an empty price opens no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Keypad trace: 0 is dropped as a leading zero, 3 gives "3", 00 gives "300", 5 gives
        // "3005", delete gives "300", and 0 gives "3000".
        for (String key : new String[] {"0", "3", "00", "5", "删除", "0"}) {
            tap(root, key);
        }
        assertEquals("3000", price.getText().toString());
        tap(root, "确定");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the confirmation sends the quote, and the detail screen then finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(detail::isFinishing);
        JsonObject quote = server().find("quotes", "price", "3000");
        // The quote is stored under the quoting user's company.
        assertEquals("ORG001", quote.get("orgcode").getAsString());

        detail.findViewById(R.id.iv_bid_detail_call).performClick();
        // The call icon dials the bid's contact through a tel: URI.
        assertEquals("tel:13800000002", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void marksTheWinnerOfMyBidAndMakesATaskFromIt() {
        // The own company's bid, which can receive quotes and pick a winner.
        Activity detail = open("顺达物流");
        View root = detail.getWindow().getDecorView();
        // The quoted price appearing means the detail reply has arrived.
        await(() -> withText(root, "3200元") != null);
        // No task link is shown while the bid has no winner.
        assertTrue(!detail.findViewById(R.id.tv_bid_detail_show_task).isShown());
        tap(root, "拨打电话");
        assertEquals("tel:13900000002", shadowOf(detail).getNextStartedActivity().getDataString());

        tap(root, "出价历史");
        // History is started for result, so its outcome is handed back to the detail screen by
        // hand below.
        ShadowActivity.IntentForResult history = shadowOf(detail).getNextStartedActivityForResult();
        Activity quotes = Robolectric.buildActivity(BidHistoryActivity.class, history.intent).setup().get();
        View list = quotes.getWindow().getDecorView();
        await(() -> withText(list, "粤B67890") != null);
        tap(list, "电话");
        assertEquals("tel:13900000002", shadowOf(quotes).getNextStartedActivity().getDataString());
        tap(list, "选为中标");
        // The choose button disappears once a winner is set, and the server stores quote Q1 as the
        // winner of bid E2.
        await(() -> withText(list, "选为中标") == null);
        assertEquals("Q1", server().find("exchanges", "id", "E2").get("winBidOperatinId").getAsString());

        // Passes on the history screen's own result code and intent, as the system would when it
        // closes.
        shadowOf(detail).receiveResult(history.intent, shadowOf(quotes).getResultCode(), shadowOf(quotes).getResultIntent());
        await(() -> detail.findViewById(R.id.btn_bid_detail_task).isShown());
        // Clears starts still queued from earlier taps, so the next one popped is the task
        // screen's.
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.btn_bid_detail_task).performClick();
        Intent task = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), task.getComponent().getClassName());
        // Mode 1 is what the detail screen sends when it opens the task screen from a bid.
        assertEquals(1, task.getIntExtra("mode", 0));
        // the winner's company reaches the task screen through the parcel
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the intent to a Parcel and reading it back runs BidInfo's parcel code, which an
        // in-memory intent would never run.
        task.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader the extras could not rebuild BidInfo.
        delivered.setExtrasClassLoader(com.bratavik.hyr.manager.bid.entity.BidInfo.class.getClassLoader());
        assertEquals("ORG002", ((com.bratavik.hyr.manager.bid.entity.BidInfo) delivered.getParcelableExtra("bidInfo")).getOrgcode());
    }

    @Test
    public void myBidWithoutQuotesSaysSo() {
        // Removing quote Q1 leaves the own bid with no quotes before its detail opens.
        server().array("quotes").remove(server().find("quotes", "id", "Q1"));
        Activity detail = open("顺达物流");
        await(() -> withText(detail.getWindow().getDecorView(), "暂无报价") != null);
    }

    @Test
    public void aBidsTasks() {
        // The task list is opened directly for bid E9, with no tap on the main screen.
        Intent intent = new Intent(HyrApplication.getApplication(), BidTaskActivity.class).putExtra("bid_id", "E9");
        Activity tasks = Robolectric.buildActivity(BidTaskActivity.class, intent).setup().get();
        await(() -> withText(tasks.getWindow().getDecorView(), "浦东新区张江路1号") != null);
    }
}
