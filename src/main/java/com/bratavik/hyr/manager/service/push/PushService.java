/*
 * Starts the push SDK each time the service is started and returns START_STICKY so the system
 * recreates the service after killing it; binding is refused because onBind returns null.
 */
package com.bratavik.hyr.manager.service.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.PushManager;

/**
 * 推送服务：启动推送SDK，保持常驻
 */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushManager.getInstance().initialize(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
