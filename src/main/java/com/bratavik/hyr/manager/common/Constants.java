/*
 * App-wide string constants: the app key used for signing when no user is logged in, and the four
 * cooperation-relation status codes.
 */
package com.bratavik.hyr.manager.common;

/**
 * 公共常量
 */
public class Constants {
    /** 签名时没有登录用户所用的app_key */
    public static final String DEAD_APP_KEY = "hyr_manager_android";

    /** 合作关系状态：未合作、申请中、待我同意、已合作 */
    public static final String RELATION_STATUS_NO_COOPERATION = "0";
    public static final String RELATION_STATUS_APPLYING = "1";
    public static final String RELATION_STATUS_NEW_COOPERATION = "2";
    public static final String RELATION_STATUS_COOPERATED = "3";
}
