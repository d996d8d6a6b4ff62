/*
 * A row of hyr_task_lnglat holding the latest known position for a task, keyed by the task's id,
 * with latitude and longitude kept as strings.
 */
package com.bratavik.hyr.manager.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 任务车辆的最近位置，id为任务id
 */
@Table(name = "hyr_task_lnglat")
public class TaskLnglat {
    @Id
    @NoAutoIncrement
    private String id;
    /**
     * Stored as text, so callers must parse lat and lng into numbers before building a LatLng.
     */
    private String lat;
    private String lng;

    public void setId(String id) {
        this.id = id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
