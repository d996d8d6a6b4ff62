/*
 * Drives the market tab's tender screens end to end under Robolectric, against a fake server
 * reached through TestHyrApplication.server(). Tests edit the server's "tenders", "capacities" and
 * "comments" arrays, then ask the app to reload with refresh(tab, subTab). Every test starts from
 * openTab, which logs in as user 101, opens the main activity on the "市场" tab and waits until the
 * first tender list has loaded. sub() and rows() read the pager's three list fragments directly. A
 * screen the app starts is captured from its intent, rebuilt with Robolectric, and its result is
 * handed back to the host by hand.
 */
package com.bratavik.hyr.manager.tender;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.adapter.FragmentAdapter;
import com.bratavik.hyr.manager.main.fragment.TenderManagerFragment;
import com.bratavik.hyr.manager.main.selector.SelectActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.set.ui.MyselfTenderActivity;
import com.bratavik.hyr.manager.task.ui.ImagePagerActivity;
import com.bratavik.hyr.manager.tender.entity.CooperateInfo;
import com.bratavik.hyr.manager.tender.entity.TenderInfo;
import com.bratavik.hyr.manager.tender.ui.TenderCommentActivity;
import com.bratavik.hyr.manager.tender.ui.TenderFragment;
import com.bratavik.hyr.manager.tender.ui.TransportEditActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Main tab 0: tender posts, cooperations and back-haul capacities, comments, publishing. */
@RunWith(RobolectricTestRunner.class)
public class TenderTest {
    /**
     * The main activity opened on the market tab; its decor view is the root that shown() and
     * tap() search for text.
     */
    private MainActivity host;
    /**
     * The market tab's fragment, whose ViewPager holds the tender, cooperation and capacity lists.
     */
    private TenderManagerFragment tab;

    @Before
    public void openTab() {
        login("101");
        host = TestHyrApplication.open("市场", null);
        tab = TestHyrApplication.tab(host, TenderManagerFragment.class);
        // The seeded tender's title showing proves sub-tab 0 has finished its first load, which
        // the row counts in every test assume.
        await(() -> shown("上海至广州整车运输招标") != null);
    }

    private View shown(String text) {
        return withText(host.getWindow().getDecorView(), text);
    }

