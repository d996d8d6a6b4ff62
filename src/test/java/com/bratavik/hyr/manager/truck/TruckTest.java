/*
 * Drives the fleet tab's truck list, and the screens it opens, under Robolectric against a fake
 * server. Tests edit the server's "trucks", "tasks", "messages" and "relations" arrays, and its
 * calls list records each API method the app requests. openTrucks logs in as user 101, opens the
 * main activity on the "车辆" tab and waits until the three seeded trucks T1, T2 and T3 show by
 * plate. A screen the app starts is captured with started(), rebuilt with Robolectric from that
 * intent, and its result is fed back with receiveResult, so every step of a flow runs on the
 * intents the app itself builds. Checks go through await, because loads finish after the taps that
 * start them.
 */
package com.bratavik.hyr.manager.truck;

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
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.common.utils.GuideHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.main.ui.BaseActivity;
import com.bratavik.hyr.manager.service.map.TruckMapActivity;
import com.bratavik.hyr.manager.service.push.PushReceiver;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.task.ui.CreateTaskActivity;
import com.bratavik.hyr.manager.truck.ui.AdvancedSearchActivity;
import com.bratavik.hyr.manager.truck.ui.EditCheduiTruckActivity;
import com.bratavik.hyr.manager.truck.ui.MessageActivity;
import com.bratavik.hyr.manager.truck.ui.TruckChatActivity;
import com.bratavik.hyr.manager.truck.ui.TruckDetailActivity;
import com.bratavik.hyr.manager.truck.ui.TruckFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;

/** The fleet tab's trucks: list and filters, joining, favourites, authorisation, detail, map, chat, messaging, editing. */
@RunWith(RobolectricTestRunner.class)
public class TruckTest {
    /**
     * The main activity opened on the fleet tab; its decor view is the root that shown(), row()
     * and tap() search.
     */
    private BaseActivity host;

    @Before
    public void openTrucks() {
        login("101");
        host = TestHyrApplication.open("车辆", null);
        // All three plates showing means the list's first load has finished, which the row lookups
        // and counts in the tests rely on.
        await(() -> shown("沪A12345") != null && shown("粤B67890") != null && shown("苏E24680") != null);
    }

    private View shown(String text) {
        return withText(host.getWindow().getDecorView(), text);
    }

    /**
     * Returns the list row showing the given plate, so a test can click the buttons inside that
     * row.
     */
    private View row(String carnum) {
        return TestHyrApplication.row(host.getWindow().getDecorView(), carnum);
    }

    /**
     * Takes the next activity the given screen started for a result, asserts that it is the
     * expected class and returns it, so its intent can build that screen and its result can later
     * be sent back.
     */
    private ShadowActivity.IntentForResult started(Activity from, Class<?> screen) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /**
     * Taps a plate in the host's list and builds the detail screen from the intent the list
     * started.
     */
    private Activity detail(String carnum) {
        tap(host.getWindow().getDecorView(), carnum);
        ShadowActivity.IntentForResult next = started(host, TruckDetailActivity.class);
        return Robolectric.buildActivity(TruckDetailActivity.class, next.intent).setup().get();
    }

    @Test
    public void pagesThroughTheList() {
        // Nine copies of T1 with new ids and plates make twelve trucks, two more than the ten a
        // page holds.
        for (int i = 0; i < 9; i++) {
            com.google.gson.JsonObject copy = server().find("trucks", "id", "T1").deepCopy();
            copy.addProperty("id", "X" + i);
            copy.addProperty("carnum", "浙A0000" + i);
            server().array("trucks").add(copy);
        }
        PullToRefreshListView trucks = (PullToRefreshListView) host.findViewById(R.id.listview_truck);
        ListView list = trucks.getRefreshableView();
        TestHyrApplication.refresh(1, 0);
        // The adapter counts two rows beyond the trucks, so 10 + 2 means exactly one full page.
        await(() -> list.getAdapter().getCount() == 10 + 2);
        // the state a user's pull-up leaves the list in
        org.robolectric.util.ReflectionHelpers.setField(trucks, "mCurrentMode", PullToRefreshBase.Mode.PULL_FROM_END);
        // Refreshing while in pull-from-end mode loads the next page, adding the last two trucks
        // for 12 + 2.
        trucks.setRefreshing(true);
        await(() -> list.getAdapter().getCount() == 12 + 2);
        // a push refresh after paging reloads the first page
        TestHyrApplication.refresh(1, 0);
        await(() -> list.getAdapter().getCount() == 10 + 2);
    }

