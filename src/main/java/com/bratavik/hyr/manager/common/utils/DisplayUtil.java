/*
 * Small display helpers: dp to pixel conversion, showing and hiding the soft keyboard, and
 * image-loader options with memory and disk caching.
 */
package com.bratavik.hyr.manager.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 尺寸换算、软键盘与图片显示参数
 */
public class DisplayUtil {
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest value. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5 instead of 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showSoftInput(Context context, View view) {
        // Focus is requested first because the input method is shown for the focused view.
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(Context context) {
        // Without an Activity or a focused view there is no window token to use, so nothing
        // happens.
        if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
            hideSoftInput(context, ((Activity) context).getCurrentFocus());
        }
    }

    public static DisplayImageOptions builderDisplayImageOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
