/* Stand-in for the maker's framework (not served by any registry): its log helper. */
package com.bratavik.framework.swordfish.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "swordfish";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
