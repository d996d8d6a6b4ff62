/*
 * Tests the fleet tab's task list and everything reached from it, logged in as user 101 with the
 * list opened before every test. Rows are found by their visible address text, climbed to the view
 * holding the detail button, and clicked to produce intents that are then built into activities.
 * Outcomes are checked in the server state, in the local database read through DbHelper, and in
 * toasts and dialogs, with await polling for background loads. Tests change server()'s collections
 * directly, sometimes under its lock, and rely on tasks K1 and K2, which are shown at the two
 * addresses.
 */
package com.bratavik.hyr.manager.task;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.pick;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.bid.entity.BidInfo;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.main.ui.BaseActivity;
import com.bratavik.hyr.manager.service.map.TaskMapActivity;
import com.bratavik.hyr.manager.task.entity.SelectInfo;
import com.bratavik.hyr.manager.task.entity.Task;
import com.bratavik.hyr.manager.task.ui.CreateTaskActivity;
import com.bratavik.hyr.manager.task.ui.ImagePagerActivity;
import com.bratavik.hyr.manager.task.ui.QuickInputActivity;
import com.bratavik.hyr.manager.task.ui.QuickInputModelActivity;
import com.bratavik.hyr.manager.task.ui.TaskDetailActivity;
import com.google.gson.JsonObject;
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

