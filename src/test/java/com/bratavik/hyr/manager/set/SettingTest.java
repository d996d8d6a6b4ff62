/*
 * Exercises the settings tab and the screens it opens. Before each test, user 101 is logged in and
 * the host is opened on the settings tab; open taps an entry there and returns the intent it
 * started, which the tests then use to build the target screen. Profile edits are checked on the
 * server's records and on the user JSON kept in preferences, and the edit screen's result is
 * passed back to the profile screen by hand. The switch test checks that a refused change puts the
 * switch back without sending a second request.
 */
package com.bratavik.hyr.manager.set;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static com.bratavik.hyr.manager.TestHyrApplication.login;
import static com.bratavik.hyr.manager.TestHyrApplication.server;
import static com.bratavik.hyr.manager.TestHyrApplication.tap;
import static com.bratavik.hyr.manager.TestHyrApplication.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.TestHyrApplication;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.entity.City;
import com.bratavik.hyr.manager.common.entity.Province;
import com.bratavik.hyr.manager.main.ui.BaseActivity;
import com.bratavik.hyr.manager.main.ui.HelpActivity;
import com.bratavik.hyr.manager.set.ui.AuthorManagerActivity;
import com.bratavik.hyr.manager.set.ui.MyselfTenderActivity;
import com.bratavik.hyr.manager.set.ui.UserDetailActivity;
import com.bratavik.hyr.manager.set.ui.UserEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: its entries, the profile with its QR card, editing it, the visibility switches, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Replaced before each test, so no test sees another test's taps.
     */
    private BaseActivity host;

    @Before
    public void openSettings() {
        login("101");
        host = TestHyrApplication.open("设置", null);
    }

    private Intent open(String entry) {
        tap(host.getWindow().getDecorView(), entry);
        // getNextStartedActivity removes the intent it returns, so consecutive calls each see the
        // intent started by their own tap.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void showsTheUserAndOpensEachEntry() {
        View root = host.getWindow().getDecorView();
        assertNotNull(withText(root, "王经理"));
        assertNotNull(withText(root, "顺达物流"));
        assertEquals(UserDetailActivity.class.getName(), open("我的资料").getComponent().getClassName());
        assertEquals(AuthorManagerActivity.class.getName(), open("权限管理").getComponent().getClassName());
        Intent mine = open("我的发布");
        assertEquals(MyselfTenderActivity.class.getName(), mine.getComponent().getClassName());
        // The two listing entries differ only by manager_type, 1 here and 2 below; the 0 default
        // makes a missing extra fail the check.
        assertEquals(1, mine.getIntExtra("manager_type", 0));
        assertEquals(2, open("我的评论").getIntExtra("manager_type", 0));
        Intent help = open("使用帮助");
        // The help page is built from the started intent and checked through the URL its WebView
        // loaded last.
        Activity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("http://faq.example/faq.html",
                shadowOf((WebView) page.findViewById(R.id.help_info)).getLastLoadedUrl());
    }

    @Test
    public void profileShowsTheCompanyAndItsQrCard() {
        Activity detail = Robolectric.buildActivity(UserDetailActivity.class, open("我的资料")).setup().get();
        View root = detail.getWindow().getDecorView();
        // The tax rate shows with a percent sign, and the location shows as the province and the
        // city joined by a comma.
        assertNotNull(withText(root, "6%"));
        assertNotNull(withText(root, "上海,上海市"));
        // Tapping layout_capture opens a dialog whose content view holds the QR image as its first
        // child; a bitmap wider than zero shows that one was drawn.
        detail.findViewById(R.id.layout_capture).performClick();
        ImageView qr = (ImageView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void editsTheProfileKeepingTheTokenAndRefusesEmptyFields() {
        Activity detail = Robolectric.buildActivity(UserDetailActivity.class, open("我的资料")).setup().get();
        detail.findViewById(R.id.right).performClick();
        // The profile screen opens the editor for a result, so its intent is taken from the
        // for-result queue.
        ShadowActivity.IntentForResult editIntent = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(UserEditActivity.class.getName(), editIntent.intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(UserEditActivity.class, editIntent.intent).setup().get();
        View root = edit.getWindow().getDecorView();
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        name.setText("");
        // An empty name is refused with a toast, and the editor stays open for the next attempt.
        tap(root, edit.getString(R.string.sure));
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("王总");
        ((EditText) edit.findViewById(R.id.et_tax_ratio)).setText("20");
        // A tax rate of 20 falls outside the accepted 1 to 17, so the save is refused again.
        tap(root, edit.getString(R.string.sure));
        assertEquals("发票税率范围是：1-17", ShadowToast.getTextOfLatestToast());
        ((CheckBox) edit.findViewById(R.id.cb_invoice)).setChecked(false);
        edit.findViewById(R.id.tv_province_city).performClick();
        // Delivers a picked city, with its province, to the editor under request code 32.
        TestHyrApplication.pick(edit, 32, new City("3205", "2", "苏州", "2", new Province("32", "2", "江苏")));
        tap(root, edit.getString(R.string.sure));
        // The save completes after the tap returns, so the checks wait for the editor to finish.
        await(edit::isFinishing);
        assertEquals("王总", server().find("users", "id", "101").get("realname").getAsString());
        // The unchecked invoice box is stored on the organisation as is_receipt 0.
        assertEquals("0", server().find("orgs", "orgcode", "ORG001").get("is_receipt").getAsString());
        String stored = PrefUtils.getStringPreference(HyrApplication.getApplication(), "hyr_manager", "key_user_json", "");
        // The saved user JSON must keep the login token tk101 next to the new name.
        assertTrue(stored, stored.contains("\"token\":\"tk101\"") && stored.contains("王总"));

        // Passes the editor's result code back to the profile screen, which must then show the new
        // name and the picked province and city in that order.
        shadowOf(detail).receiveResult(editIntent.intent, shadowOf(edit).getResultCode(), null);
        assertNotNull(withText(detail.getWindow().getDecorView(), "王总"));
        assertNotNull(withText(detail.getWindow().getDecorView(), "江苏,苏州"));
    }

    @Test
    public void switchesAreSentKeptAndTurnedBackWhenRefused() {
        Activity switches = Robolectric.buildActivity(AuthorManagerActivity.class, open("权限管理")).setup().get();
        CompoundButton library = (CompoundButton) switches.findViewById(R.id.sb_trucklib_isshow);
        CompoundButton company = (CompoundButton) switches.findViewById(R.id.sb_isshow);
        // Opening the screen only shows the current states, company on and library off, and sends
        // no show-setting call.
        assertTrue(company.isChecked() && !library.isChecked());
        assertTrue(!server().calls.contains("hyr.mobile.userDoEditEnterpriseRelationShow"));
        library.performClick();
        // A click sends the change, and the test waits until both the server record and the
        // in-memory login user carry 1.
        await(() -> server().find("orgs", "orgcode", "ORG001").get("is_alltruckshow").getAsInt() == 1);
        await(() -> HyrApplication.getApplication().getLoginUser().getOrgan().getIs_alltruckshow() == 1);

        // The in-memory user is cleared and the stored user JSON now carries a token other than
        // tk101, after which the next change is refused with the toast awaited below.
        HyrApplication.getApplication().setUser(null);
        PrefUtils.saveStringPreferences(HyrApplication.getApplication(), "hyr_manager", "key_user_json",
                "{\"id\":\"101\",\"token\":\"stale\",\"organ\":{\"isshow\":1}}");
        company.performClick();
        await(() -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
        // Lets pending work run for 300 ms, so the switch has had time to turn back before its
        // state is read.
        TestHyrApplication.idleFor(300);
        assertTrue(company.isChecked());
        // Exactly one such call is counted after both clicks, so turning the switch back sent no
        // further request.
        assertEquals(1, server().calls.stream().filter("hyr.mobile.userDoEditEnterpriseRelationShow"::equals).count());
    }
}
