/*
 * Sends one dictionary request under different stored users and returns the code field of the
 * server's JSON reply. This shows how the server judges the signed envelope that the stored id and
 * token produce.
 */
package com.bratavik.hyr.manager.common;

import static com.bratavik.hyr.manager.TestHyrApplication.await;
import static org.junit.Assert.assertEquals;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.common.utils.RequestUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The signed envelope: the server knows the caller from it and refuses a bad one. */
@RunWith(RobolectricTestRunner.class)
public class RequestSignTest {
    private final HyrApplication app = HyrApplication.getApplication();

    private int codeFor(String userJson) throws Exception {
        // The stored user JSON is what RequestUtils signs with, so changing it changes the caller.
        PrefUtils.saveStringPreferences(app, "hyr_manager", "key_user_json", userJson);
        // A one-element array lets the anonymous listener hand the reply back to this method.
        final String[] reply = new String[1];
        RequestUtils.createRequest(app, new HashMap<String, String>(), Urls.METHOD_SYNC_DICT_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        reply[0] = response;
                    }
                }, null);
        // await idles the main looper until the listener has run.
        await(() -> reply[0] != null);
        return new JSONObject(reply[0]).getInt("code");
    }

    @Test
    public void signedWithTheUsersTokenIsAcceptedAndAnyOtherRefused() throws Exception {
        assertEquals(0, codeFor("{\"id\":\"101\",\"token\":\"tk101\"}"));
        // A wrong token for a known id and a token under an unknown id are refused with two
        // different nonzero codes.
        assertEquals(1003, codeFor("{\"id\":\"101\",\"token\":\"wrong\"}"));
        assertEquals(1001, codeFor("{\"id\":\"999\",\"token\":\"tk101\"}"));
        // With an empty user the dictionary request is still answered with 0.
        assertEquals(0, codeFor(""));
    }
}
