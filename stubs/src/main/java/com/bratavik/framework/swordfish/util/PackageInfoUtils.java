/* Stand-in for the maker's framework (not served by any registry): the app's version name. */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInfoUtils {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
