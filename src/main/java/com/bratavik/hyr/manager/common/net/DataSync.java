/*
 * Wraps each business call as a signed request through RequestUtils, choosing the method name and
 * building the parameter map. Two callback styles coexist. Some calls take Response listeners
 * directly; others take a DataSyncListener, which receives the raw response string as an Object or
 * the VolleyError. Parameters come either as a ready map from the caller or as alternating key and
 * value strings, which the private varargs helper turns into a map. Each call sends one request
 * and returns at once; results arrive later on the listeners.
 */
package com.bratavik.hyr.manager.common.net;

import android.content.Context;
import android.os.Build;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.util.PackageInfoUtils;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.main.util.common.MethodNameUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务接口的调用，应答的JSON文本交给DataSyncListener
 */
public class DataSync {
    /**
     * Passed to RequestUtils with every request.
     */
    private final Context mContext;

    /**
     * Callback for the map-based and varargs-based calls. onResponse gets the response text
     * unparsed but typed as Object, so callers cast or convert it themselves.
     */
    public interface DataSyncListener {
        void onResponse(Object response);

        void onErrorResponse(VolleyError error);
    }

    public DataSync(Context context) {
        mContext = context;
    }

    /**
     * Adapts the String listener pair of RequestUtils to a DataSyncListener. The listener must not
     * be null, since both callbacks call it without a check.
     */
    private void request(String method, Map<String, String> params, final DataSyncListener listener) {
        RequestUtils.createRequest(mContext, params, method, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
    }

    /**
     * Reads the varargs as key, value, key, value, so ("orgcode", "A1") gives {orgcode=A1}. The
     * count must be even; an odd count throws ArrayIndexOutOfBoundsException at the last key. A
     * repeated key keeps its later value.
     */
    private void request(String method, DataSyncListener listener, String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        request(method, params, listener);
    }

    /**
     * Encodes a boolean switch as the "1" or "0" strings these parameters use, so true gives "1".
     */
    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    // 用户

    public void userLogin(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // Login and captcha pass the caller's Response listeners straight through, so their
        // results bypass DataSyncListener.
        RequestUtils.createRequest(mContext, params, MethodNameUtils.METHOD_USER_LOGIN, listener, errorListener);
    }

    public void captchaCreate(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        RequestUtils.createRequest(mContext, params, MethodNameUtils.METHOD_GET_CAPTCHA, listener, errorListener);
    }

    public void userCreate(String realname, String phone, String captcha, String name, String companyType,
            String department, String province, String city, String isReceipt, String taxRatio,
            DataSyncListener listener) {
        // Registration and profile completion send identical fields and differ only in the method
        // name, both going through userForm.
        userForm(Urls.METHOD_USER_CREATE, realname, phone, captcha, name, companyType, department, province, city,
                isReceipt, taxRatio, listener);
    }

    /** 完善资料，参数同注册 */
    public void completeUser(String realname, String phone, String captcha, String name, String companyType,
            String department, String province, String city, String isReceipt, String taxRatio,
            DataSyncListener listener) {
        userForm(Urls.METHOD_USER_COMPLETE, realname, phone, captcha, name, companyType, department, province, city,
                isReceipt, taxRatio, listener);
    }

    private void userForm(String method, String realname, String phone, String captcha, String name,
            String companyType, String department, String province, String city, String isReceipt,
            String taxRatio, DataSyncListener listener) {
        // Java parameter names map to server keys here, such as companyType to company_type and
        // isReceipt to is_receipt. The arguments must stay in key, value order for the varargs
        // helper.
        request(method, listener, "realname", realname, "phone", phone, "captcha", captcha, "name", name,
                "company_type", companyType, "department", department, "province", province, "city", city,
                "is_receipt", isReceipt, "tax_ratio", taxRatio);
    }

    public void getOrgInfo(String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_GET_ORGCODE, listener, "orgcode", orgcode);
    }

    public void userEdit(String province, String city, String name, String companyType, String realname,
            String idCard, String isReceipt, String taxRatio, String department, String sign, String about,
            DataSyncListener listener) {
        // All eleven fields are sent together on every call.
        request(Urls.METHOD_USER_EDIT, listener, "province", province, "city", city, "name", name,
                "company_type", companyType, "realname", realname, "id_card", idCard, "is_receipt", isReceipt,
                "tax_ratio", taxRatio, "department", department, "sign", sign, "about", about);
    }

    /** 人脉中是否显示本企业 */
    public void showOrHide(boolean show, DataSyncListener listener) {
        // showOrHide, truckLibShow and truckFleetShow share one method name and differ only in the
        // flag key, so each call sends a single switch. For example, show=false sends isshow=0.
        request(Urls.METHOD_USER_RELATION_SHOW, listener, "isshow", flag(show));
    }

    /** 是否公开车源库 */
    public void truckLibShow(boolean show, DataSyncListener listener) {
        request(Urls.METHOD_USER_RELATION_SHOW, listener, "is_alltruckshow", flag(show));
    }

    /** 是否公开车队 */
    public void truckFleetShow(boolean show, DataSyncListener listener) {
        request(Urls.METHOD_USER_RELATION_SHOW, listener, "is_teamtruckshow", flag(show));
    }

    /** 登录后上报设备信息 */
    public void uploadDeviceInfoAfterLogin(DataSyncListener listener) {
        // Device model, OS release and app version name are read at call time, so nothing has to
        // be passed in.
        request(Urls.METHOD_LOGSTATUS, listener, "model", Build.MODEL, "os", Build.VERSION.RELEASE,
                "version", PackageInfoUtils.getVersionName(mContext));
    }

