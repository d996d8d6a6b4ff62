/*
 * A titleless dialog built in code: the message on top and a row of two equal-width buttons below,
 * the cancel-labelled back button on the left and the confirm-labelled call button on the right.
 * The buttons run only the given listeners, so a listener must dismiss the dialog itself.
 */
package com.bratavik.hyr.manager.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带确认、返回两个按钮的提示框，消息可含<br/>等标记
 */
public class MessageDialog extends Dialog {
    private final Button mCall;
    private final Button mBack;

    public MessageDialog(Context context, String msg, boolean cancelable, View.OnClickListener call,
            View.OnClickListener back) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        TextView message = new TextView(context);
        // The text is read as HTML, so markup like <br/> breaks lines and a literal < must be
        // escaped.
        message.setText(Html.fromHtml(msg));
        message.setTextSize(16);
        layout.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        mBack = new Button(context);
        mBack.setText("取消");
        mBack.setOnClickListener(back);
        // Zero width with weight 1 gives each button half the row.
        buttons.addView(mBack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mCall = new Button(context);
        mCall.setText("确定");
        mCall.setOnClickListener(call);
        buttons.addView(mCall, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    public void setCall(String text) {
        mCall.setText(text);
    }

    public void setBack(String text) {
        mBack.setText(text);
    }
}
