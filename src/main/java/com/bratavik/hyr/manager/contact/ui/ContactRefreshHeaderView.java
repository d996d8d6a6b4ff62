/*
 * Inflates the recommend-refresh header layout into this RelativeLayout and keeps its reason
 * TextView, whose text setTextView replaces.
 */
package com.bratavik.hyr.manager.contact.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;

/**
 * Description 下拉刷新显示响应详情
 * 
 */
public class ContactRefreshHeaderView extends RelativeLayout {
    private static final String TAG = "DemoListHeaderView";
    private Context context;
    private TextView textView;

    public ContactRefreshHeaderView(Context context) {
        super(context);
        this.context = context;
        // The layout is inflated with a null parent and then added. Because of that, its root
        // layout parameters from XML are not applied, and the view gets the default parameters
        // from addView.
        View view = LayoutInflater.from(this.context).inflate(
                R.layout.contact_recommend_refresh_headerview, null);
        this.addView(view);
        textView = (TextView) view.findViewById(R.id.tv_recommend_reason);
    }

    public void setTextView(String text) {
        textView.setText(text);
    }
}
