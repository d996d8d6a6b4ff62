/*
 * Maps seven company type codes to a display label, a color resource and a drawable resource, and
 * lists them for selection. Each lookup compares the code with the constants in a fixed order and
 * ends in a default. A null or unknown code therefore never throws: the label is an empty string,
 * and the color and drawable are the "other" resources. getCompanyTypeList pairs the same codes
 * and labels, so any code taken from it resolves in the other three methods.
 */
package com.bratavik.hyr.manager.common.utils;

import com.bratavik.hyr.manager.R;
import com.bratavik.hyr.manager.task.entity.SelectInfo;

import java.util.ArrayList;
import java.util.List;

public class CompanyTypeHelper {

  /**
   * Chinese labels returned by getCompanyType and placed in the selection list.
   */
  private static final String TYPE_ZHUANXIAN = "专线";
  private static final String TYPE_KUAIDI = "快递";
  private static final String TYPE_KUAIYUN = "快运";
  private static final String TYPE_CHEDUI = "车队";
  private static final String TYPE_SANFANG = "三方";
  private static final String TYPE_SHANGMAO = "商贸";
  private static final String TYPE_LENGLIAN = "冷链";

  /**
   * Codes are matched with exact, case-sensitive equals; a code differing only in letter case
   * counts as unknown.
   */
  private static final String CODE_ZHUANXIAN = "1599C7D84DCF6C383DFA3B006DB562A2";
  private static final String CODE_KUAIDI = "1E8271E9FF6E457449B58A3DE41A8E83";
  private static final String CODE_KUAIYUN = "26C08CE9D09F77192CA87A2F3B1A3F12";
  private static final String CODE_CHEDUI = "AEFA3457E1C1A45F5F2BB3E9049356E7";
  private static final String CODE_SANFANG = "B53AC4E78FF8CF3A76016F0782FDC4CE";
  private static final String CODE_SHANGMAO = "F40775984A68021C01F93A15B0CC0F17";
  private static final String CODE_LENGLIAN = "0CEF6C6040A2C8FEA2008F498540056C";
  /**
   * equals is called on the constant, so null is accepted. Example: CODE_KUAIDI gives "快递", and
   * null or any unlisted code gives "".
   */
  public static String getCompanyType(String typeCode) {
    return CODE_ZHUANXIAN.equals(typeCode) ? TYPE_ZHUANXIAN : (CODE_KUAIDI.equals(typeCode) ? TYPE_KUAIDI : (CODE_KUAIYUN.equals(typeCode) ? TYPE_KUAIYUN : (CODE_CHEDUI.equals(typeCode) ? TYPE_CHEDUI: (CODE_SANFANG.equals(typeCode) ? TYPE_SANFANG: (CODE_SHANGMAO.equals(typeCode) ? TYPE_SHANGMAO: (CODE_LENGLIAN.equals(typeCode) ? TYPE_LENGLIAN: ""))))));
  }

  /**
   * Color resource for a company type code; cold chain and unknown codes use the "other" color.
   * @param typeCode
   * @return
   */
  public static int getCompanyTypeColor(String typeCode)
  {
    // Uses the same comparison order as getCompanyType; only the first six codes have colors of
    // their own.
    return CODE_ZHUANXIAN.equals(typeCode) ? R.color.company_type_color_zhuanxian : (CODE_KUAIDI.equals(typeCode) ? R.color.company_type_color_kuaidi : (CODE_KUAIYUN.equals(typeCode) ? R.color.company_type_color_kuaiyun : (CODE_CHEDUI.equals(typeCode) ? R.color.company_type_color_chedui: (CODE_SANFANG.equals(typeCode) ? R.color.company_type_color_sanfang: (CODE_SHANGMAO.equals(typeCode) ? R.color.company_type_color_shangmao: (CODE_LENGLIAN.equals(typeCode) ?R.color.company_type_color_other : R.color.company_type_color_other))))));
  }

  /**
   * Drawable resource for a company type code; cold chain and unknown codes use the "other" drawable.
   * @param typeCode
   * @return
   */
  public static int getCompanyTypeResource(String typeCode)
  {
    // Uses the same comparison order; only the first six codes have drawables of their own.
    return CODE_ZHUANXIAN.equals(typeCode) ? R.drawable.r_zhuanxian : (CODE_KUAIDI.equals(typeCode) ? R.drawable.r_kuaidi : (CODE_KUAIYUN.equals(typeCode) ? R.drawable.r_kuaiyun : (CODE_CHEDUI.equals(typeCode) ? R.drawable.r_chedui: (CODE_SANFANG.equals(typeCode) ? R.drawable.r_sanfang: (CODE_SHANGMAO.equals(typeCode) ? R.drawable.r_shangmao: (CODE_LENGLIAN.equals(typeCode) ? R.drawable.r_other : R.drawable.r_other))))));
  }

  /**
   * Builds a new list on every call, so the caller may change it without affecting later calls.
   */
  public static List<SelectInfo>  getCompanyTypeList() {
    List<SelectInfo> list =  new ArrayList<SelectInfo>();
    // The first argument runs 0 to 6 and matches each entry's index in the list; the last argument
    // is always 0.
    list.add(new SelectInfo(0, CODE_ZHUANXIAN, TYPE_ZHUANXIAN, 0));
    list.add(new SelectInfo(1, CODE_KUAIDI, TYPE_KUAIDI, 0));
    list.add(new SelectInfo(2, CODE_KUAIYUN, TYPE_KUAIYUN, 0));
    list.add(new SelectInfo(3, CODE_CHEDUI, TYPE_CHEDUI, 0));
    list.add(new SelectInfo(4, CODE_SANFANG, TYPE_SANFANG, 0));
    list.add(new SelectInfo(5, CODE_SHANGMAO, TYPE_SHANGMAO, 0));
    list.add(new SelectInfo(6, CODE_LENGLIAN, TYPE_LENGLIAN, 0));
    return list;
  }
}
