/*
 * A row of hyr_quick_input holding one quick-input template for a company, filed by type; context
 * holds the template text and is the only field read back.
 */
package com.bratavik.hyr.manager.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 快捷输入模板，userid为所属企业编码
 */
@Table(name = "hyr_quick_input")
public class QuickInput {
    @Id
    private int id;
    private String userid;
    private String type;
    private String context;
    private String createtime;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
