/*
 * A white drop-down list shown in a PopupWindow below an anchor; items are added one at a time and
 * a caller-supplied listener handles taps.
 */
package com.bratavik.hyr.manager.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * 下拉菜单
 */
public class PopMenu {
    /**
     * Backs the adapter directly, so each addItem must notify the adapter to redraw.
     */
    protected final ArrayList<String> mItems = new ArrayList<String>();
    protected final ListView mList;
    private final ArrayAdapter<String> mAdapter;
    private final PopupWindow mPopup;

    public PopMenu(Context context) {
        mList = new ListView(context);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mItems);
        mList.setAdapter(mAdapter);
        mList.setBackgroundColor(0xFFFFFFFF);
        // Fixed 360-pixel width and focusable, so the popup takes focus while open.
        mPopup = new PopupWindow(mList, 360, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable lets the popup close on an outside touch or the back key.
        mPopup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void addItem(String item) {
        mItems.add(item);
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    public void showAsDropDown(View anchor) {
        mPopup.showAsDropDown(anchor);
    }

    public void dismiss() {
        mPopup.dismiss();
    }
}
