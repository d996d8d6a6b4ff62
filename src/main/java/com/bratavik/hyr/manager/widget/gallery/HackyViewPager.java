/*
 * A ViewPager whose touch interception turns an IllegalArgumentException thrown by the stock logic
 * into "don't intercept". The gesture then stays with the child view instead of crashing.
 */
package com.bratavik.hyr.manager.widget.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片翻页用的ViewPager，吞掉多点触控缩放时ViewPager抛出的IllegalArgumentException
 */
public class HackyViewPager extends ViewPager {
    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the touched page, so that page's own gesture
            // handling keeps running.
            return false;
        }
    }
}
