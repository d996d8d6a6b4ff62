/*
 * Fills the menu from the share_types array and makes it single choice.
 */
package com.bratavik.hyr.manager.widget;

import android.content.Context;
import android.widget.ListView;

import com.bratavik.hyr.manager.R;

/**
 * 车辆共享菜单：全部共享、选择共享、停止共享，标出当前方式
 */
public class PopShareMenu extends PopMenu {

    public PopShareMenu(Context context) {
        super(context);
        for (String item : context.getResources().getStringArray(R.array.share_types)) {
            addItem(item);
        }
        // Single choice mode means setSelected clears any previously checked item.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void setSelected(int position) {
        mList.setItemChecked(position, true);
    }
}