    @Test
    public void theFirstVisitShowsTheFleetGuideOnce() {
        // On the first visit the guide dialog is already showing when setup ends.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.iv_ok).performClick();
        // Confirming the guide records the truck fragment as guided in persistent state.
        assertTrue(GuideHelper.activityIsGuided(host, TruckFragment.class.getName()));
        tap(host.findViewById(R.id.tab_indicator), "市场");
        tap(host.findViewById(R.id.tab_indicator), "车辆");
        // Leaving for the market tab and coming back opens no new dialog: the latest dialog is
        // still the guide.
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }

    @Test
    public void filtersAndAdvancedSearch() {
        View root = host.getWindow().getDecorView();
        // "我的收藏" toggles a favourites-only filter; the first tap hides T2 and keeps T1, and the
        // second tap brings T2 back.
        tap(root, "我的收藏");
        await(() -> shown("粤B67890") == null && shown("沪A12345") != null);
        tap(root, "我的收藏");
        await(() -> shown("粤B67890") != null);
        tap(root, "位置");
        ShadowActivity.IntentForResult position = started(host, SelectActivity.class);
        // Waits for the city sync preference to read 1 before building the selector, so the
        // selector is built only after that sync has finished.
        await(() -> PrefUtils.getIntPreference(host, "hyr_manager", "key_sys_city_sync", -1) == 1);
        Activity cities = Robolectric.buildActivity(SelectActivity.class, position.intent).setup().get();
        // Picks "上海市" under "上海", goes back, then picks "苏州" under "江苏" and confirms; the list
        // then keeps T1 and T3 and hides T2.
        tap(cities.getWindow().getDecorView(), "上海");
        tap(cities.getWindow().getDecorView(), "上海市");
        cities.findViewById(R.id.selector_back).performClick();
        tap(cities.getWindow().getDecorView(), "江苏");
        tap(cities.getWindow().getDecorView(), "苏州");
        cities.findViewById(R.id.selector_ok).performClick();
        shadowOf(host).receiveResult(position.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        await(() -> shown("粤B67890") == null && shown("沪A12345") != null && shown("苏E24680") != null);
        // "全部车辆" shows T1 again before the source filter is applied.
        tap(root, "全部车辆");
        await(() -> shown("沪A12345") != null);
        tap(root, "来源");
        // A source pick that must hide T1 and keep T3.
        pick(host, 16, new SelectInfo(2, "1", "关注", 0));
        await(() -> shown("沪A12345") == null && shown("苏E24680") != null);

        tap(root, "高级搜索");
        ShadowActivity.IntentForResult search = started(host, AdvancedSearchActivity.class);
        Activity form = Robolectric.buildActivity(AdvancedSearchActivity.class, search.intent).setup().get();
        ((EditText) form.findViewById(R.id.et_search_carnum)).setText("沪A");
        tap(form.getWindow().getDecorView(), "搜索");
        // The result is delivered with no data intent, yet the list must filter to the plate
        // prefix typed in the form.
        shadowOf(host).receiveResult(search.intent, shadowOf(form).getResultCode(), null);
        await(() -> shown("沪A12345") != null && shown("粤B67890") == null && shown("苏E24680") == null);
    }

    @Test
    public void approvesAJoinFromTheListAndFavouritesAndAuthorises() {
        // an authorised truck's place is in the text colour, an unauthorised one's in grey
        assertEquals(host.getResources().getColor(R.color.text_color),
                ((android.widget.TextView) row("沪A12345").findViewById(R.id.tv_truck_position)).getCurrentTextColor());
        assertEquals(host.getResources().getColor(R.color.text_color_grey),
                ((android.widget.TextView) row("苏E24680").findViewById(R.id.tv_truck_position)).getCurrentTextColor());
        // Approving T3's join from its row sets its fromtype to 2 on the server.
        row("苏E24680").findViewById(R.id.bt_agree_join).performClick();
        await(() -> "2".equals(server().find("trucks", "id", "T3").get("fromtype").getAsString()));

        // Favouriting T2 from its row shows a success toast and sets its favourite flag to 1 on
        // the server.
        row("粤B67890").findViewById(R.id.iv_collect_truck).performClick();
        await(() -> "收藏车辆成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server().find("trucks", "id", "T2").get("favourite").getAsString());

        // Asking T3 for location authorisation sets isauth to 1 on the server, and the list then
        // shows the auth_processing text.
        row("苏E24680").findViewById(R.id.iv_dingwei).performClick();
        await(() -> "发起授权成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server().find("trucks", "id", "T3").get("isauth").getAsString());
        await(() -> shown(host.getString(R.string.auth_processing)) != null);
    }

    @Test
    public void detailShowsTheTruckItsTasksCallsAndRejectsAJoin() {
        Activity detail = detail("沪A12345");
        View root = detail.getWindow().getDecorView();
        await(() -> withText(root, "赵师傅") != null && withText(root, "浦东新区张江路1号") != null);
        // The call button starts a dial intent for the driver's phone number.
        detail.findViewById(R.id.iv_call).performClick();
        assertEquals("tel:13900000001", shadowOf(detail).getNextStartedActivity().getDataString());
        // Creating a task from the detail passes the truck's id, T1, to the task form.
        detail.findViewById(R.id.bt_create_truck).performClick();
        ShadowActivity.IntentForResult task = started(detail, CreateTaskActivity.class);
        assertEquals("T1", task.intent.getStringExtra("truckid"));
        detail.findViewById(R.id.iv_dingwei).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(TruckMapActivity.class.getName(), map.getComponent().getClassName());

        // T3 has not yet joined, so its detail shows a reject button; rejecting removes T3 from
        // the server.
        Activity pending = detail("苏E24680");
        await(() -> pending.findViewById(R.id.bt_reject).isShown());
        pending.findViewById(R.id.bt_reject).performClick();
        await(() -> server().find("trucks", "id", "T3") == null);
    }

    @Test
    public void aTruckNotInTheCacheIsBuiltFromTheServerWithItsTasksAndMenu() throws Exception {
        // Gives T2 a task of its own, K3, with a distinct from-address, so the detail's task list
        // can be checked for it.
        com.google.gson.JsonObject task = server().find("tasks", "id", "K1").deepCopy();
        task.addProperty("id", "K3");
        task.addProperty("truckid", "T2");
        task.addProperty("fromaddress", "白云区太和镇");
        server().array("tasks").add(task);
        // Removing T2 from the local cache forces the detail, opened by id alone, to build the
        // truck from the server; its driver's name and K3's address both showing mean the truck
        // and its tasks were fetched.
        com.bratavik.hyr.manager.common.utils.DbHelper.getDbUtils((short) 1)
                .deleteById(com.bratavik.hyr.manager.truck.entity.TruckInfo.class, "T2");
        Activity detail = Robolectric.buildActivity(TruckDetailActivity.class,
                new Intent(HyrApplication.getApplication(), TruckDetailActivity.class).putExtra("id", "T2")).setup().get();
        await(() -> withText(detail.getWindow().getDecorView(), "钱师傅") != null);
        await(() -> withText(detail.getWindow().getDecorView(), "白云区太和镇") != null);
        // Menu item 0 opens the edit screen, which shows the menu works for a truck built this
        // way.
        menuItem(detail, 0);
        started(detail, EditCheduiTruckActivity.class);
    }

    @Test
    public void editsAndDeletesATruckAndTheListReloads() {
        // Gives T2 the task K3, whose address is checked again after the edit reloads the truck.
        com.google.gson.JsonObject task = server().find("tasks", "id", "K1").deepCopy();
        task.addProperty("id", "K3");
        task.addProperty("truckid", "T2");
        task.addProperty("fromaddress", "白云区太和镇");
        server().array("tasks").add(task);
        Activity detail = detail("粤B67890");
        await(() -> withText(detail.getWindow().getDecorView(), "钱师傅") != null);
        // Tapping the plate again makes the list start another detail intent; that captured intent
        // is the one the detail's final result is returned against.
        tap(host.getWindow().getDecorView(), "粤B67890");
        ShadowActivity.IntentForResult opened = started(host, TruckDetailActivity.class);
        menuItem(detail, 0);
        ShadowActivity.IntentForResult edit = started(detail, EditCheduiTruckActivity.class);
        Activity form = Robolectric.buildActivity(EditCheduiTruckActivity.class, edit.intent).setup().get();
        ((EditText) form.findViewById(R.id.et_truck_remark)).setText("周末休息");
        // Saving finishes the form; its result goes to the detail, which then shows the new
        // remark, and the server stores it.
        tap(form.getWindow().getDecorView(), form.getString(R.string.save));
        await(form::isFinishing);
        shadowOf(detail).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        await(() -> withText(detail.getWindow().getDecorView(), "周末休息") != null);
        assertEquals("周末休息", server().find("trucks", "id", "T2").get("remark").getAsString());
        // the detail fetches the edited truck again and still shows its task
        await(() -> server().calls.stream().filter("hyr.mobile.truckShow"::equals).count() == 2);
        // The idle lets the second load settle, after which K3's address must still be listed.
        TestHyrApplication.idleFor(300);
        assertNotNull(withText(detail.getWindow().getDecorView(), "白云区太和镇"));

        // Menu item 1 deletes the truck on the server, and the detail then finishes.
        menuItem(detail, 1);
        await(() -> server().find("trucks", "id", "T2") == null);
        await(detail::isFinishing);
        shadowOf(host).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // With the detail's result back in the host, the list reloads without T2.
        await(() -> shown("粤B67890") == null && shown("沪A12345") != null);
    }

    /** Picks an item of the detail's more menu (a PopMenu), as a tap on it would. */
    private static void menuItem(Activity detail, int position) {
        detail.findViewById(R.id.iv_more).performClick();
        // The popup menu's content view is a ListView, so clicking its item by position stands in
        // for a tap.
        ListView menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, position);
        // Runs the main thread's posted work, so whatever the item click started has happened
        // before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void chatsWithTheTrucksCompany() {
        Activity detail = detail("粤B67890");
        await(() -> withText(detail.getWindow().getDecorView(), "钱师傅") != null);
        // The chat button opens a chat with the truck's company.
        detail.findViewById(R.id.iv_optional).performClick();
        ShadowActivity.IntentForResult next = started(detail, TruckChatActivity.class);
        Activity chat = Robolectric.buildActivity(TruckChatActivity.class, next.intent).setup().get();
        View root = chat.getWindow().getDecorView();
        await(() -> withText(root, "明天有车可以装货") != null);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("好的，八点到");
        chat.findViewById(R.id.bt_chat_send).performClick();
        await(() -> server().find("messages", "contents", "好的，八点到") != null);
        // The sent message is addressed to ORG002, the company of the chatted truck.
        assertEquals("ORG002", server().find("messages", "contents", "好的，八点到").get("to").getAsString());

        // a send the server refuses says why
        synchronized (server()) {
            for (com.google.gson.JsonElement e : server().array("relations")) {
                com.google.gson.JsonObject r = e.getAsJsonObject();
                if (r.get("from").getAsString().equals("ORG001") && r.get("to").getAsString().equals("ORG002")) {
                    r.addProperty("status", "0");
                }
            }
        }
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("还在吗");
        chat.findViewById(R.id.bt_chat_send).performClick();
        await(() -> "你们已不是合作关系，不能发送消息".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void messagesSeveralTrucks() {
        // Marks T1 as a favourite on the server before the message screen loads its trucks, so its
        // row there carries a star.
        server().find("trucks", "id", "T1").addProperty("favourite", "1");
        ListView list = (ListView) row("沪A12345").getParent();
        // Calls the list's long-click listener directly with the row's own position, which opens
        // the message screen for a result.
        list.getOnItemLongClickListener().onItemLongClick(list, row("沪A12345"), list.getPositionForView(row("沪A12345")), 0);
        ShadowActivity.IntentForResult next = started(host, MessageActivity.class);
        Activity message = Robolectric.buildActivity(MessageActivity.class, next.intent).setup().get();
        View root = message.getWindow().getDecorView();
        await(() -> withText(root, "粤B67890") != null);
        // a recycled row shows no favourite star for a truck that is not one
        ListView trucks = (ListView) TestHyrApplication.row(root, "粤B67890").getParent();
        // Unwraps a HeaderViewListAdapter, so positions index the truck rows without header rows.
        android.widget.Adapter adapter = trucks.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) trucks.getAdapter()).getWrappedAdapter() : trucks.getAdapter();
        int favourite = -1;
        int plain = -1;
        // Scans every position to find T1's and T2's rows, since the list order is not fixed by
        // the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            String carnum = ((android.widget.TextView) adapter.getView(i, null, trucks).findViewById(R.id.tv_carnum)).getText().toString();
            favourite = "沪A12345".equals(carnum) ? i : favourite;
            plain = "粤B67890".equals(carnum) ? i : plain;
        }
        // A row built for favourite T1 has a background on its star; binding that same view to T2
        // must clear it, as happens when the list recycles a row.
        View recycled = adapter.getView(favourite, null, trucks);
        assertNotNull(recycled.findViewById(R.id.iv_collect_truck).getBackground());
        adapter.getView(plain, recycled, trucks);
        assertNull(recycled.findViewById(R.id.iv_collect_truck).getBackground());
        // Selects both trucks and sends; the screen finishes, and the server holds one message for
        // each, addressed "truck:" plus the truck id.
        tap(root, "沪A12345");
        tap(root, "粤B67890");
        ((EditText) message.findViewById(R.id.et_message)).setText("今晚八点集合");
        tap(root, message.getString(R.string.send));
        await(message::isFinishing);
        assertEquals("今晚八点集合", server().find("messages", "to", "truck:T1").get("contents").getAsString());
        assertEquals("今晚八点集合", server().find("messages", "to", "truck:T2").get("contents").getAsString());
        shadowOf(host).receiveResult(next.intent, shadowOf(message).getResultCode(), null);
    }

    @Test
    public void mapShowsAnAuthorisedTrucksPositionAndTrack() {
        // Opens the map for T1 with its phone number; T1 is authorised, so its position address
        // shows and its track is requested.
        Intent intent = new Intent(HyrApplication.getApplication(), TruckMapActivity.class)
                .putExtra("id", "T1").putExtra("phone", "13900000001");
        Activity map = Robolectric.buildActivity(TruckMapActivity.class, intent).setup().get();
        await(() -> withText(map.getWindow().getDecorView(), "上海市浦东新区世纪大道") != null);
        await(() -> server().calls.contains("hyr.mobile.locationGetTrack"));
        // The track button opens a popup; picking item 1 requests the track a second time.
        map.findViewById(R.id.btn_truck_track).performClick();
        ListView menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        await(() -> server().calls.stream().filter("hyr.mobile.locationGetTrack"::equals).count() == 2);

        // with no position to show, a day range still asks for the track
        Activity blind = Robolectric.buildActivity(TruckMapActivity.class, new Intent(HyrApplication.getApplication(),
                TruckMapActivity.class).putExtra("id", "T3").putExtra("phone", "13900000009")).setup().get();
        // A second locationCurrent call means the map for T3 has made its own position request
        // after T1's.
        await(() -> server().calls.stream().filter("hyr.mobile.locationCurrent"::equals).count() == 2);
        // The idle lets pending loads settle, so the track count taken next is not raised by them
        // later.
        TestHyrApplication.idleFor(200);
        long tracks = server().calls.stream().filter("hyr.mobile.locationGetTrack"::equals).count();
        // Without a position to show, picking item 1 must still cause exactly one more track
        // request.
        blind.findViewById(R.id.btn_truck_track).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        await(() -> server().calls.stream().filter("hyr.mobile.locationGetTrack"::equals).count() == tracks + 1);
    }

    @Test
    public void aTappedBidNotificationOpensTheBids() {
        android.content.Context app = HyrApplication.getApplication();
        String payload = "{\"type\":\"hyr/bid_new\",\"extentions\":\"0\",\"pushtime\":\"\"}";
        // Feeds the receiver a bid payload, as a push would, and idles so the notification it
        // posts exists.
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Moving to another sub-tab and then to the market tab makes sure the bid list is not
        // already on screen.
        tap(host.getWindow().getDecorView(), "车源库");
        tap(host.findViewById(R.id.tab_indicator), "市场");
        android.app.NotificationManager notifications = (android.app.NotificationManager) app
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Reads the intent saved inside the notification's PendingIntent, which is what tapping it
        // would deliver.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Delivers that intent through onNewIntent, called by reflection, as a tap would reach the
        // running activity; the bid list must then show its "我发起的" view.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(host, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, tapped));
        await(() -> shown("我发起的") != null);
    }

    @Test
    public void aPushRefreshReachesItsSubTab() {
        // Opening the bidding sub-tab loads the exchange list once, and the count taken after that
        // load is the baseline.
        tap(host.getWindow().getDecorView(), "竞价");
        await(() -> server().calls.contains("hyr.mobile.exchangeList"));
        long before = server().calls.stream().filter("hyr.mobile.exchangeList"::equals).count();
        // A refresh aimed at tab 1, sub-tab 2 must cause exactly one more exchange-list request.
        TestHyrApplication.refresh(1, 2);
        await(() -> server().calls.stream().filter("hyr.mobile.exchangeList"::equals).count() == before + 1);
    }
}
