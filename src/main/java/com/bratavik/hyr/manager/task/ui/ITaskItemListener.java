/*
 * Declares a callback that receives a Task to submit.
 */
package com.bratavik.hyr.manager.task.ui;

import com.bratavik.hyr.manager.task.entity.Task;

public interface ITaskItemListener {
    /**
     * 提交相关任务
     * 
     * @param task
     */
    void update(Task task);
}
