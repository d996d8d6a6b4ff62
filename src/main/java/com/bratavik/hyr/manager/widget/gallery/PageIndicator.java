/*
 * Defines a page indicator that follows a HackyViewPager's page changes, can be bound with a
 * starting page, and can pass page events on to another listener.
 */
package com.bratavik.hyr.manager.widget.gallery;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(HackyViewPager view);

    public void setViewPager(HackyViewPager view, int initialPosition);

    public void notifyDataSetChanged();

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
