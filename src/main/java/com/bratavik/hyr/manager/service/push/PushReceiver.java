/*
 * Receives broadcasts from a push service and turns them into notifications, in-app refresh
 * broadcasts and stored chat messages. A payload broadcast is parsed as JSON: its "type" selects a
 * topic and its "extentions" string is the topic body. dispatchMsg builds an intent for each
 * topic, either through initMainIntent or aimed at a detail screen, then sends a tab refresh
 * through sendRefreshBroadcast and posts a notification through showPendingNotification and
 * showNotification. A client-id broadcast stores the id on MainActivity and sends it to the server
 * through pushRegister. The static chat flag, which only chatReceiver changes, decides whether
 * chat pushes raise a notification.
 */
package com.bratavik.hyr.manager.service.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.MD5Utils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.bid.ui.BidDetailActivity;
import com.bratavik.hyr.manager.common.net.DataSync;
import com.bratavik.hyr.manager.common.utils.DbHelper;
import com.bratavik.hyr.manager.common.utils.DeviceUtils;
import com.bratavik.hyr.manager.contact.entity.ChatMessage;
import com.bratavik.hyr.manager.contact.ui.ChatActivity;
import com.bratavik.hyr.manager.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.manager.main.ui.MainActivity;
import com.bratavik.hyr.manager.main.ui.SplashActivity;
import com.bratavik.hyr.manager.truck.ui.TruckChatActivity;
import com.bratavik.hyr.manager.truck.ui.TruckDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    /**
     * dispatchMsg compares these strings exactly against the JSON "type" field, and a type that
     * matches none of them is dropped without any effect.
     */
    private static final String TOPIC_CONTACT_NEW = "hyr/contact_new";// 人脉动态
    private static final String TOPIC_MESSAGE_NEW = "hyr/message_new";// 聊天信息
    private static final String TOPIC_TASK_NEW = "hyr/task_new";// 任务调度
    private static final String TOPIC_TASK_PIC = "hyr/task_pic";// 补拍任务

    private static final String TOPIC_TASK_ARRIVE = "hyr/task_arrive";// 到达目的地
    private static final String TOPIC_TASK_LATE = "hyr/task_late";// 任务超时
    private static final String TOPIC_TRUCK_JOIN = "hyr/truck_join";// 加入车队
    private static final String TOPIC_BID_NEW = "hyr/bid_new";// 竞标信息
    private static final String TOPIC_BID_QUOTE = "hyr/bid_quote";// 竞标信息
    private static final String TOPIC_BID_WINBID = "hyr/bid_winbid";// 中标信息
    private static final String TOPIC_CONFIG = "hyr/mgr/config";// 菜单配置信息
    private static final String TOPIC_NEWS = "hyr/mgr/news";// 新闻信息
    private static final String TOPIC_ALIVE = "hyr/alive";// 存活检测信息
    private static final String TOPIC_UPGRADE = "hyr/mgr/upgrade";//版本升级消息

    private static final String TOPIC_TEAM_JOIN = "hyr/truckJoinTeam";//车辆加入车队

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // Only these two action values are handled, and any other value falls through the switch
        // without doing anything.
        switch (bundle.getInt("action")) {
            case 10001:
                // 透传数据
                byte[] payload = bundle.getByteArray("payload");
                JSONObject jsonObject;
                try {
                    // A payload that is not valid JSON, or one missing any of the keys "type",
                    // "extentions" or "pushtime", throws JSONException, which is logged, and the
                    // message is dropped before dispatch.
                    jsonObject = new JSONObject(new String(payload));
                    System.out.println("透传消息：" + jsonObject.toString());
                    String topic = jsonObject.getString("type");
                    String body = jsonObject.getString("extentions");
                    // 获得发送时间戳
                    String pushTime = jsonObject.getString("pushtime");
                    dispatchMsg(context, topic, body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;

            case 10002:
                // 获取ClientID(CID)
                // 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送
                String cid = bundle.getString("clientid");
                // An empty client id is ignored, so neither MainActivity.cid nor the server
                // registration changes.
                if (!TextUtils.isEmpty(cid)) {
                    MainActivity.cid = cid;
                    pushRegister(context, cid);
                }
                break;
        }
    }

    /**
     * Routes one push through an if-else chain of exact topic matches, where the first match wins.
     * Several branches treat the body "0" as having no specific item and open MainActivity on a
     * tab; otherwise they send the user to a detail screen, using the body or one of its JSON
     * fields as the id.
     */
    @SuppressWarnings("deprecation")
    private void dispatchMsg(Context context, String topic, String body) {
        if (TOPIC_UPGRADE.equals(topic)) {
            Intent trunkIntent = new Intent(context, SplashActivity.class);
            trunkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showPendingNotification(context, trunkIntent, "货运人管车版升级啦！");
        } else if (TOPIC_ALIVE.equals(topic)) {// 存活检测：上报在线
            // The device number sent is the MD5Utils encoding of the MAC address, the same value
            // pushRegister sends as deviceId.
            new OnlineReporter(MD5Utils.encode(DeviceUtils.getMacAddress(context))).start();
        } else if (TOPIC_NEWS.equals(topic)) {
        } else if (TOPIC_CONFIG.equals(topic)) {
        } else if (TOPIC_CONFIG.equals(topic)) {
        } else if (TOPIC_MESSAGE_NEW.equals(topic)) {// 收到消息
            // An empty body stores nothing and posts no notification.
            if (!TextUtils.isEmpty(body)) {
                Intent msgintent = new Intent();
                if ("0".equals(body)) {
                    // Body "0" only opens MainActivity on main tab 1's neighbour, tab 2, sub tab
                    // 0, and it stores no message and sends no UI broadcast.
                    msgintent = initMainIntent(context, 2, 0);
                } else {

                    msgintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // The message is saved before the screen is chosen: orgtype "0" opens
                        // TruckChatActivity and "1" opens ChatActivity. If parsing or saving
                        // throws, the remaining steps in this try are skipped and the notification
                        // below still uses the intent as far as it was built.
                        JSONObject json = new JSONObject(body);
                        ChatMessage message = jsonToMessage(json);
                        DbHelper.getDbUtils((short) 1).saveOrUpdate(message);
                        String orgtype = json.getString("orgtype");
                        msgintent.putExtra("body", body);
                        msgintent.putExtra("orgcode", json.getString("orgcode"));
                        if (!TextUtils.isEmpty(orgtype)) {
                            if ("0".equals(orgtype)) {// 车
                                msgintent.setClass(context, TruckChatActivity.class);
                            } else if ("1".equals(orgtype)) {// 人
                                msgintent.setClass(context, com.bratavik.hyr.manager.contact.ui.ChatActivity.class);

                            }
                        }
                        // sendBroadcast2UI reads orgtype and company_type again from the same
                        // JSON, so a message without company_type is saved but sends no UI
                        // broadcast.
                        sendBroadcast2UI(context, body, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // chat starts false and only chatReceiver, registered once by the application,
                // changes it. So the notification shows unless the last ACTION_NOTICE_SHOW
                // broadcast had chat set to "true".
                if (!chat) {//如果在chatactivity里面就不显示通知
                    showPendingNotification(context, msgintent, "您有新消息，请点击查看！");

                }
            }
        } else if (TOPIC_TRUCK_JOIN.equals(topic)) {// 申请加入车库
            Intent trunkIntent = new Intent();

            // Body "0" opens MainActivity on main tab 1, sub tab 0. Any other body must be a JSON
            // object with an "id" key; if parsing fails, trunkIntent stays the empty Intent
            // created above.
            if ("0".equals(body)) {
                trunkIntent = initMainIntent(context, 1, 0);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String truckid = jsonObject.getString("id");

                    // An id that is present but empty falls back to passing the whole body as the
                    // id extra.
                    if (!TextUtils.isEmpty(truckid)) {
                        trunkIntent.setClass(context, TruckDetailActivity.class);
                        trunkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trunkIntent.putExtra("id", truckid);
                    } else {
                        trunkIntent.setClass(context, TruckDetailActivity.class);
                        trunkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trunkIntent.putExtra("id", body);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The refresh and the notification run for every body in this branch, including one
            // that failed to parse.
            sendRefreshBroadcast(context, 1, 0);
            showPendingNotification(context, trunkIntent, "有车辆申请加入您的车库，请点击查看！");

        } else if (TOPIC_TASK_PIC.equals(topic)) {// 补拍任务
            handleTaskPushMessage(context, "任务照片有更新，请点击查看！");
        } else if (TOPIC_TASK_NEW.equals(topic)) {// 新增任务
            handleTaskPushMessage(context, "您有新的任务，请点击查看！");

        } else if (TOPIC_TASK_ARRIVE.equals(topic)) {// 到达目的地
            handleTaskPushMessage(context, "您有任务已到达目的地，请点击查看！");

        } else if (TOPIC_TASK_LATE.equals(topic)) {// 任务超时
            handleTaskPushMessage(context, "您有任务晚点了，请点击查看！");
        } else if (TOPIC_CONTACT_NEW.equals(topic)) {// 人脉动态

            Intent contactintent = new Intent();
            // The body is used directly as the orgcode and is not parsed as JSON.
            contactintent.setClass(context, ContactDetailActivity.class);
            contactintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contactintent.putExtra("orgcode", body);
            sendRefreshBroadcast(context, 2, 0);
            showPendingNotification(context, contactintent, "您有新的人脉动态，请点击查看！");
        } else if (TOPIC_BID_NEW.equals(topic) || TOPIC_BID_WINBID.equals(topic)) {// 收到新的竞标消息
            Intent bidIntent = new Intent();
            // For both bid topics, body "0" opens MainActivity on main tab 1, sub tab 2; otherwise
            // the body is passed as the bid id to BidDetailActivity.
            if ("0".equals(body)) {
                bidIntent = initMainIntent(context, 1, 2);
            } else {
                bidIntent.setClass(context, BidDetailActivity.class);
                bidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bidIntent.putExtra("bid_id", body);
            }
            sendRefreshBroadcast(context, 1, 2);
            // The text depends on which of the two topics arrived; e.g. hyr/bid_winbid gives the
            // winning-bid text.
            String text = (TOPIC_BID_NEW.equals(topic) ? "收到新的竞价消息" : "恭喜您中标了") + "，请点击查看！";
            showPendingNotification(context, bidIntent, text);
        } else if (TOPIC_BID_QUOTE.equals(topic)) {// 车辆报价
            Intent intent = new Intent();


            try {
                // The body must be JSON with bidid, name and price, and an empty bidid opens
                // MainActivity on tab 0 instead of the bid. A body without price still sends the
                // refresh broadcast, because getString throws only after it, but no notification
                // is posted.
                JSONObject jsonObject = new JSONObject(body);
                String bidid = jsonObject.getString("bidid");
                if (TextUtils.isEmpty(bidid)) {
                    intent.setClass(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(MainActivity.MAIN_TAB_INDEX, 0);

                } else {
                    intent.setClass(context, BidDetailActivity.class);//竞标详情
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bid_id", bidid);
                }

                sendRefreshBroadcast(context, 1, 2);

                // E.g. name X and price 500 give "X 出价 500元，请点击查看！".
                String text = jsonObject.getString("name") + " 出价 " + jsonObject.getString("price") + "元" + "，请点击查看！";
                showPendingNotification(context, intent, text);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (TOPIC_TEAM_JOIN.equals(topic)) {//车辆加入车队申请
            Intent trunkIntent = new Intent();

            try {
                JSONObject jsonObject = new JSONObject(body);
                String truckid = jsonObject.getString("id");
                // getString throws rather than returning null when id is missing, so any body with
                // an id key opens MainActivity on main tab 1, sub tab 0; the id value is not used
                // after this check.
                if (truckid != null) {
                    trunkIntent = initMainIntent(context, 1, 0);
                    sendRefreshBroadcast(context, 1, 0);
                    showPendingNotification(context, trunkIntent, "有车辆申请加入您的车队，请点击查看！");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 向服务器提交cid
     */
    private void pushRegister(Context context, String cid) {
        // Server replies are only parsed as JSON, and both listeners just log failures, so the
        // outcome of the registration changes no local state.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    root.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        // The request carries the push client id, the fixed platform "android", and the same
        // hashed MAC value that OnlineReporter sends.
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        params.put("platform", "android");
        params.put("deviceId", MD5Utils.encode(DeviceUtils.getMacAddress(context)));
        DataSync dataSync = new DataSync(context);
        dataSync.pushRegister(params, listener, errorListener);
    }

    // 自定义通知
    private void showNotification(Context context, PendingIntent intent, String info, boolean voice) {
        // Uses the pre-builder Notification API: DEFAULT_ALL turns on the default sound, vibration
        // and lights, AUTO_CANCEL removes the notification when it is tapped, and the fixed id 0
        // passed to notify makes each new notification replace the previous one instead of
        // stacking.
        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // 点击状态栏的时候移除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        notification.icon = R.drawable.icon;
        notification.when = System.currentTimeMillis();
        notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), info, intent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }


    private boolean isRunning(Context mContext, Class serviceClass) {

        boolean isServiceRunning = false;
        ActivityManager aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> info = aManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < info.size(); i++) {
            if (serviceClass.getName().equals(info.get(i).service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }

    /**
     * Static, so the value set through chatReceiver persists across PushReceiver instances within
     * the process.
     */
    private static boolean chat = false;//true为在chatactivity里面  false为不在chatactivity里面
    private final String ACTION_NAME = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_NOTIFICATION";
    public static final String ACTION_NOTICE_SHOW = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_SHOW";//告诉main界面会话页面
    private final String ACTION_NOTICE_MESSAGE_COMING = "com.bratavik.hyr.manager.main.ui.SMS_MESSAGE_COMING";

    /**
     * Only the exact "chat" extra value "true" sets the flag; any other string clears it.
     */
    public static final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("chat");
            if (type.equals("true")) {
                chat = true;
            } else {
                chat = false;
            }
        }
    };


    /**
     * Maps the pushed JSON to a ChatMessage. The conversation key is the sender's orgcode followed
     * by the logged-in user's orgcode, e.g. sender A01 and user B02 give A01B02. Any missing key
     * throws to the caller before anything is saved.
     */
    private ChatMessage jsonToMessage(JSONObject json) throws JSONException {
        ChatMessage message = new ChatMessage();
        message.setOrgcode(json.getString("orgcode"));
        message.setCompany_type(json.getString("company_type"));
        message.setCreatetime(json.getString("createtime"));
        message.setContents(json.getString("contents"));
        message.setCompany_type_name(json.getString("company_type_name"));
        message.setName(json.getString("name"));
        message.setCreateuser_name(json.getString("createuser_name"));
        String code = HyrApplication.getApplication().getLoginUser().getOrgcode();
        message.setConversation(json.getString("orgcode") + code);
        return message;
    }

    private void sendBroadcast2UI(Context context, String body, JSONObject json) throws JSONException {

        // orgtype "0" maps to main tab 1 and "1" to tab 2; any other value, including an empty
        // one, keeps tab 0.
        String orgtype = json.getString("orgtype");
        int mainTab = 0;
        if (!TextUtils.isEmpty(orgtype)) {
            if ("0".equals(orgtype)) {// 车
                mainTab = 1;
            } else if ("1".equals(orgtype)) {// 人
                mainTab = 2;
            }
        }

        sendRefreshBroadcast(context, mainTab, 0);


        String company_type = json.getString("company_type");
        Intent mIntent = new Intent(ACTION_NOTICE_MESSAGE_COMING);
        // An empty company_type sets the broadcast extra to 0, and any other value sets it to 2.
        if ("".equals(company_type)) {//无公司

            mIntent.putExtra("broadcast", 0);
        } else {
            mIntent.putExtra("broadcast", 2);
        }
        mIntent.putExtra("body", body);
        // setPackage limits delivery to receivers inside this app.
        mIntent.setPackage(context.getPackageName());

        context.sendBroadcast(mIntent);
    }

    private void handleTaskPushMessage(Context context, String message) {
        // All four task topics share this path: MainActivity on main tab 1, sub tab 1, plus a
        // refresh broadcast for the same tabs.
        Intent trunkIntent = initMainIntent(context, 1, 1);
        sendRefreshBroadcast(context, 1, 1);
        showPendingNotification(context, trunkIntent, message);
    }

    private Intent initMainIntent(Context context, int mainTab, int subTab) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        // With SINGLE_TOP and no NEW_TASK, a MainActivity already on top receives these tab extras
        // as a new intent instead of being started again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.MAIN_TAB_INDEX, mainTab);
        intent.putExtra(MainActivity.SUB_TAB_INDEX, subTab);
        return intent;
    }

    private void sendRefreshBroadcast(Context context, int mainTab, int subTab) {
        Intent intent = new Intent(ACTION_NAME);
        intent.putExtra(MainActivity.MAIN_TAB_INDEX, mainTab);
        intent.putExtra(MainActivity.SUB_TAB_INDEX, subTab);
        context.sendBroadcast(intent);
    }

    private void showPendingNotification(Context context, Intent intent, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes intents to the same component share one
        // PendingIntent, whose extras are replaced; e.g. a second bid push overwrites the bid_id
        // behind the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, message, true);
    }

}