    /**
     * Takes a sub-tab's fragment from the pager's FragmentAdapter by position; the tests treat 0
     * as tenders, 1 as cooperations and 2 as back-haul capacities.
     */
    private TenderFragment sub(int index) {
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewpager);
        return (TenderFragment) ((FragmentAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Subtracts the two rows the list's adapter holds beyond the posts, so an adapter count of 12
     * reads as 10 posts and an empty list as 0.
     */
    private int rows(TenderFragment fragment) {
        return ((ListView) ((PullToRefreshListView) fragment.getView().findViewById(R.id.listView))
                .getRefreshableView()).getAdapter().getCount() - 2;
    }

    /**
     * Builds one server row with every field the list reads, created by user 102 of ORG002; the
     * title is "标题" + gid, so each gid gives a title the tests can find on screen.
     */
    private static JsonObject post(String gid, String time) {
        JsonObject row = new JsonObject();
        for (String[] kv : new String[][] {{"gid", gid}, {"title", "标题" + gid}, {"content", "内容"}, {"att_url", ""},
                {"createuser", "102"}, {"createuser_name", "李队长"}, {"orgcode", "ORG002"}, {"orgname", "远航车队"},
                {"company_type", ""}, {"createtime", time}}) {
            row.addProperty(kv[0], kv[1]);
        }
        return row;
    }

    @Test
    public void listsEachKindPagesAndShowsAnEmptyList() throws Exception {
        // The server starts with one tender.
        assertEquals(1, rows(sub(0)));
        // Switching to the cooperation sub-tab and waiting for its seeded title shows that it
        // loads on its own.
        tap(host.getWindow().getDecorView(), "项目合作");
        await(() -> shown("华东区域配送合作") != null);
        // Adds eleven tenders, N10 to N20, each with a distinct creation minute, for twelve in all
        // with the seeded one.
        for (int i = 10; i < 21; i++) {
            server().array("tenders").add(post("N" + i, "2026-12-12 10:" + i + ":00"));
        }
        TestHyrApplication.refresh(0, 0);
        // A page holds ten posts, so after the reload only ten of the twelve are listed.
        await(() -> rows(sub(0)) == 10);
        // The local cache holds exactly the first page, ten rows, not all twelve on the server.
        assertEquals(10, DbHelper.getDbUtils((short) 1).findAll(Selector.from(TenderInfo.class)).size());
        PullToRefreshListView list = (PullToRefreshListView) sub(0).getView().findViewById(R.id.listView);
        // Refreshing in pull-from-end mode asks for the next page, which brings in the remaining
        // two, for 12.
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        list.setRefreshing(true);
        await(() -> rows(sub(0)) == 12);
        // a refresh after paging reloads the first page
        TestHyrApplication.refresh(0, 0);
        await(() -> rows(sub(0)) == 10);

        // Removing the only seeded capacity leaves the server list empty, so the reload must end
        // with zero rows and the empty layout shown instead of a blank list.
        server().array("capacities").remove(0);
        TestHyrApplication.refresh(0, 2);
        await(() -> rows(sub(2)) == 0);
        assertEquals(View.VISIBLE, sub(2).getView().findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void anErrorReplyShowsItsMessage() {
        // Clears the in-memory user and stores one whose token the fake server refuses; the reload
        // of sub-tab 1 must then show the server's own error message as a toast.
        HyrApplication.getApplication().setUser(null);
        PrefUtils.saveStringPreferences(HyrApplication.getApplication(),
                "hyr_manager", "key_user_json", "{\"id\":\"101\",\"token\":\"stale\"}");
        TestHyrApplication.refresh(0, 1);
        await(() -> "签名错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myPostsAndMyComments() throws Exception {
        // my post opens from my list, though the market's cache no longer holds it
        await(() -> rows(sub(1)) == 1);
        // Empties the cached cooperations, so the post opened below can only be loaded from the
        // my-posts list or the server.
        DbHelper.getDbUtils((short) 1).deleteAll(CooperateInfo.class);
        // manager_type 1 opens the list of the current user's own posts.
        Activity mine = Robolectric.buildActivity(MyselfTenderActivity.class,
                new Intent().putExtra("manager_type", 1)).setup().get();
        tap(mine.getWindow().getDecorView(), "项目合作");
        await(() -> withText(mine.getWindow().getDecorView(), "华东区域配送合作") != null);
        // Under the tender heading, the user's own posts do not include the seeded tender, which
        // user 101 did not create.
        tap(mine.getWindow().getDecorView(), "招标信息");
        assertNull(withText(mine.getWindow().getDecorView(), "上海至广州整车运输招标"));
        tap(mine.getWindow().getDecorView(), "项目合作");
        tap(mine.getWindow().getDecorView(), "华东区域配送合作");
        // The tap starts the comment screen; building it from the captured intent checks that the
        // intent alone is enough to load the post.
        Intent opened = shadowOf(mine).getNextStartedActivity();
        Activity post = Robolectric.buildActivity(TenderCommentActivity.class, opened).setup().get();
        await(() -> withText(post.getWindow().getDecorView(), "寻找苏州本地配送伙伴") != null);

        // manager_type 2 lists the posts the user has commented on: the tender with the seeded
        // comment is there, the cooperation is not.
        Activity commented = Robolectric.buildActivity(MyselfTenderActivity.class,
                new Intent().putExtra("manager_type", 2)).setup().get();
        await(() -> withText(commented.getWindow().getDecorView(), "上海至广州整车运输招标") != null);
        assertNull(withText(commented.getWindow().getDecorView(), "华东区域配送合作"));
    }

    /**
     * Taps a post title in the market tab, asserts that the started screen is the comment screen,
     * and builds that screen from the same intent so it sees exactly what the list passed.
     */
    private Activity openComments(String title) {
        tap(host.getWindow().getDecorView(), title);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TenderCommentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TenderCommentActivity.class, intent).setup().get();
    }

    @Test
    public void commentsOnAPostAndRepliesToAComment() {
        Activity comments = openComments("上海至广州整车运输招标");
        View root = comments.getWindow().getDecorView();
        await(() -> withText(root, "可以报价吗？") != null);
        EditText input = (EditText) comments.findViewById(R.id.comment_edit);

        // Tapping the post's title and sending with an empty input adds nothing; the comments
        // array keeps its one seeded comment.
        tap(root, "上海至广州整车运输招标");
        tap(root, comments.getString(R.string.send));
        assertEquals(1, server().array("comments").size());

        input.setText("下周可以装货");
        tap(root, comments.getString(R.string.send));
        // A sent comment clears the input and appears in the list; the count then reads 2, the
        // seeded comment plus this one.
        await(() -> input.length() == 0 && withText(root, "下周可以装货") != null);
        assertEquals("2", ((TextView) comments.findViewById(R.id.comment)).getText().toString());

        // Tapping a comment turns the next send into a reply: the hint names the comment's author,
        // the reply shows with that hint as prefix, and the stored reply's parentid is the seeded
        // comment's id, M1.
        tap(root, "可以报价吗？");
        assertEquals("回复王经理", input.getHint().toString());
        input.setText("已发报价");
        tap(root, comments.getString(R.string.send));
        await(() -> withText(root, "回复王经理:已发报价") != null);
        assertEquals("M1", server().find("comments", "content", "已发报价").get("parentid").getAsString());

        // Going back sets RESULT_OK, the result the calling list receives.
        comments.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
    }

    @Test
    public void opensAPictureAndAFileAttachment() {
        JsonObject picture = post("G9", "2026-12-13 10:00:00");
        // Points the attachment at an app drawable, so the image view can load and show it without
        // a remote file.
        picture.addProperty("att_url", "drawable://" + R.drawable.icon + "/plan.png");
        server().array("tenders").add(picture);
        TestHyrApplication.refresh(0, 0);
        await(() -> shown("标题G9") != null);
        Activity comments = openComments("标题G9");
        await(() -> comments.findViewById(R.id.image).isShown());
        comments.findViewById(R.id.image).performClick();
        Intent pager = shadowOf(comments).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // The picture viewer gets the post's creation time as the first picture's description.
        assertEquals("2026-12-13 10:00:00", pager.getStringArrayExtra("descriptions")[0]);

        tap(host.getWindow().getDecorView(), "项目合作");
        Activity cooperation = openComments("华东区域配送合作");
        await(() -> cooperation.findViewById(R.id.attach).isShown());
        cooperation.findViewById(R.id.attach).performClick();
        Intent file = shadowOf(cooperation).getNextStartedActivity();
        // A cooperation's file attachment is handed to another app with ACTION_VIEW on its URL.
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("http://127.0.0.1/files/plan.pdf", file.getDataString());
        // with no app to open the file, a toast says so
        shadowOf(HyrApplication.getApplication()).checkActivities(true);
        cooperation.findViewById(R.id.attach).performClick();
        assertEquals(cooperation.getString(R.string.error_open_attach), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks a city field and picks the given city through the shared picker helper.
     */
    private void pickCity(Activity form, int field, City city) {
        form.findViewById(field).performClick();
        TestHyrApplication.pick(form, -1, city);
    }

    @Test
    public void publishesABackHaulCapacity() {
        // The publish form is started for a result; it is built from that intent, and its result
        // is later handed back to host.
        tap(host.getWindow().getDecorView(), host.getString(R.string.publish_capacity));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(TransportEditActivity.class, started.intent).setup().get();
        View root = form.getWindow().getDecorView();

        // Validation checks the start city before the content, so with nothing filled only the
        // start-city message shows, and once both cities are picked only the empty-content message
        // shows.
        tap(root, form.getString(R.string.publish));
        assertEquals("请选择出发城市", ShadowToast.getTextOfLatestToast());
        pickCity(form, R.id.start_city, new City("3205", "2", "苏州"));
        pickCity(form, R.id.end_city, new City("4403", "2", "深圳"));
        tap(root, form.getString(R.string.publish));
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.transport_content)).setText("周五返程，有空位");
        // a refused publish closes its progress dialog, so it can be sent again
        HyrApplication.getApplication().setUser(null);
        PrefUtils.saveStringPreferences(HyrApplication.getApplication(),
                "hyr_manager", "key_user_json", "{\"id\":\"101\",\"token\":\"stale\"}");
        tap(root, form.getString(R.string.publish));
        await(() -> "签名错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // After logging in again the same form publishes: it finishes, toasts success, and the
        // stored row carries the start city's name.
        login("101");
        tap(root, form.getString(R.string.publish));
        await(form::isFinishing);
        assertEquals(form.getString(R.string.publish_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("苏州", server().find("capacities", "content", "周五返程，有空位").get("fromcity_name").getAsString());

        // Handing the form's result back to host lets the capacity sub-tab list the new post.
        shadowOf(host).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        tap(host.getWindow().getDecorView(), "回程运力");
        await(() -> shown("周五返程，有空位") != null);
    }

    @Test
    public void aPushRefreshReachesItsSubTab() {
        // Adds a second capacity, so the refreshed sub-tab should list two rows.
        server().array("capacities").add(post("B7", "2026-12-14 08:00:00"));
        TestHyrApplication.refresh(0, 2);
        // Runs the main thread's posted work, so the pager switch the refresh requests has
        // happened before the current item is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) tab.getView().findViewById(R.id.viewpager)).getCurrentItem());
        await(() -> rows(sub(2)) == 2);
    }
}
