package com.bratavik.hyr.manager.common.net;

import android.content.Context;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.utils.RequestUtils;
import com.bratavik.hyr.manager.main.util.common.MethodNameUtils;

import java.util.Map;

/**
 * 业务接口的调用，应答的JSON文本交给DataSyncListener
 */
public class DataSync {
    private final Context mContext;

    public interface DataSyncListener {
        void onResponse(Object response);

        void onErrorResponse(VolleyError error);
    }

    public DataSync(Context context) {
        mContext = context;
    }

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

    /** 联系人列表 */
    public void relationList(Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        RequestUtils.createRequest(mContext, params, Urls.METHOD_RELATION_LIST, listener, errorListener);
    }

    /** 车辆列表 */
    public void truckList(Map<String, String> params, DataSyncListener listener) {
        request(MethodNameUtils.METHOD_GET_TRUCK_LIST, params, listener);
    }
}
