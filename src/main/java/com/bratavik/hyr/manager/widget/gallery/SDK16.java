/*
 * Wraps View.postOnAnimation, which exists only from API level 16, so callers must check the
 * version first.
 */
package com.bratavik.hyr.manager.widget.gallery;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
