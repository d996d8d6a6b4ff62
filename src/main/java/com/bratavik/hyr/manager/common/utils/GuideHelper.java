/*
 * Stores one boolean per page name in the hyr_guide preferences; a page counts as not guided until
 * setIsGuided marks it true.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;

/**
 * 记录各页面的引导是否已显示
 */
public class GuideHelper {
    private static final String FILE = "hyr_guide";

    public static boolean activityIsGuided(Context context, String name) {
        return PrefUtils.getBooleanPreference(context, FILE, name, false);
    }

    public static void setIsGuided(Context context, String name) {
        PrefUtils.saveBooleanPreferences(context, FILE, name, true);
    }
}
