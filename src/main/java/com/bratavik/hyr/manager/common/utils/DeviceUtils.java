/*
 * Reads the Wi-Fi MAC address, returning an empty string when the Wi-Fi service, the connection
 * info or the address is missing.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 设备信息
 */
public class DeviceUtils {
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }
}
