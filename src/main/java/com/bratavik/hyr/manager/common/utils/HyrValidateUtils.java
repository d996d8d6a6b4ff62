/*
 * Checks required form values: null and empty strings both fail and show the toast, while a string
 * of spaces passes.
 */
package com.bratavik.hyr.manager.common.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * 表单校验
 */
public class HyrValidateUtils {
    /** 值为空时提示tip并返回true */
    public static boolean validateEmpty(Context context, String tip, String value) {
        if (TextUtils.isEmpty(value)) {
            ToastUtils.show(context, tip);
            return true;
        }
        return false;
    }
}
