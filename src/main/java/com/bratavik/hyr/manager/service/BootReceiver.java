/*
 * Starts PushService after a boot, quick-boot power-on or package-restarted broadcast, but only
 * when the network is available and the service is not already running. onReceive filters by
 * action, checks connectivity, then asks isRunning, which scans the ActivityManager's
 * running-service list for the service's class name.
 */
package com.bratavik.hyr.manager.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.manager.service.push.PushService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // 开机启动
        if ("android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "android.intent.action.PACKAGE_RESTARTED".equals(action)
                || "android.intent.action.BOOT_COMPLETED".equals(action)) {

            // 只有在网络可用时才继续
            if (NetWorkDetectionUtils.checkNetworkAvailable(context)) {
                if (!isRunning(context, PushService.class)) {
                    // PushService 未运行时启动它
                    Intent startserviceIntent = new Intent(context, PushService.class);
                    context.startService(startserviceIntent);
                }
            }
        }
    }

    private boolean isRunning(Context context, Class serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the list with no cap. A match on the fully qualified class
        // name returns true, and an empty list falls through to false.
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
