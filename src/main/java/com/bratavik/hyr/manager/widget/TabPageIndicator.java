/*
 * Builds one equal-width text tab per pager page, titled from the adapter's getPageTitle, and
 * keeps the highlighted tab matching the pager in both directions. setViewPager needs a pager that
 * already has its adapter, and must be called again if the page count changes.
 */
package com.bratavik.hyr.manager.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;

/**
 * 文字标签栏，标题取自ViewPager适配器的getPageTitle，当前页高亮
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        // Old tabs are removed first so a second call replaces them.
        removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 20, 0, 20);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Highlights whichever page the pager already shows.
        setCurrentItem(viewPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        // Also moves the pager, so calling this alone switches the page and the highlight
        // together.
        mViewPager.setCurrentItem(item);
        // Assumes every child is a TextView, which holds as long as tabs come only from
        // setViewPager.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i == item ? R.color.text_color_pressed : R.color.text_color));
        }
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
