/* Stand-in for the Getui push SDK (not served by any registry): it connects to no push service. */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Getui's real initialize starts the SDK's push service for the app, and turnOnPush switches
     * message delivery back on. Both bodies here are empty, so no push message ever reaches the
     * app.
     */
    public void initialize(Context context) {
    }

    public void turnOnPush(Context context) {
    }
}
