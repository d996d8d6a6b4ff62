/*
 * Appends text to a named file in the app's private files directory, and does so only while the
 * static switch save is true.
 */
package com.bratavik.hyr.manager.main.util.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把文本（如崩溃日志）写到应用目录下的文件，save为false时不写
 */
public class SaveTxtUtils {
    /**
     * Off by default, so saveTxt does nothing until some code sets it to true.
     */
    public static boolean save = false;

    public static void saveTxt(Context context, String fileName, String text) {
        if (!save) {
            return;
        }
        try {
            // The true flag opens in append mode, so repeated calls add to one file instead of
            // overwriting it.
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName), true);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
