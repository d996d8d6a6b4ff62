/*
 * Holds API method-name strings in the hyr.mobile namespace, one public static field per mobile
 * action, such as captcha, registration, login, truck management and feedback.
 */
package com.bratavik.hyr.manager.main.util.common;

public class MethodNameUtils {
    /**
     * The fields are not final, so any code can reassign them at run time, and readers get
     * whatever value is current.
     */
    public static String METHOD_GET_CAPTCHA = "hyr.mobile.captchaCreate";//获取短信验证码
    public static String METHOD_CREATE_USER = "hyr.mobile.userCreate";//注册
    public static String METHOD_USER_LOGIN = "hyr.mobile.userLogin";//登录
    public static String METHOD_TRUCK_SAVE = "hyr.mobile.truckSave";//添加修改车辆
    public static String METHOD_GET_TRUCK_LIST = "hyr.mobile.truckList";//获取车辆列表
    public static String METHOD_GET_TRUCK_DETAIL = "hyr.mobile.truckShow";//获取车辆详情
    public static String METHOD_TRUCK_DELETE = "hyr.mobile.truckRemove";//删除车辆
    public static String METHOD_TRUCK_Favourite = "hyr.mobile.truckFavourite";//设置默认车辆
    public static String METHOD_TRUCK_Auth = "hyr.mobile.truckAuth";//请求车辆认证
    public static String METHOD_FEEDBACK = "hyr.mobile.feedbackCreate";//意见反馈
    public static String METHOD_PLATE_LIST = "hyr.mobile.truckAutoComplete";//反馈获取车牌列表
}
