/*
 * Content provider URI for reading the device's SMS inbox.
 */
package com.bratavik.hyr.manager.service.sms;

import android.net.Uri;

/**
 * 短信收件箱
 */
public class MessageConstant {
    public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
}
