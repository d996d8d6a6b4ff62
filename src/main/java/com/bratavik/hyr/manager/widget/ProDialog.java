/*
 * A titleless waiting dialog showing a spinner with a message beside it; setMsg changes the text,
 * even while the dialog is shown.
 */
package com.bratavik.hyr.manager.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 请求进行中的等待框
 */
public class ProDialog extends Dialog {
    private final TextView mMsg;

    public ProDialog(Context context, String msg) {
        super(context);
        // Must precede setContentView, as the platform requires window features to be requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        layout.addView(new ProgressBar(context));
        mMsg = new TextView(context);
        // Left padding of 20 pixels keeps the text off the spinner.
        mMsg.setPadding(20, 0, 0, 0);
        mMsg.setText(msg);
        layout.addView(mMsg);
        setContentView(layout);
    }

    public void setMsg(String msg) {
        mMsg.setText(msg);
    }
}
