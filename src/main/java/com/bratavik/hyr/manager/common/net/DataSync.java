package com.bratavik.hyr.manager.common.net;

import android.content.Context;

import com.bratavik.framework.swordfish.network.http.VolleyError;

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
}
