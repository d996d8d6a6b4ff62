/*
 * Drives the app's start flows through Robolectric against the state held by server(). These cover
 * the launcher's choice of first screen, SMS-code and password login, the profile and company
 * forms that follow some logins, the main screen, push handling and boot. Each test builds
 * activities directly, types into fields by id and taps buttons by their visible text. It then
 * polls with await until the background work shows up in the server state, in a toast or in the
 * activity finishing. State carries over between steps of a test: after login("101") the same
 * splash check leads somewhere else.
 */
package com.bratavik.hyr.manager.start;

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
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.contact.entity.ChatMessage;
import com.bratavik.hyr.manager.main.ui.LoginActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.main.ui.RegisterActivity;
import com.bratavik.hyr.manager.main.ui.SplashActivity;
import com.bratavik.hyr.manager.service.BootReceiver;
import com.bratavik.hyr.manager.service.push.PushReceiver;
import com.bratavik.hyr.manager.service.push.PushService;
import com.bratavik.hyr.manager.service.sms.MessageConstant;
import com.bratavik.hyr.manager.set.ui.UserEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: launcher, SMS code, login and its outcomes, registration, the main screen, push and boot. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Pops the next started activity from the shadow, so each call consumes one intent; a second
     * call after a single start gets null.
     */
    private static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * A fresh login screen with no intent extras, taken through create, start and resume by setup.
     */
    private static Activity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The id must name an EditText in the given screen. setText also fires any text watchers the
     * screen has attached, as typing would.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void launcherOpensLoginForANewUserAndMainForAStoredOne() {
        // With no stored user the splash routes to login; after login("101") a second splash built
        // in the same test routes to the main screen instead.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        login("101");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void smsCodeChecksThePhoneCountsDownAndLogsIn() {
        Activity login = loginScreen();
        View root = login.getWindow().getDecorView();
        // A five-digit number is refused with the invalid-number toast; the eleven-digit number
        // below is accepted.
        type(login, R.id.et_phone_number, "12345");
        tap(root, "获取验证码");
        assertEquals(login.getString(R.string.login_phone_number_invalid_tip), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone_number, "13800000001");
        tap(root, "获取验证码");
        // Once a code is requested, the button is disabled for the countdown. The code is then
        // read back from the server's captchas object, which is keyed by phone number, once the
        // request has arrived.
        assertTrue(!login.findViewById(R.id.btn_verify_code).isEnabled());
        await(() -> server().state.getAsJsonObject("captchas").has("13800000001"));
        type(login, R.id.et_verify_code, server().state.getAsJsonObject("captchas").get("13800000001").getAsString());
        // without the right to read the SIM the login still goes through
        shadowOf((android.telephony.TelephonyManager) HyrApplication.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        tap(root, "登录");
        // Login completes in the background, so the test waits for the screen to finish before
        // reading the intent it started.
        await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        // The logged-in user is kept as JSON under key_user_json in the hyr_manager preferences,
        // along with the token the server issued. The empty default makes the contains check fail
        // when nothing was stored.
        String stored = PrefUtils.getStringPreference(login, "hyr_manager", "key_user_json", "");
        assertTrue(stored.contains("\"token\":\"tk101\""));

        // leaving within the minute stops the SMS watching
        org.robolectric.android.controller.ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        type(left.get(), R.id.et_phone_number, "13800000002");
        tap(left.get().getWindow().getDecorView(), "获取验证码");
        // Counts content observers on the SMS URI after a code is requested, so that the check
        // after destroy can demand exactly one fewer. The observer this screen added must go away
        // with its teardown.
        int watching = shadowOf(left.get().getContentResolver()).getContentObservers(MessageConstant.CONTENT_URI).size();
        // Pause, stop and destroy run in the order the framework uses when the user leaves the
        // screen.
        left.pause().stop().destroy();
        assertEquals(watching - 1, shadowOf(left.get().getContentResolver()).getContentObservers(MessageConstant.CONTENT_URI).size());
    }

    /** The SMS inbox is a device's: the test hands the observer one through the content resolver. */
    public static class Inbox extends ContentProvider {
        /**
         * Set by the test before it notifies the SMS URI, and returned by query as the body of the
         * one message. It is static because Robolectric creates the provider instance, not the
         * test.
         */
        static String body;

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row's values are positional and fixed at eight, while the cursor takes whatever
            // projection the caller asks for. A caller must therefore ask for exactly eight
            // columns in the order the row fills them, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, 1, "10690000", body, 0, 0, 0, 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theSmsCodeFillsItselfInAndLogsIn() {
        // Registers Inbox under the "sms" authority, so content queries to that authority are
        // answered by it.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        Activity login = loginScreen();
        type(login, R.id.et_phone_number, "13800000001");
        tap(login.getWindow().getDecorView(), "获取验证码");
        await(() -> server().state.getAsJsonObject("captchas").has("13800000001"));
        // The code the server generated is embedded in surrounding text, so the screen has to
        // extract it. It is the notifyChange below that wakes the observer; setting body alone
        // does nothing.
        Inbox.body = "【货运人】您的验证码:" + server().state.getAsJsonObject("captchas").get("13800000001").getAsString()
                + "，五分钟内有效";
        login.getContentResolver().notifyChange(MessageConstant.CONTENT_URI, null);
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void passwordLoginAndItsOutcomes() {
        Activity login = loginScreen();
        View root = login.getWindow().getDecorView();
        // Switches to account-and-password mode. The same two fields are reused, the phone field
        // taking the account and the code field the password, as the values typed below show.
        tap(root, "账号密码登录");
        tap(root, "登录");
        assertEquals(login.getString(R.string.login_info_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone_number, "shunda");
        type(login, R.id.et_verify_code, "wrong");
        tap(root, "登录");
        // This toast is compared as a literal string, unlike the resource-based toasts around it.
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // The three accounts below each get a different outcome from the same form. The first two
        // end in toasts and leave the screen open; the last logs in and is sent on to the profile
        // screen.
        type(login, R.id.et_verify_code, "pw104");
        type(login, R.id.et_phone_number, "user104");
        tap(root, "登录");
        await(() -> login.getString(R.string.please_connect_us).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.et_phone_number, "user106");
        type(login, R.id.et_verify_code, "pw106");
        tap(root, "登录");
        await(() -> login.getString(R.string.please_holding).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.et_phone_number, "user105");
        type(login, R.id.et_verify_code, "pw105");
        tap(root, "登录");
        await(login::isFinishing);
        Intent edit = next(login);
        assertEquals(UserEditActivity.class.getName(), edit.getComponent().getClassName());
        // The profile screen learns which mode it was opened for through the modetype extra.
        assertEquals("903", edit.getStringExtra("modetype"));

        // 903: the profile is completed, then the main screen opens
        Activity profile = Robolectric.buildActivity(UserEditActivity.class, edit).setup().get();
        type(profile, R.id.et_name, "周经理");
        profile.findViewById(R.id.tv_province_city).performClick();
        // Each performClick opens a chooser, and the pick that follows answers it with the given
        // value.
        pick(profile, 32, new com.bratavik.hyr.manager.common.entity.City("3205", "2", "苏州", "2",
                new com.bratavik.hyr.manager.common.entity.Province("32", "2", "江苏")));
        profile.findViewById(R.id.tv_company_type).performClick();
        pick(profile, 33, com.bratavik.hyr.manager.common.utils.CompanyTypeHelper.getCompanyTypeList().get(4));
        type(profile, R.id.et_company_name, "江苏商贸");
        type(profile, R.id.et_department, "销售部");
        tap(profile.getWindow().getDecorView(), profile.getString(R.string.sure));
        await(profile::isFinishing);
        // The name is read back from the server's user record 105, which shows the form was
        // submitted and not only checked.
        assertEquals("周经理", server().find("users", "id", "105").get("realname").getAsString());
        assertEquals(MainActivity.class.getName(), next(profile).getComponent().getClassName());
    }

    @Test
    public void completesAProfileAfterA901Login() {
        Activity login = loginScreen();
        View root = login.getWindow().getDecorView();
        tap(root, "账号密码登录");
        type(login, R.id.et_phone_number, "user103");
        type(login, R.id.et_verify_code, "pw103");
        tap(root, "登录");
        await(login::isFinishing);
        Intent intent = next(login);
        // For this account, login leads to registration rather than the main screen, and the
        // registration screen is built from that same intent.
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // The company field is filled after the screen loads, so the test waits for it before
        // asserting on the invoice boxes.
        await(() -> "华南快运".equals(((EditText) register.findViewById(R.id.et_company)).getText().toString()));
        // the company gives invoices, and the one box shown says so
        assertEquals("提供发票", ((android.widget.CheckBox) register.findViewById(R.id.cb_invoice_false)).getText().toString());
        // isShown needs the view and all its ancestors to be visible, so exactly one of the two
        // boxes is on screen.
        assertTrue(register.findViewById(R.id.cb_invoice_false).isShown() && !register.findViewById(R.id.cb_invoice_true).isShown());
        type(register, R.id.et_name, "陈经理");
        type(register, R.id.et_phone_number, "13800000103");
        type(register, R.id.et_verify_code, "112233");
        type(register, R.id.et_department, "运营部");
        tap(register.getWindow().getDecorView(), "提交");
        await(register::isFinishing);
        assertEquals("陈经理", server().find("users", "id", "103").get("realname").getAsString());
        // The organisation record is checked alongside the user, so the one submit must update
        // both on the server.
        assertEquals("1", server().find("orgs", "orgcode", "ORG003").get("is_receipt").getAsString());
        assertEquals("3", server().find("orgs", "orgcode", "ORG003").get("tax_ratio").getAsString());
        assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
    }

    /**
     * Reads the first cached chat message for the conversation key ORG002ORG001 from the local
     * database. A checked exception becomes an AssertionError, so the test fails with its cause.
     */
    private static String cachedChat() {
        try {
            return ((ChatMessage) DbHelper.getDbUtils((short) 1).findFirst(Selector.from(ChatMessage.class)
                    .where("conversation", "=", "ORG002ORG001"))).getContents();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainScreenTabsBackTwicePushAndBoot() {
        login("101");
        // Sets the first-login flag; the await below then requires the main screen to clear it
        // once that path has run.
        PrefUtils.saveBooleanPreferences(HyrApplication.getApplication(), "hyr_manager", "key_first_login", true);
        // Starts directly on the tab at index 3, which the first await recognises by a text on it.
        Intent start = new Intent(HyrApplication.getApplication(), MainActivity.class).putExtra("main_tab_index", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        View root = main.getWindow().getDecorView();
        await(() -> withText(root, "我的资料") != null);
        // The main screen starts the push service when it is set up. getNextStartedService pops,
        // so only the first started service is checked here.
        assertEquals(PushService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        await(() -> server().calls.contains("mop.userlog.receiveLogStatus"));
        await(() -> !PrefUtils.getBooleanPreference(main, "hyr_manager", "key_first_login", true));
        tap(root, "市场");
        await(() -> withText(root, "上海至广州整车运输招标") != null);

        // A single back press only warns with a toast; the activity is not finishing afterwards.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());

        Context app = HyrApplication.getApplication();
        // The receiver is called directly rather than through a broadcast. Action 10002 carries a
        // client id, which must reach both the server's user record and the static
        // MainActivity.cid.
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
        // has() guards the lookup, so the await keeps polling until the field appears instead of
        // throwing.
        await(() -> "cid-1".equals(server().find("users", "id", "101").has("push_cid")
                ? server().find("users", "id", "101").get("push_cid").getAsString() : ""));
        assertEquals("cid-1", MainActivity.cid);

        String payload = "{\"type\":\"hyr/bid_new\",\"extentions\":\"E1\",\"pushtime\":\"2026-12-15 08:00:00\"}";
        // The payload arrives as raw bytes; a bid push posts exactly one notification.
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The extentions value is itself a JSON string, so the inner object is escaped twice: once
        // for the Java literal and once for the outer JSON.
        String chat = "{\"type\":\"hyr/message_new\",\"extentions\":\"{\\\"orgcode\\\":\\\"ORG002\\\",\\\"company_type\\\":\\\"\\\","
                + "\\\"createtime\\\":\\\"2026-12-15 08:00:00\\\",\\\"contents\\\":\\\"到了\\\",\\\"company_type_name\\\":\\\"车队\\\","
                + "\\\"name\\\":\\\"远航车队\\\",\\\"createuser_name\\\":\\\"李队长\\\",\\\"orgtype\\\":\\\"1\\\"}\",\"pushtime\":\"\"}";
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", chat.getBytes()));
        // The notification count stays at one after the chat push, while the chat's contents land
        // in the local cache that cachedChat reads.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("到了", cachedChat());
        // in the chat screen a chat push shows no notification, and adds no receiver
        notifications.cancelAll();
        Robolectric.buildActivity(com.bratavik.hyr.manager.contact.ui.ChatActivity.class,
                new Intent(app, com.bratavik.hyr.manager.contact.ui.ChatActivity.class).putExtra("orgcode", "ORG002")).setup();
        // Idles the main looper so the chat screen's posted work, including any receiver
        // registration, is done before receivers are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int receivers = shadowOf(HyrApplication.getApplication()).getRegisteredReceivers().size();
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", chat.getBytes()));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(receivers, shadowOf(HyrApplication.getApplication()).getRegisteredReceivers().size());

        // Boot must start a service; the test checks only that one was started, not which.
        new BootReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        Intent service = shadowOf(HyrApplication.getApplication()).getNextStartedService();
        assertNotNull(service);
    }

    @Test
    public void theAlivePushReportsOnlineToTheSetAddress() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single report. The host
        // and port are saved to the preferences that say where the report goes.
        java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Context app = HyrApplication.getApplication();
        PrefUtils.saveStringPreferences(app, "hyr_manager", "key_online_report_host", "127.0.0.1");
        PrefUtils.saveIntPreferences(app, "hyr_manager", "key_online_report_port", listener.getLocalPort());
        String payload = "{\"type\":\"hyr/alive\",\"extentions\":\"\",\"pushtime\":\"\"}";
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        // The timeout makes accept throw SocketTimeoutException after five seconds with no
        // connection, instead of hanging the test. A connection made before this point waits in
        // the backlog.
        listener.setSoTimeout(5000);
        java.net.Socket report = listener.accept();
        // readAllBytes reads until the other side closes, so the whole frame is captured. The
        // regex needs the exact framing, ending in a 32-character lowercase hex field and a hash
        // sign.
        String frame = new String(report.getInputStream().readAllBytes());
        report.close();
        listener.close();
        // The frame doubles as the assertion message, so a mismatch shows what was actually sent.
        assertTrue(frame, frame.matches("~KEEPR&5&2001\\|2\\|[0-9a-f]{32}#"));
    }

    @Test
    public void registersACompanyAfterTheFormChecks() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = register.getWindow().getDecorView();
        assertNotNull(withText(root, "注册"));
        // Tax and invoice views start hidden on an empty form; isShown also counts hidden parents.
        for (int hidden : new int[] {R.id.et_tax_ratio, R.id.tv_ratio, R.id.cb_invoice_false, R.id.cb_invoice_true}) {
            assertTrue(!register.findViewById(hidden).isShown());
        }
        tap(root, "提交");
        // Each submit here reports only the first field still missing, name before province.
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_name, "吴经理");
        type(register, R.id.et_phone_number, "13800000001");
        tap(root, "获取验证码");
        await(() -> server().state.getAsJsonObject("captchas").has("13800000001"));
        type(register, R.id.et_verify_code, server().state.getAsJsonObject("captchas").get("13800000001").getAsString());
        tap(root, "提交");
        assertEquals("省市不能为空", ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.tv_province_city).performClick();
        com.bratavik.hyr.manager.common.entity.City suzhou = new com.bratavik.hyr.manager.common.entity.City("3205", "2", "苏州",
                "2", new com.bratavik.hyr.manager.common.entity.Province("32", "2", "江苏"));
        pick(register, -1, suzhou);
        register.findViewById(R.id.tv_company_type).performClick();
        pick(register, -1, com.bratavik.hyr.manager.common.utils.CompanyTypeHelper.getCompanyTypeList().get(4));
        type(register, R.id.et_company, "苏州三方物流");
        type(register, R.id.et_department, "总经办");
        tap(root, "提交");
        // The first complete submit ends in a MessageDialog rather than the screen finishing; the
        // steps below retry with another phone number.
        await(() -> ShadowDialog.getLatestDialog() instanceof com.bratavik.hyr.manager.widget.MessageDialog);

        type(register, R.id.et_phone_number, "13900000008");
        // Advances the main looper past the sixty-second countdown, so the code button is enabled
        // again and carries its resend label.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        tap(root, "重新获取");
        await(() -> server().state.getAsJsonObject("captchas").has("13900000008"));
        type(register, R.id.et_verify_code, server().state.getAsJsonObject("captchas").get("13900000008").getAsString());
        // without the right to read the SIM the new account is still kept
        shadowOf((android.telephony.TelephonyManager) HyrApplication.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        tap(root, "提交");
        await(register::isFinishing);
        // The new organisation is looked up on the server by name, so its record must exist there,
        // and the screen must again lead to the main screen.
        assertEquals("苏州三方物流", server().find("orgs", "name", "苏州三方物流").get("name").getAsString());
        assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
    }
}
