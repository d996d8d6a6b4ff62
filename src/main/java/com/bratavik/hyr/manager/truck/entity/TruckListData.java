package com.bratavik.hyr.manager.truck.entity;

import java.util.List;

/**
 * 车辆列表的一页（接口data的结构）
 */
public class TruckListData {
    private List<TruckInfo> result;
}
