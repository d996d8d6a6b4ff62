/* Stand-in for the Umeng analytics SDK (not served by any registry): it records nothing and sends nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /**
     * Umeng's real onEvent counts a custom event under eventId, and its onResume and onPause time
     * each session. Every body here is empty, so page and event calls have no effect.
     */
    public static void onEvent(Context context, String eventId) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
