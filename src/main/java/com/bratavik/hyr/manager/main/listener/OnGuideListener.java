package com.bratavik.hyr.manager.main.listener;

/**
 * 引导
 */
public interface OnGuideListener {

   /**
    *
    * @param tag  当前界面标识
    * @param type 操作类型
    */
   void setGuideLayout(String tag, int type);
}
