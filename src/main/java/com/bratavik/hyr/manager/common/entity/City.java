/*
 * City row of the system database, linked to its Province through the pid column. It can pass
 * between components both as Serializable and as Parcelable; the parcel form simply wraps Java
 * serialization.
 */
package com.bratavik.hyr.manager.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

/**
 * 城市，province存为列pid，存于系统库
 */
@Table(name = "sys_city")
public class City implements Serializable, Parcelable {
    /**
     * The primary key comes from the data, not the database, because auto-increment is turned off.
     */
    @Id
    @NoAutoIncrement
    private String id;
    private String type;
    private String name;
    private String xnum;
    @Foreign(column = "pid", foreign = "id")
    public Province province;

    public City() {
    }

    public City(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public City(String id, String type, String name, String xnum, Province province) {
        this(id, type, name);
        this.xnum = xnum;
        this.province = province;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and hash depend on id alone, so two cities with the same id but different names are
     * equal. A City with a null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof City && id != null && id.equals(((City) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole object, province included, goes through Java serialization, which is why Province
     * must also be Serializable. createFromParcel casts it back the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return (City) source.readSerializable();
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
