/*
 * Downloads the full dictionary list into the system database and reads entries of one type back
 * from it. syncDictList posts a system request with no parameters. On code 0 it saves every entry
 * and sets the sync flag to 1; any other code or failure leaves the flag untouched. getDictByType
 * queries only the local copy, ordered by sort.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.manager.common.Urls;
import com.bratavik.hyr.manager.common.entity.DictModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统字典同步与查询
 */
public class DictSyncHelper {

    /** 同步全部字典到系统库，成功后记下key_sys_dict_sync，失败则下次启动重试 */
    public static void syncDictList(final Context context) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        List<DictModel> list = new Gson().fromJson(json.getString("data"),
                                new TypeToken<List<DictModel>>() {
                                }.getType());
                        // saveOrUpdateAll keys on the id, so a resync updates entries instead of
                        // duplicating them. The flag is written only after the save, since an
                        // exception skips it.
                        DbHelper.getDbUtils((short) 0).saveOrUpdateAll(list);
                        PrefUtils.saveIntPreferences(context, "hyr_manager", "key_sys_dict_sync", 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
        // With no parameters, data is sent as an empty JSON object, and the response may be
        // cached.
        RequestUtils.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_DICT_LIST, true, null, true,
                listener, errListener);
    }

    public static List<DictModel> getDictByType(String type) {
        try {
            return DbHelper.getDbUtils((short) 0).findAll(Selector.from(DictModel.class)
                    .where("type", "=", type).orderBy("sort"));
        } catch (DbException e) {
            // A database error yields an empty list rather than null, so callers can iterate
            // without a check.
            e.printStackTrace();
            return new ArrayList<DictModel>();
        }
    }
}
