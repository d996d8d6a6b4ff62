/*
 * Thin static wrappers that send messages to android.util.Log at debug, verbose, error, info and
 * warning levels, all under one fixed tag.
 */
package com.bratavik.hyr.manager.main.util.common;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {
    public static final boolean DEBUG = true;
    /**
     * Every wrapper below logs under this tag, so filtering logcat by it shows all of these
     * messages.
     */
    private static final String TAG = "Hyr2.0";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
