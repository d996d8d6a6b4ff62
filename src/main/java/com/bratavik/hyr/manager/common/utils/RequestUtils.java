/*
 * Builds and sends every signed API call. createRequest serializes the parameters to JSON, signs
 * that text with the method, stamps the current time, picks the app key from the logged-in user,
 * and posts the form as a StringRequest on a shared Volley queue. The short overload fills in the
 * default host, a false system flag and caching on. The queue is made for the current application
 * context and replaced when that context changes.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.util.common.CreateSign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 接口请求：参数转为JSON放在data中，连同method、app_key、timestamp与CreateSign的签名以表单POST到url
 */
public class RequestUtils {
    /**
     * The shared queue and the application context it was created for; together they decide when a
     * new queue is needed.
     */
    private static RequestQueue sQueue;
    private static Context sQueueContext;

    public static StringRequest createRequest(Context context, Map<String, String> params, String method,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return createRequest(context, Urls.getMopHostUrl(), method, false, params, true, listener, errorListener);
    }

    /**
     * @param isSystem    系统数据接口（字典、城市），登录前也会调用
     * @param shouldCache 是否允许缓存应答
     */
    public static StringRequest createRequest(Context context, String url, String method, boolean isSystem,
            Map<String, String> params, boolean shouldCache, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // A null map is sent as {}.
        String data = new JSONObject(params == null ? new HashMap<String, String>() : params).toString();
        String timestamp;
        String sign;
        // 签名内含当前秒，跨秒时重签，保证发送的timestamp与签名一致
        do {
            timestamp = TimeUtils.getTime();
            sign = CreateSign.createSign(context, data, method);
        } while (!timestamp.equals(TimeUtils.getTime()));
        User user = HyrApplication.getApplication().getLoginUser();
        Map<String, String> form = new HashMap<String, String>();
        form.put("method", method);
        // app_key falls back to Constants.DEAD_APP_KEY when no user is logged in or the user has
        // no id.
        form.put("app_key", user == null || user.getId() == null ? Constants.DEAD_APP_KEY : user.getId());
        form.put("timestamp", timestamp);
        form.put("data", data);
        form.put("sign", sign);
        StringRequest request = new StringRequest(url, form, listener, errorListener);
        // Caching is set per request; the dictionary sync and the short overload both pass true.
        request.setShouldCache(shouldCache);
        if (sQueueContext != context.getApplicationContext()) {
            // A queue belongs to one application instance; what the previous one still had is dropped.
            if (sQueue != null) {
                sQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(com.android.volley.Request<?> request) {
                        return true;
                    }
                });
                sQueue.stop();
            }
            sQueueContext = context.getApplicationContext();
            sQueue = Volley.newRequestQueue(sQueueContext);
        }
        // The request is already queued by the time the caller receives it.
        sQueue.add(request);
        return request;
    }
}
