package com.bratavik.hyr.manager.main.listener;

/**
 * 刷新过程回调
 */
public interface OnRefreshListener {

    /**
     * @param param
     *         刷新过程标识
     */
    void onRefresh(int param);
}