    public void pushRegister(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        RequestUtils.createRequest(mContext, params, Urls.METHOD_PUSH_REGISTER, listener, errorListener);
    }

    // 联系人

    /** 联系人列表 */
    public StringRequest relationList(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // Unlike the other calls, this one returns the StringRequest, so the caller can hold on to
        // the queued request.
        return RequestUtils.createRequest(mContext, params, Urls.METHOD_RELATION_LIST, listener, errorListener);
    }

    public void relationShow(String orgcode, DataSyncListener listener) {
        // The relation calls identify the other company by orgcode under the key follow_orgcode.
        request(Urls.METHOD_RELATION_SHOW, listener, "follow_orgcode", orgcode);
    }

    public void relationApply(String orgcode, String message, String source, String subSource,
            DataSyncListener listener) {
        request(Urls.METHOD_RELATION_APPLY, listener, "follow_orgcode", orgcode, "message", message, "source",
                source, "sub_source", subSource);
    }

    public void relationApplyCancel(String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_APPLY_CANCEL, listener, "follow_orgcode", orgcode);
    }

    public void relationAgree(String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_AGREE, listener, "follow_orgcode", orgcode);
    }

    public void relationReject(String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_REJECT, listener, "follow_orgcode", orgcode);
    }

    public void relationCancel(String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_CANCEL, listener, "follow_orgcode", orgcode);
    }

    public void relationFavourite(String orgcode, String favourite, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_FAVOURITE, listener, "follow_orgcode", orgcode, "is_favourite", favourite);
    }

    /** 屏蔽或接收对方消息，isPush为"0"屏蔽 */
    public void shieldMessage(String orgcode, String isPush, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_SHIELD, listener, "follow_orgcode", orgcode, "is_push", isPush);
    }

    public void getContactRecommend(Map<String, String> params, DataSyncListener listener) {
        // These calls forward the caller's map unchanged, so its keys must already be the server's
        // names.
        request(Urls.METHOD_RELATION_RECOMMEND, params, listener);
    }

    /** 我可共享的车辆数 */
    public void getTotalCarNum(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_TRUCK_TOTAL, params, listener);
    }

    /** 设置对联系人的车辆共享方式 */
    public void toShareAllCar(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_TRUCK_SHARE, params, listener);
    }

    /**
     * Contact fields travel as separate keys, and the message is tied to the other company through
     * follow_orgcode.
     */
    public void messageCreate(String contents, String contactuser, String contactphone, String contacttel,
            String type, String orgcode, DataSyncListener listener) {
        request(Urls.METHOD_MESSAGE_CREATE, listener, "contents", contents, "contactuser", contactuser,
                "contactphone", contactphone, "contacttel", contacttel, "type", type, "follow_orgcode", orgcode);
    }

    public void getMessageList(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_MESSAGE_LIST, params, listener);
    }

    public void sendMessage(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_SEND_MESSAGE, params, listener);
    }

    /** 群发消息 */
    public void sendMessageS(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_RELATION_SEND_MESSAGES, params, listener);
    }

    // 车辆

    /** 车辆列表 */
    public void truckList(Map<String, String> params, DataSyncListener listener) {
        // Truck calls take their method names from MethodNameUtils, while the join-team pair uses
        // Urls; all of them go through the DataSyncListener path.
        request(MethodNameUtils.METHOD_GET_TRUCK_LIST, params, listener);
    }

    public void truckShow(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_GET_TRUCK_DETAIL, params, listener);
    }

    public void truckSave(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_TRUCK_SAVE, params, listener);
    }

    public void truckCollect(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_TRUCK_Favourite, params, listener);
    }

    public void truckAuth(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_TRUCK_Auth, params, listener);
    }

    public void truckDelete(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_TRUCK_DELETE, params, listener);
    }

    public void truckJoinTeamAgree(Map<String, String> params, DataSyncListener listener) {
        // Agree and reject for a truck joining the team take the same map and differ only by
        // method.
        request(Urls.METHOD_TRUCK_JOIN_AGREE, params, listener);
    }

    public void truckJoinTeamReject(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_TRUCK_JOIN_REJECT, params, listener);
    }

    // 任务

    public void taskList(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // taskList and taskShow hand back Response listeners, so the caller parses code and
        // data.result itself, as BidTaskActivity does.
        RequestUtils.createRequest(mContext, params, Urls.METHOD_TASK_LIST, listener, errorListener);
    }

    public void taskShow(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        RequestUtils.createRequest(mContext, params, Urls.METHOD_TASK_SHOW, listener, errorListener);
    }

    /** 创建任务，method为表单创建或由竞价生成的接口 */
    public void taskCreate(Map<String, String> params, String method, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // The caller supplies the method name instead of it being fixed here, so one entry point
        // serves both creation paths.
        RequestUtils.createRequest(mContext, params, method, listener, errorListener);
    }

    /** 给任务派车 */
    public void taskAddTruck(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        RequestUtils.createRequest(mContext, params, Urls.METHOD_TASK_TRUCK, listener, errorListener);
    }

    public void taskFinish(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_TASK_FINISH, params, listener);
    }

    public void taskImage(Map<String, String> params, DataSyncListener listener) {
        request(Urls.METHOD_TASK_IMAGE, params, listener);
    }

    // 竞价

    public void bidList(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // Bids are listed through the exchange method, the same naming used for bid history and
        // bid tasks.
        RequestUtils.createRequest(mContext, params, Urls.METHOD_EXCHANGE_LIST, listener, errorListener);
    }
}
