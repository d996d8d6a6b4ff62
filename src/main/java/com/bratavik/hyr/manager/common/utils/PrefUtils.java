/*
 * Thin wrappers over private SharedPreferences, with each call naming the file and the key.
 * Getters return the default when the key is absent. Setters use commit, which writes to disk
 * before returning.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;

/**
 * SharedPreferences读写
 */
public class PrefUtils {
    public static String getStringPreference(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * Reading a key stored with another type throws ClassCastException, so each key must always
     * use one type, as key_sys_dict_sync does with int.
     */
    public static int getIntPreference(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static boolean getBooleanPreference(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void saveStringPreferences(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void saveIntPreferences(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static void saveBooleanPreferences(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
