/*
 * Offers a message for sharing through a MessageDialog whose two buttons open an SMS draft or the
 * system share chooser, each with the same text.
 */
package com.bratavik.hyr.manager.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * 分享任务信息：短信或其他应用
 */
public class ShareDialog {
    private final Activity mActivity;
    private final String mMessage;

    public ShareDialog(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    public Dialog createDialog() {
        // A one-slot array lets the listeners, created before the dialog exists, reach it later to
        // dismiss it.
        final MessageDialog[] dialog = new MessageDialog[1];
        dialog[0] = new MessageDialog(mActivity, mMessage, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                // An empty smsto URI opens a draft with no recipient; the text goes in sms_body.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                sms.putExtra("sms_body", mMessage);
                mActivity.startActivity(sms);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, mMessage);
                mActivity.startActivity(Intent.createChooser(send, "分享"));
            }
        });
        // Relabels the call button for SMS and the back button for other apps.
        dialog[0].setCall("短信分享");
        dialog[0].setBack("其他方式");
        return dialog[0];
    }
}
