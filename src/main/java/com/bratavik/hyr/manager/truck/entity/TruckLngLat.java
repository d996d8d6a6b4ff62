package com.bratavik.hyr.manager.truck.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.manager.task.entity.TaskLnglat;

/**
 * 车辆的最近位置，id为车辆id
 */
@Table(name = "hyr_truck_lnglat")
public class TruckLngLat extends TaskLnglat {
}
