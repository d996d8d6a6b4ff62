/*
 * A row of the hyr_task_photo table that links a stored photo to its task through taskid; path is
 * the only field read back, and the others are only set before saving.
 */
package com.bratavik.hyr.manager.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 任务照片（回单等），taskid为所属任务
 */
@Table(name = "hyr_task_photo")
public class PhotoInfo {
    @Id
    @NoAutoIncrement
    private String id;
    private String taskid;
    private String path;
    private String info;
    private String createtime;

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
