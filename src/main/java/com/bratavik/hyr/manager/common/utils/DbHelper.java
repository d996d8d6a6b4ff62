/*
 * Hands out one lazily opened DbUtils per database: index 0 for the system database and 1 for the
 * user one. Both are reopened after the application object changes.
 */
package com.bratavik.hyr.manager.common.utils;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.manager.HyrApplication;

/**
 * 数据库：0为系统库hyr2.0_sys（省市、字典，启动时由raw/hyr2复制），1为用户库
 */
public class DbHelper {
    public static final String DB_SYSTEM = "hyr2.0_sys";
    public static final String DB_USER = "hyr2.0_user";
    private static DbUtils[] DBS;
    private static HyrApplication sOwner;

    public static synchronized DbUtils getDbUtils(short type) {
        // 按应用实例打开，应用重建后重新打开
        if (sOwner != HyrApplication.getApplication()) {
            sOwner = HyrApplication.getApplication();
            DBS = new DbUtils[2];
        }
        // Any index other than 0 or 1 throws ArrayIndexOutOfBoundsException, since the array has
        // two slots.
        if (DBS[type] == null) {
            DBS[type] = DbUtils.create(HyrApplication.getApplication(), type == 0 ? DB_SYSTEM : DB_USER);
        }
        return DBS[type];
    }
}
