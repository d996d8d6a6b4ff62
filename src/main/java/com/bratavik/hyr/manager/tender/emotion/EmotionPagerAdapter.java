/*
 * Pager adapter over page views the caller builds in advance; it never creates views, only
 * attaches and detaches the ones in the list, and each page's key object is the view itself.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情页
 */
public class EmotionPagerAdapter extends PagerAdapter {
	private final List<View> mPages;

	public EmotionPagerAdapter(List<View> pages) {
		mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view instance is added again whenever its page returns, so it must be detached
		// first, which destroyItem does.
		container.addView(mPages.get(position));
		return mPages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
