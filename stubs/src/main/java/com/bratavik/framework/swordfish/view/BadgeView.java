/*
 * Stand-in for the maker's framework (not served by any registry): a small text badge laid over a
 * target view. On first show the target is wrapped in a FrameLayout in its place, and the badge sits
 * in one of its corners.
 */
package com.bratavik.framework.swordfish.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private final View target;
    private int position = POSITION_TOP_RIGHT;
    private int margin;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int position) {
        this.position = position;
    }

    public void setBadgeMargin(int margin) {
        this.margin = margin;
    }

    public void show() {
        if (getParent() == null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            container.addView(target);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.gravity = position == POSITION_CENTER ? Gravity.CENTER
                    : (position <= POSITION_TOP_RIGHT ? Gravity.TOP : Gravity.BOTTOM)
                    | (position % 2 == 1 ? Gravity.LEFT : Gravity.RIGHT);
            badgeParams.setMargins(margin, margin, margin, margin);
            container.addView(this, badgeParams);
            parent.addView(container, index, params);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
