/*
 * A ViewPager that draws a row of page dots over its content, filling the current page's dot in
 * one colour and the others in another. The sizes are fixed in dp and converted to pixels once in
 * the constructor. draw lays out the dots again on every frame from the adapter's count.
 */
package com.bratavik.hyr.manager.tender.emotion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.common.utils.DisplayUtil;

public class IndicatorViewPager extends ViewPager {

	private int mRadius;
	private int mPadding;
	private int mMarginBottom;
	private Paint mPaint;

	public IndicatorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);

		mRadius = DisplayUtil.dip2px(getContext(), 3);
		mPadding = DisplayUtil.dip2px(getContext(), 4);
		mMarginBottom = DisplayUtil.dip2px(getContext(), 8);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

        canvas.save();
		// Translating by the scroll offset keeps the dots fixed on screen while the pages scroll
		// under them.
		canvas.translate(getScrollX(), getScrollY());
		if (getAdapter() != null) {
			final int count = getAdapter().getCount();
			// Example: width 400, radius 3, padding 4 and three pages give x = 200 - 7 × 3 = 179,
			// so startX is 186. getWidth() / 2 is integer division.
			float x = getWidth() / 2 - (mRadius + mPadding) * count;
			float startX = x + mRadius + mPadding;
			// The centres of the dots sit mMarginBottom plus the radius plus the padding above the
			// bottom edge.
			float startY = getHeight() - mMarginBottom - mRadius - mPadding;
			for (int i = 0; i < count; i++) {
				int color = R.color.supply_text_color;
				if (getCurrentItem() == i) {
					color = R.color.text_color_pressed;
				}
				mPaint.setColor(getContext().getResources().getColor(color));
				// Each dot is drawn before the next is advanced, so in that example the dots are
				// drawn at 186, 200 and 214, centred on 200.
				canvas.drawCircle(startX, startY, mRadius, mPaint);
				startX = startX + (mRadius + mPadding) * 2;
			}
		}
		canvas.restore();
	}
}
