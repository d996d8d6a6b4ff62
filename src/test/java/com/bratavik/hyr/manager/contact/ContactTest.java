/*
 * Drives the contacts tab end to end as user 101, whose company is ORG001. Each test opens the
 * tab, waits for three seeded companies to be listed, then acts on list rows, detail, chat,
 * message and recommendation screens. Relations on the server are directional from/to records.
 * relation() copies one and fills missing keys with "", so an absent record compares unequal to
 * any status without throwing. setStatus edits records in place to set up a case. Screens after
 * the main one are built from the intent the app started.
 */
package com.bratavik.hyr.manager.contact;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.contact.ui.ChatActivity;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.contact.ui.ContactFragment;
import com.bratavik.hyr.manager.contact.ui.ContactRecommendActivity;
import com.bratavik.hyr.manager.contact.ui.MessageCreateActivity;
import com.bratavik.hyr.manager.contact.ui.OwnTrucksActivity;
import com.bratavik.hyr.manager.contact.ui.SearchActivity;
import com.bratavik.hyr.manager.main.selector.SelectMainActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.widget.MessageDialog;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The contacts tab: list and filters, favourites, requests, detail and relations, sharing, chat, messages, recommendations. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private MainActivity host;

    @Before
    public void openContacts() {
        login("101");
        host = TestHyrApplication.open("联系人", null);
        await(() -> shown("远航车队") != null && shown("华南快运") != null && shown("江苏商贸") != null);
    }

    private View shown(String text) {
        return withText(host.getWindow().getDecorView(), text);
    }

    private View row(String orgname) {
        return TestHyrApplication.row(host.getWindow().getDecorView(), orgname);
    }

    /** The server's relation record from one company to another; an empty one until the server makes it. */
    private JsonObject relation(String from, String to) {
        // Starts empty, so a relation the server has not made yet still yields the default keys
        // below.
        JsonObject found = new JsonObject();
        // Reads under the server's lock and deep-copies the record, so the result cannot change
        // while the server's threads update the live record.
        synchronized (server()) {
            for (com.google.gson.JsonElement e : server().array("relations")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("from").getAsString().equals(from) && r.get("to").getAsString().equals(to)) {
                    // When several records match, the last one wins.
                    found = r.deepCopy();
                }
            }
        }
        for (String key : new String[] {"status", "message", "is_favourite", "is_push", "share_type"}) {
            if (!found.has(key)) {
                found.addProperty(key, "");
            }
        }
        return found;
    }

    private void setStatus(String from, String to, String status) {
        // Edits every matching record in place. Nothing is sent to the app, so it sees the change
        // only on its next request.
        synchronized (server()) {
            for (com.google.gson.JsonElement e : server().array("relations")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("from").getAsString().equals(from) && r.get("to").getAsString().equals(to)) {
                    r.addProperty("status", status);
                }
            }
        }
    }

    private Activity open(String orgname, Class<? extends Activity> screen) {
        tap(host.getWindow().getDecorView(), orgname);
        // Rows start their screens for result; the assertion checks which screen the row leads to.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    @Test
    public void filtersAndAdvancedSearchAndAnEmptyList() {
        View root = host.getWindow().getDecorView();
        // "Mine" keeps ORG002, a cooperating contact, and drops ORG003.
        tap(root, "我的联系人");
        await(() -> shown("华南快运") == null && shown("远航车队") != null);
        tap(root, "全部");
        await(() -> shown("华南快运") != null);

        tap(root, "高级搜索");
        ShadowActivity.IntentForResult search = shadowOf(host).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(SearchActivity.class, search.intent).setup().get();
        ((EditText) form.findViewById(R.id.et_search_orgname)).setText("快运");
        tap(form.getWindow().getDecorView(), "搜索");
        // The form's own result is passed back, so the search terms reach the list packed as the
        // app packs them.
        shadowOf(host).receiveResult(search.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        await(() -> shown("远航车队") == null && shown("华南快运") != null);

        HashMap<String, String> none = new HashMap<String, String>();
        none.put("search_orgname", "不存在的企业");
        // A hand-made result under the adparams key with a name that matches nothing must show the
        // empty view ll_default.
        shadowOf(host).receiveResult(search.intent, SearchActivity.RESULT_SEARCH, new Intent().putExtra("adparams", none));
        await(() -> shown("华南快运") == null && TestHyrApplication.tab(host, ContactFragment.class).getView().findViewById(R.id.ll_default).isShown());
    }

    @Test
    public void favouritesAndAnswersRequestsFromTheList() {
        // The star on ORG003's row marks it as a favourite of ORG001.
        row("华南快运").findViewById(R.id.iv_collect).performClick();
        await(() -> "1".equals(relation("ORG001", "ORG003").get("is_favourite").getAsString()));
        // a favourite is one of my contacts, cooperating or not
        long lists = server().calls.stream().filter("hyr.mobile.relationList"::equals).count();
        tap(host.getWindow().getDecorView(), "我的联系人");
        await(() -> server().calls.stream().filter("hyr.mobile.relationList"::equals).count() > lists);
        // The extra idle lets the list redraw from that reply before it is read.
        TestHyrApplication.idleFor(300);
        assertNotNull(shown("华南快运"));
        // Agreeing to ORG004's request sets status 3 in both directions.
        row("江苏商贸").findViewById(R.id.btn_agree).performClick();
        await(() -> "3".equals(relation("ORG004", "ORG001").get("status").getAsString()));
        assertEquals("3", relation("ORG001", "ORG004").get("status").getAsString());
    }

    @Test
    public void appliesCancelsAndDeletesCooperation() {
        Activity detail = open("华南快运", ContactDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        await(() -> withText(root, "深圳快运企业") != null);
        // A company that is not cooperating offers no vehicle sharing.
        assertNull(withText(root, "车辆共享"));
        ((EditText) detail.findViewById(R.id.et_msg)).setText("我们有上海到深圳的线路");
        tap(root, "申请合作");
        // The application is recorded from ORG003 to ORG001, together with the typed message.
        await(() -> "2".equals(relation("ORG003", "ORG001").get("status").getAsString()));
        assertEquals("我们有上海到深圳的线路", relation("ORG003", "ORG001").get("message").getAsString());
        // The cancel button appears only after the application has been stored; cancelling sets
        // ORG001 to ORG003 to status 0.
        await(() -> detail.findViewById(R.id.btn_cancel).isShown());
        detail.findViewById(R.id.btn_cancel).performClick();
        await(() -> "0".equals(relation("ORG001", "ORG003").get("status").getAsString()));
    }

    @Test
    public void cooperatingContactChatsSharesShieldsAndLeavesAMessage() {
        // The cooperating contact's row opens the chat rather than the detail screen.
        Activity chat = open("远航车队", ChatActivity.class);
        View root = chat.getWindow().getDecorView();
        await(() -> withText(root, "明天有车可以装货") != null);
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("收到，谢谢");
        chat.findViewById(R.id.bt_chat_send).performClick();
        await(() -> server().find("messages", "contents", "收到，谢谢") != null);
        tap(root, "共享车辆");
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SelectMainActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList("T1", "T2"));
        // The picker's answer is a list under carsid. The share is stored as type 1 with the ids
        // joined by a comma.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("carsid", picked));
        await(() -> chat.getString(R.string.share_select_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", relation("ORG001", "ORG002").get("share_type").getAsString());
        assertEquals("T1,T2", relation("ORG001", "ORG002").get("truckIds").getAsString());

        // The detail screen is opened directly for ORG002.
        Intent intent = new Intent(HyrApplication.getApplication(), ContactDetailActivity.class).putExtra("orgcode", "ORG002");
        Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        await(() -> detail.findViewById(R.id.iv_send_message).isShown());
        // Clears the chat's earlier starts, so the next start popped comes from this tap.
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.all_trucks).performClick();
        Intent trucks = shadowOf(detail).getNextStartedActivity();
        assertEquals(OwnTrucksActivity.class.getName(), trucks.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(OwnTrucksActivity.class, trucks).setup().get();
        await(() -> withText(list.getWindow().getDecorView(), "粤A13579") != null);
        tap(detail.getWindow().getDecorView(), "1 辆");
        Intent fleet = shadowOf(detail).getNextStartedActivity();
        assertEquals(OwnTrucksActivity.class.getName(), fleet.getComponent().getClassName());
        // This start carries no mode extra.
        assertNull(fleet.getStringExtra("mode"));

        // Waits for the truck count reply, then idles so its label update lands before the share
        // label is read.
        await(() -> server().calls.contains("hyr.mobile.countSelfTeamTruck"));
        TestHyrApplication.idleFor(200);
        // a cancelled choice leaves the label as it was
        android.widget.TextView label = (android.widget.TextView) detail.findViewById(R.id.tv_share);
        String before = label.getText().toString();
        detail.findViewById(R.id.layout_share).performClick();
        ListView menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        // Menu item 2 asks for confirmation in a MessageDialog; cancelling it must keep the label.
        menu.performItemClick(null, 2, 2);
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        assertEquals(before, label.getText().toString());
        detail.findViewById(R.id.layout_share).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        // Backing out of item 0's dialog also keeps the label.
        ShadowDialog.getLatestDialog().onBackPressed();
        await(() -> before.equals(label.getText().toString()));
        detail.findViewById(R.id.layout_share).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        // Confirming item 0 stores share type 2.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        await(() -> "2".equals(relation("ORG001", "ORG002").get("share_type").getAsString()));
        // a truck choice backed out of leaves the label too
        detail.findViewById(R.id.layout_share).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        // A cancelled truck picker with null data must leave the label showing 全部共享, which the
        // confirmed choice set.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("全部共享", label.getText().toString());

        detail.findViewById(R.id.iv_send_message).performClick();
        Intent note = shadowOf(detail).getNextStartedActivity();
        Activity create = Robolectric.buildActivity(MessageCreateActivity.class, note).setup().get();
        ((EditText) create.findViewById(R.id.et_contents)).setText("请回电");
        create.findViewById(R.id.btn_send).performClick();
        // The message is stored with to set to note:ORG002.
        await(() -> server().find("messages", "to", "note:ORG002") != null);

        detail.findViewById(R.id.iv_more).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        // Item 0 of the more menu turns push off, giving is_push 0.
        menu.performItemClick(null, 0, 0);
        await(() -> "0".equals(relation("ORG001", "ORG002").get("is_push").getAsString()));
        detail.findViewById(R.id.iv_more).performClick();
        menu = (ListView) shadowOf(HyrApplication.getApplication()).getLatestPopupWindow().getContentView();
        // Item 1 ends the cooperation, giving status 0 in both directions.
        menu.performItemClick(null, 1, 1);
        await(() -> "0".equals(relation("ORG002", "ORG001").get("status").getAsString()));
        assertEquals("0", relation("ORG001", "ORG002").get("status").getAsString());
    }

    @Test
    public void theChatReleasesItsReceiverOnceHoweverItGoes() {
        Intent intent = new Intent(HyrApplication.getApplication(), ChatActivity.class).putExtra("orgcode", "ORG002");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.finish();
        // A second finish on the same chat must not fail.
        chat.finish();
        // destroyed without finish (a rotation), the chat lets go of its receiver too
        org.robolectric.android.controller.ActivityController<ChatActivity> rotated =
                Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Counted before the destroy, so exactly one receiver must disappear.
        int receivers = shadowOf(HyrApplication.getApplication()).getRegisteredReceivers().size();
        rotated.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(HyrApplication.getApplication()).getRegisteredReceivers().size());
    }

    private int contactRows() {
        // Counts the rows of the app's own adapter under the header wrapper, so the wrapper's
        // extra views are not counted.
        ListView list = (ListView) row("远航车队").getParent();
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void returningFromADetailReloadsTheFirstPage() {
        // Ten more companies make the list longer than one page of ten rows.
        for (int i = 0; i < 10; i++) {
            JsonObject org = server().find("orgs", "orgcode", "ORG003").deepCopy();
            org.addProperty("orgcode", "ORGX" + i);
            org.addProperty("name", "新企业" + i);
            server().array("orgs").add(org);
        }
        // A pushed refresh of main tab 2, sub-tab 0 reloads the contacts, and the first page holds
        // ten rows.
        TestHyrApplication.refresh(2, 0);
        await(() -> contactRows() == 10);
        com.handmark.pulltorefresh.library.PullToRefreshListView list = TestHyrApplication.pullList(row("远航车队"));
        // PULL_FROM_END followed by setRefreshing loads the next page onto the list.
        list.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
        list.setRefreshing(true);
        await(() -> contactRows() > 10);

        tap(host.getWindow().getDecorView(), "华南快运");
        ShadowActivity.IntentForResult detail = shadowOf(host).getNextStartedActivityForResult();
        long lists = server().calls.stream().filter("hyr.mobile.relationList"::equals).count();
        // Returning RESULT_OK from the detail screen triggers a new list request, and the rows
        // drop back to the first ten.
        shadowOf(host).receiveResult(detail.intent, Activity.RESULT_OK, null);
        await(() -> server().calls.stream().filter("hyr.mobile.relationList"::equals).count() > lists);
        await(() -> contactRows() == 10);
    }

    @Test
    public void aMessageToACompanyNoLongerCooperatingIsRefused() {
        // With status 0 from ORG001 to ORG002, the server refuses messages between them.
        setStatus("ORG001", "ORG002", "0");
        Intent intent = new Intent(HyrApplication.getApplication(), ChatActivity.class).putExtra("orgcode", "ORG002");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText("在吗");
        chat.findViewById(R.id.bt_chat_send).performClick();
        // The refusal clears the static isCop flag. It is set back to true afterwards because the
        // static value outlives this test.
        await(() -> ShadowToast.getLatestToast() != null && !HyrApplication.isCop);
        HyrApplication.isCop = true;
    }

    @Test
    public void recommendationsAndAPushRefresh() {
        // The label with the count of same-city companies leads to the recommendations.
        await(() -> shown("有1个同城企业") != null);
        tap(host.getWindow().getDecorView(), "有1个同城企业");
        Intent recommend = shadowOf(host).getNextStartedActivity();
        assertEquals(ContactRecommendActivity.class.getName(), recommend.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ContactRecommendActivity.class, recommend).setup().get();
        await(() -> withText(page.getWindow().getDecorView(), "华南快运") != null);
        // offline a pull ends at once
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) page.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored after the offline pull.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        com.handmark.pulltorefresh.library.PullToRefreshListView recommended =
                (com.handmark.pulltorefresh.library.PullToRefreshListView) page.findViewById(R.id.listview);
        recommended.setRefreshing(true);
        await(() -> !recommended.isRefreshing());
        shadowOf(network).setActiveNetworkInfo(online);

        // Status 3 for ORG001 to ORG003 before a pushed refresh, which must cause a second
        // relation list request.
        setStatus("ORG001", "ORG003", "3");
        TestHyrApplication.refresh(2, 0);
        await(() -> server().calls.stream().filter("hyr.mobile.relationList"::equals).count() >= 2);
    }

    @Test
    public void theUsersOwnCompanyStaysHiddenInARecycledRecommendationRow() {
        // A second user in the same test; open builds a fresh main screen for them.
        login("103");
        MainActivity main = TestHyrApplication.open("联系人", null);
        await(() -> withText(main.getWindow().getDecorView(), "有3个同城企业") != null);
        tap(main.getWindow().getDecorView(), "有3个同城企业");
        Activity page = Robolectric.buildActivity(ContactRecommendActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> withText(page.getWindow().getDecorView(), "江苏商贸") != null);
        // 顺达物流 leaves the list, so the own entry comes into the row that showed 远航车队
        setStatus("ORG003", "ORG001", "1");
        // The ListView inside the pull-to-refresh list that holds the recommendation rows.
        ListView rows = TestHyrApplication.pullList(withText(page.getWindow().getDecorView(), "江苏商贸")).getRefreshableView();
        // pullList starts at the ListView and climbs to its PullToRefreshListView; the pull then
        // reloads with the changed status.
        TestHyrApplication.pullDown(TestHyrApplication.pullList(rows));
        int shown = 0;
        // Only children of the ListView are checked, and withText skips hidden views. The count is
        // the number of rows actually showing that name, and a reused row must not keep showing
        // it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown += withText(rows.getChildAt(i), "远航车队") != null ? 1 : 0;
        }
        assertEquals(1, shown);
        assertNull(withText(page.getWindow().getDecorView(), "顺达物流"));
    }
}
