/*
 * Dictionary entry row in the system database, keyed by an id from the server; entries of one type
 * are read back ordered by sort.
 */
package com.bratavik.hyr.manager.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 系统字典项，type为字典类型（如hyr_truck.length），存于系统库
 */
@Table(name = "sys_dict")
public class DictModel {
    @Id
    @NoAutoIncrement
    private String id;
    private String type;
    private String value;
    private int sort;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
