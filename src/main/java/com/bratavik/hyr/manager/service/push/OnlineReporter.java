/*
 * Reports this device as online on a background thread by opening a TCP connection, writing one
 * text record that carries the device number, and closing the socket. The host and port are read
 * from the "hyr_manager" preferences, falling back to IP and PORT when unset. Each report needs
 * its own instance started once, as PushReceiver does when an alive-check push arrives.
 */
package com.bratavik.hyr.manager.service.push;

import android.text.TextUtils;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.common.utils.PrefUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 在线通知
 *
 */
public class OnlineReporter extends Thread {
    public static final String IP = "203.0.113.10";// ip地址
    public static final int PORT = 903;// 端口
    private String mDeviceNO;

    public OnlineReporter(String deviceno) {
        this.mDeviceNO = deviceno;
    }

    public void run() {

        // A null or empty device number returns before any socket is created, so nothing is sent.
        if (TextUtils.isEmpty(mDeviceNO)) {
            return;
        }

        // 生成一个socket的链接
        Socket mSocket = null;

        try {
            mSocket = new Socket();
            // 请求链接
            // The address is a setting, IP and PORT by default.
            String host = PrefUtils.getStringPreference(HyrApplication.getApplication(), "hyr_manager",
                    "key_online_report_host", IP);
            int port = PrefUtils.getIntPreference(HyrApplication.getApplication(), "hyr_manager",
                    "key_online_report_port", PORT);
            // The host name is resolved here, so an unresolvable host ends up in the catch block
            // below and is only logged.
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
            // 根据ip和端口
            int connectTimeout = 30 * 1000;
            mSocket.connect(addr, connectTimeout);// 设置超时等待30秒
            // 发送认证
            OutputStream os = mSocket.getOutputStream();
            // The record is the fixed prefix, then the device number, then "#"; e.g. device number
            // abc gives ~KEEPR&5&2001|2|abc#, encoded with the platform default charset.
            StringBuilder sb = new StringBuilder("~KEEPR&5&2001|2|");
            sb.append(mDeviceNO);
            sb.append("#");
            byte[] buf = sb.toString().getBytes();
            os.write(buf);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Running in finally releases the socket whether the connect or write succeeded or
            // threw.
            if (mSocket != null && !mSocket.isClosed()) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            this.interrupt();
        }
    }
}
