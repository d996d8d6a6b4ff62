/*
 * Builds one tab per adapter entry and keeps the tabs and a ViewPager in step: a tap on a tab
 * moves the pager, and a page change from the pager recolors the tabs. setViewPager must come
 * before any tap or page change, because setCurrentItem drives mViewPager. Each tab is a
 * FrameLayout whose first child is the title and second the red dot, an order that setCurrentItem
 * and setNewMessage depend on.
 */
package com.bratavik.hyr.manager.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.main.adapter.IconTabAdapter;

/**
 * 主界面底部图标标签栏，点击切换ViewPager的页，可在标签上显示新消息红点
 */
public class IconTabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    /**
     * Passed on every page change, so tab taps animate only when this was true.
     */
    private boolean mSmoothScroll;

    /** 每个标签的宽、高与权重 */
    public static class TabItemParams extends LinearLayout.LayoutParams {
        public TabItemParams(int width, int height, float weight) {
            super(width, height, weight);
        }
    }

    public IconTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager, boolean smoothScroll) {
        mViewPager = viewPager;
        mSmoothScroll = smoothScroll;
        viewPager.setOnPageChangeListener(this);
    }

    public void setAdapter(IconTabAdapter adapter, TabItemParams params) {
        // Clears old tabs so calling setAdapter again replaces them rather than appending.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Final copy of i so each click listener keeps its own tab index.
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(adapter.getTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getIcon(i), 0, 0);
            tab.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            View dot = new View(getContext());
            dot.setBackgroundResource(R.drawable.tab_new_message);
            dot.setVisibility(View.GONE);
            // The dot size and the 40 margin are raw pixels, not density-scaled.
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(16, 16, Gravity.TOP | Gravity.RIGHT);
            dotParams.rightMargin = 40;
            tab.addView(dot, dotParams);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // Each tab gets its own params object built from the shared one.
            addView(tab, new LayoutParams(params));
        }
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item, mSmoothScroll);
        for (int i = 0; i < getChildCount(); i++) {
            // The selected tab gets the pressed color and the others the normal color.
            getChildAt(i).setSelected(i == item);
            ((TextView) ((FrameLayout) getChildAt(i)).getChildAt(0)).setTextColor(getResources().getColor(
                    i == item ? R.color.text_color_pressed : R.color.text_color));
        }
    }

    /** 显示或隐藏第index个标签上的新消息红点 */
    public void setNewMessage(int index, boolean show) {
        ((FrameLayout) getChildAt(index)).getChildAt(1).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