/** The fleet tab's tasks: list and filters, a row, detail, finishing, a truck for a task, creating, templates, map. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /**
     * The screen holding the task list, set by openTasks before each test; every row lookup
     * searches its decor view.
     */
    private BaseActivity host;

    @Before
    public void openTasks() {
        login("101");
        host = TestHyrApplication.open("车辆", "任务");
        // Both addresses must be on screen before any test runs, so each test starts from the
        // full, unfiltered list.
        await(() -> shown("浦东新区张江路1号") != null && shown("工业园区星湖街5号") != null);
    }

    private View shown(String text) {
        return withText(host.getWindow().getDecorView(), text);
    }

    /**
     * Climbs parents from the address text until reaching a view whose subtree holds the
     * to_task_detail button, which is taken as the row. An address not on screen makes shown
     * return null, and the loop then throws.
     */
    private View row(String address) {
        View view = shown(address);
        while (view.findViewById(R.id.to_task_detail) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Clicks the row's detail button and builds the detail screen from the exact intent it
     * started, after checking that the intent targets TaskDetailActivity.
     */
    private Activity detail(String address) {
        row(address).findViewById(R.id.to_task_detail).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
    }

    @Test
    public void listsTasksAndReadsTheCacheOffline() {
        // Removes the second task from the server before going offline, so the second address can
        // still be on screen only because of the local cache.
        server().array("tasks").remove(1);
        ConnectivityManager network = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app sees no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        // The refresh must fail visibly with a toast while the list keeps its cached rows.
        TestHyrApplication.refresh(1, 1);
        await(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(shown("工业园区星湖街5号"));
        // the offline pull-down gives back paging both ways
        PullToRefreshListView list = TestHyrApplication.pullList(shown("工业园区星湖街5号"));
        // After the offline pull-down the list must be back in BOTH mode, so pulls in both
        // directions still work.
        TestHyrApplication.pullDown(list);
        assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
    }

    @Test
    public void filtersByCityAndStatus() {
        View root = host.getWindow().getDecorView();
        tap(root, "出发城市");
        // The city filter keeps only the task from the chosen city, and choosing all again brings
        // the other back.
        pick(host, 120, new City("3205", "2", "苏州"));
        await(() -> shown("浦东新区张江路1号") == null && shown("工业园区星湖街5号") != null);
        tap(root, "全部");
        await(() -> shown("浦东新区张江路1号") != null);
        tap(root, "任务状态");
        // A status that neither task has empties the list.
        pick(host, 122, new SelectInfo(2, "3", "手工结束", 0));
        await(() -> shown("浦东新区张江路1号") == null && shown("工业园区星湖街5号") == null);
    }

    @Test
    public void aRowOpensItsPhotosAndItsMap() {
        View row = row("浦东新区张江路1号");
        // The row shows a count of two photos, and the pager receives two images with their
        // captions.
        assertEquals("2", ((TextView) row.findViewById(R.id.image_count)).getText().toString());
        row.findViewById(R.id.photos).performClick();
        // The pager is started through the application context, so its intent is read from the
        // application's shadow. peek waits for the start without consuming it.
        await(() -> shadowOf(HyrApplication.getApplication()).peekNextStartedActivity() != null);
        Intent pager = shadowOf(HyrApplication.getApplication()).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(2, pager.getStringArrayExtra("images").length);
        assertEquals("回单", pager.getStringArrayExtra("descriptions")[1]);
        row.findViewById(R.id.caraddress).performClick();
        Intent map = shadowOf(HyrApplication.getApplication()).getNextStartedActivity();
        assertEquals(TaskMapActivity.class.getName(), map.getComponent().getClassName());

        // a recycled row shows no load time for a task to confirm that has none
        synchronized (server()) {
            server().find("tasks", "id", "K1").addProperty("status_code", 10);
            server().find("tasks", "id", "K2").addProperty("status_code", 10);
        }
        // The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the task
        // adapter is unwrapped here.
        android.widget.ListView list = (android.widget.ListView) TestHyrApplication.row(host.getWindow().getDecorView(), "浦东新区张江路1号").getParent();
        android.widget.Adapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestHyrApplication.refresh(1, 1);
        await(() -> ((Task) adapter.getItem(0)).getStatusCode() == 10);
        // The test does not assume an order: it finds the position of K1 and treats the other
        // position as K2.
        int loaded = "K1".equals(((Task) adapter.getItem(0)).getId()) ? 0 : 1;
        // Binds K1 into a new view, then reuses that same view for the other task. The load time
        // K1 showed must be cleared, not left behind.
        View recycled = adapter.getView(loaded, null, list);
        assertTrue(((TextView) recycled.findViewById(R.id.time_load)).length() > 0);
        adapter.getView(1 - loaded, recycled, list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.time_load)).getText().toString());
    }

    @Test
    public void aDetailWhoseTaskIsNotCachedIgnoresTapsOnIt() {
        // K7 is not in the local cache. Each click below must do nothing, which the test shows by
        // no activity having started.
        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(HyrApplication.getApplication(),
                TaskDetailActivity.class).putExtra("taskid", "K7")).setup().get();
        for (int id : new int[] {R.id.finish_phone, R.id.tv_share_task, R.id.tv_close_task, R.id.photos}) {
            detail.findViewById(id).performClick();
        }
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aDetailWhoseTaskIsNotCachedShowsTheServersDetails() throws Exception {
        // With K1 deleted from the local database, the detail has to come from the server; the
        // wait passes once that response's driver name is on screen.
        DbHelper.getDbUtils((short) 1).deleteById(Task.class, "K1");
        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(HyrApplication.getApplication(),
                TaskDetailActivity.class).putExtra("taskid", "K1")).setup().get();
        await(() -> withText(detail.getWindow().getDecorView(), "赵师傅") != null);
    }

    @Test
    public void detailSharesOpensTheFleetAndTheBidAndFinishes() {
        Activity detail = detail("浦东新区张江路1号");
        View root = detail.getWindow().getDecorView();
        // The plate and fleet name both come from the loaded detail, so the clicks below run only
        // after it has arrived.
        await(() -> withText(root, "沪A12345") != null && withText(root, "顺达物流") != null);
        detail.findViewById(R.id.tv_share_task).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.layout_carteam).performClick();
        // getNextStartedActivity pops, so each check reads only the intent from the click just
        // before it: orgcode for the fleet and bid_id for the bid.
        assertEquals("ORG001", shadowOf(detail).getNextStartedActivity().getStringExtra("orgcode"));
        detail.findViewById(R.id.ll_bid).performClick();
        assertEquals("E9", shadowOf(detail).getNextStartedActivity().getStringExtra("bid_id"));

        tap(root, "结束任务");
        // Finishing must bring both the server record and the local copy to status 3, and the
        // server must record the logged-in user as the updater.
        await(() -> server().find("tasks", "id", "K1").get("status_code").getAsInt() == 3);
        await(() -> cachedStatus("K1") == 3);
        assertEquals("王经理", server().find("tasks", "id", "K1").get("updateusername").getAsString());
    }

    /**
     * Reads a task's status from the local database; any exception becomes an AssertionError.
     */
    private static int cachedStatus(String taskId) {
        try {
            return DbHelper.getDbUtils((short) 1).findById(Task.class, taskId).getStatusCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendsATruckToATaskWithoutOne() {
        Activity detail = detail("工业园区星湖街5号");
        View root = detail.getWindow().getDecorView();
        // This task has no truck, so the add-truck button appears and the bid link answers with
        // the no-connected-bid toast.
        await(() -> detail.findViewById(R.id.tv_addTruck).isShown());
        detail.findViewById(R.id.ll_bid).performClick();
        assertEquals(detail.getString(R.string.no_connected_bid), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.tv_addTruck).performClick();
        // The truck picker is started for a result, and receiveResult replays a chosen truck's id,
        // plate and driver as the picker would return them.
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(SelectMainActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", "T2")
                .putExtra("value", "粤B67890").putExtra("drivername", "钱师傅"));
        await(() -> "派车成功".equals(ShadowToast.getTextOfLatestToast()));
        // The assignment is checked on K2's server record, K2 being the task shown at that
        // address.
        assertEquals("T2", server().find("tasks", "id", "K2").get("truckid").getAsString());
    }

    @Test
    public void createsATaskForATruckAfterTheFormChecks() {
        // The truck comes in the intent, so the form needs only the route and times.
        Intent intent = new Intent(HyrApplication.getApplication(), CreateTaskActivity.class)
                .putExtra("type", 1).putExtra("carnum", "沪A12345").putExtra("truckid", "T1");
        Activity form = Robolectric.buildActivity(CreateTaskActivity.class, intent).setup().get();
        View root = form.getWindow().getDecorView();
        tap(root, form.getString(R.string.create_task));
        // An empty submit stops at the first check, the departure city.
        assertEquals("出发城市不能为空！", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.layout_from_city).performClick();
        pick(form, 1, new City("3101", "2", "上海市"));
        form.findViewById(R.id.layout_to_city).performClick();
        pick(form, 2, new City("4401", "2", "广州"));
        form.findViewById(R.id.layout_start_date).performClick();
        // Each date field starts a picker for a result; the answer is fed back as a date-time
        // string in the result extra.
        ShadowActivity.IntentForResult start = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(start.intent, Activity.RESULT_OK, new Intent().putExtra("result", "2026-12-20 10:00"));
        form.findViewById(R.id.layout_end_date).performClick();
        ShadowActivity.IntentForResult end = shadowOf(form).getNextStartedActivityForResult();
        // An end time before the start is refused with a toast. A second result for the same
        // request then sets a valid, later time.
        shadowOf(form).receiveResult(end.intent, Activity.RESULT_OK, new Intent().putExtra("result", "2026-12-20 08:00"));
        assertEquals("到达时间不能早于出发时间！", ShadowToast.getTextOfLatestToast());
        shadowOf(form).receiveResult(end.intent, Activity.RESULT_OK, new Intent().putExtra("result", "2026-12-21 08:00"));
        ((EditText) form.findViewById(R.id.et_on)).setText("徐汇区漕溪路2号");
        ((EditText) form.findViewById(R.id.et_off)).setText("天河区体育西路9号");
        tap(root, form.getString(R.string.create_task));
        await(form::isFinishing);
        // The new task is found on the server by its destination address. It is then checked for
        // the truck from the intent and for the accepted end time, not the refused one.
        JsonObject task = server().find("tasks", "toaddress", "天河区体育西路9号");
        assertEquals("T1", task.get("truckid").getAsString());
        assertEquals("2026-12-21 08:00", task.get("endtime").getAsString());

        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(HyrApplication.getApplication(),
                TaskDetailActivity.class).putExtra("taskid", task.get("id").getAsString())).setup().get();
        // The created task, opened by its server id, can be finished. The JsonObject fetched
        // earlier sees status 3 because find returned the server's own record.
        await(() -> withText(detail.getWindow().getDecorView(), "结束任务") != null);
        tap(detail.getWindow().getDecorView(), "结束任务");
        await(() -> task.get("status_code").getAsInt() == 3);
    }

    @Test
    public void createsATaskFromAWonBid() {
        // A won bid fills the form from the BidInfo's cities, load time and transit time, so the
        // form can be submitted with no input.
        BidInfo bid = new BidInfo();
        bid.setId("E2");
        bid.setFromcity_name("上海市");
        bid.setTocity_name("苏州");
        bid.setLoadtime("2026-12-18 09:00");
        bid.setTransittime("12");
        Intent intent = new Intent(HyrApplication.getApplication(), CreateTaskActivity.class);
        intent.putExtra("mode", 1).putExtra("bidInfo", bid);
        Activity form = Robolectric.buildActivity(CreateTaskActivity.class, intent).setup().get();
        // The departure city cannot be edited when the form comes from a bid.
        assertTrue(!form.findViewById(R.id.layout_from_city).isEnabled());
        tap(form.getWindow().getDecorView(), form.getString(R.string.create_task));
        await(form::isFinishing);
        // The server task is linked to the bid through exchange_id and takes its destination city
        // from the bid.
        assertEquals("苏州", server().find("tasks", "exchange_id", "E2").get("tocityname").getAsString());
    }

    @Test
    public void addsPicksAndDeletesQuickInputTemplates() {
        Activity list = Robolectric.buildActivity(QuickInputActivity.class,
                new Intent().putExtra("inputType", "task")).setup().get();
        // Opens the add-template screen; confirming there must set RESULT_OK.
        list.findViewById(R.id.text_input).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        Activity model = Robolectric.buildActivity(QuickInputModelActivity.class, add).setup().get();
        ((EditText) model.findViewById(R.id.text_input_mode)).setText("轻拿轻放");
        model.findViewById(R.id.bt_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(model).getResultCode());

        // A fresh list screen showing the template proves it was saved, and tapping it returns its
        // text in the inputtext result extra.
        Activity again = Robolectric.buildActivity(QuickInputActivity.class,
                new Intent().putExtra("inputType", "task")).setup().get();
        await(() -> withText(again.getWindow().getDecorView(), "轻拿轻放") != null);
        tap(again.getWindow().getDecorView(), "轻拿轻放");
        assertEquals("轻拿轻放", shadowOf(again).getResultIntent().getStringExtra("inputtext"));
        Activity edit = Robolectric.buildActivity(QuickInputActivity.class,
                new Intent().putExtra("inputType", "task")).setup().get();
        await(() -> withText(edit.getWindow().getDecorView(), "轻拿轻放") != null);
        // The delete sequence is: press clear_input, tap the template, press clear_input again and
        // confirm the dialog. Afterwards the template is gone from both the screen and the local
        // database.
        edit.findViewById(R.id.clear_input).performClick();
        tap(edit.getWindow().getDecorView(), "轻拿轻放");
        edit.findViewById(R.id.clear_input).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        await(() -> withText(edit.getWindow().getDecorView(), "轻拿轻放") == null);
        assertEquals(0, cachedTemplates());
    }

    @Test
    public void templatesPageOnAPullUp() throws Exception {
        // Eleven templates are one more than the first page of ten, so the single remaining one
        // has to come from a further load.
        for (int i = 0; i < 11; i++) {
            com.bratavik.hyr.manager.task.entity.QuickInput template = new com.bratavik.hyr.manager.task.entity.QuickInput();
            template.setUserid("ORG001");
            template.setType("task");
            template.setContext("模板" + i);
            // Each template gets a distinct creation time.
            template.setCreatetime("2026-12-" + (10 + i) + " 08:00:00");
            DbHelper.getDbUtils((short) 1).saveOrUpdate(template);
        }
        Activity list = Robolectric.buildActivity(QuickInputActivity.class,
                new Intent().putExtra("inputType", "task")).setup().get();
        PullToRefreshListView templates = (PullToRefreshListView) list.findViewById(R.id.input_listview);
        android.widget.Adapter rows = ((android.widget.HeaderViewListAdapter) templates.getRefreshableView().getAdapter()).getWrappedAdapter();
        await(() -> rows.getCount() == 10);
        // setRefreshing starts the same load a pull-up would, taking the rows from ten to eleven.
        templates.setRefreshing(true);
        await(() -> rows.getCount() == 11);
        assertNotNull(withText(list.getWindow().getDecorView(), "模板0"));
    }

    /**
     * Counts every QuickInput row in the local database, whatever its user or type.
     */
    private static int cachedTemplates() {
        try {
            return DbHelper.getDbUtils((short) 1).findAll(com.bratavik.framework.swordfish.db.sqlite.Selector
                    .from(com.bratavik.hyr.manager.task.entity.QuickInput.class)).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mapShowsTheTrucksPositionAndReplaysItsTrack() {
        // row throws if the address is not shown, so the list has loaded before the map opens.
        row("浦东新区张江路1号");
        Intent intent = new Intent(HyrApplication.getApplication(), TaskMapActivity.class).putExtra("taskid", "K1");
        Activity map = Robolectric.buildActivity(TaskMapActivity.class, intent).setup().get();
        await(() -> withText(map.getWindow().getDecorView(), "上海市浦东新区世纪大道") != null);
        await(() -> server().calls.contains("hyr.mobile.locationGetTrack"));
        Button play = (Button) map.findViewById(R.id.btn_play);
        // Play is clicked on every poll until its text changes to the stop label, since the track
        // may not have arrived at the first click.
        await(() -> {
            play.performClick();
            return "停止".contentEquals(play.getText());
        });

        // a task not in the cache still asks for its position
        Robolectric.buildActivity(TaskMapActivity.class, new Intent(HyrApplication.getApplication(), TaskMapActivity.class)
                .putExtra("taskid", "K7")).setup();
        // There must be two current-position calls in total: one for K1 and one for K7, which is
        // not in the cache.
        await(() -> server().calls.stream().filter("hyr.mobile.locationCurrent"::equals).count() == 2);
    }
}
