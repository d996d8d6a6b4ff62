/*
 * Province row of the system database, keyed by an id from the server; it is serializable so it
 * can travel inside a serialized City.
 */
package com.bratavik.hyr.manager.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

/**
 * 省份，areacode为所属大区，xnum为排序号，存于系统库
 */
@Table(name = "sys_province")
public class Province implements Serializable {
    /**
     * No auto-increment, so the id must be set before saving.
     */
    @Id
    @NoAutoIncrement
    private String id;
    private String areacode;
    private String name;
    private String abbreviation;
    private String xnum;

    public Province() {
    }

    public Province(String id, String areacode, String name) {
        this.id = id;
        this.areacode = areacode;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getAreacode() {
        return areacode;
    }

    public String getName() {
        return name;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setXnum(String xnum) {
        this.xnum = xnum;
    }

    /**
     * Equality and hash use id only; a null id makes the object unequal to everything, itself
     * included.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Province && id != null && id.equals(((Province) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
