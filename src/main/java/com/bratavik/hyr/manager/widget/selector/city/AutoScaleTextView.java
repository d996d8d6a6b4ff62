/*
 * After every layout, lowers the text size one pixel at a time until the text fits the width
 * inside the padding, or until the size reaches the floor. The smaller size is then applied in
 * pixels.
 */
package com.bratavik.hyr.manager.widget.selector.city;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字过长时缩小字号以放进一行
 */
public class AutoScaleTextView extends TextView {
    /**
     * The floor is in pixels, because getTextSize works in pixels; text still too wide at this
     * size is left as it is.
     */
    private static final float MIN_TEXT_SIZE = 8;

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Before the view is measured this width is zero or less, and the loop then does nothing.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Trial sizes are set on a copy of the paint, so the view itself changes only once, below.
        Paint paint = new Paint(getPaint());
        float size = getTextSize();
        // Example: size 20, inner width 100, and text measuring 120 at size 20. The loop tries 19,
        // 18 and so on until the measured width is at most 100 or the size is 8.
        while (width > 0 && size > MIN_TEXT_SIZE && paint.measureText(getText().toString()) > width) {
            paint.setTextSize(--size);
        }
        // Later layouts start from the size already applied, so a shrunken text is only ever
        // shrunk further here, never enlarged.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
