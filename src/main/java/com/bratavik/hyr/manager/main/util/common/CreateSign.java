package com.bratavik.hyr.manager.main.util.common;

import android.content.Context;
import android.util.Log;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.manager.common.Constants;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.common.utils.SignGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds the signature for an API call from timestamp, app_key, data and method, using the id and
 * token of the logged-in user.
 */
public class CreateSign {
    public static String createSign(Context mContext, String data, String method) {
        HashMap<String, String> signMap = new HashMap<String, String>();
        try {
            // The timestamp is URL-encoded before signing. If encoding throws, the map has no
            // timestamp entry and the signature is computed without it.
            signMap.put("timestamp", URLEncoder.encode(TimeUtils.getTime(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        User user = HyrApplication.getApplication().getLoginUser();
        String app_key = user == null ? null : user.getId();
        if (app_key != null) {
            signMap.put("app_key", app_key);
        } else {
            signMap.put("app_key", Constants.DEAD_APP_KEY);
        }
        signMap.put("data", data);
        signMap.put("method", method);
        JSONObject mapJson = new JSONObject(signMap);
        Log.e("mapJson", signMap.toString());
        // The signing secret is the logged-in user's token. When there is none, the data string is
        // used in its place.
        String secret = user == null || user.getToken() == null ? data : user.getToken();
        Log.e("signMap", mapJson.toString());
        return SignGenerator.createSign(signMap, secret);
    }
}
