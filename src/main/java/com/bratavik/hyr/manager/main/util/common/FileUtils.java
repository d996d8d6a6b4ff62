/*
 * Decides from the ending of a URL or path, ignoring case, whether it names a picture; for example
 * "A.JPG" matches ".jpg".
 */
package com.bratavik.hyr.manager.main.util.common;

import java.util.Locale;

/**
 * 文件类型判断
 */
public class FileUtils {
    private static final String[] PICTURES = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    public static boolean isPicture(String url) {
        // Locale.US keeps the lowercasing the same whatever the device language.
        String lower = url.toLowerCase(Locale.US);
        for (String ext : PICTURES) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
