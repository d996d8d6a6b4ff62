/*
 * One choice in a selection list that can be passed between components as either Serializable or
 * Parcelable. Parcel fields carry no names, so writeToParcel and CREATOR must keep the same order,
 * and adding a field means changing both.
 */
package com.bratavik.hyr.manager.task.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 选择列表的一项：index为在列表中的位置，flag为附加标记
 */
public class SelectInfo implements Serializable, Parcelable {
    private int index;
    private String id;
    private String name;
    private int flag;

    public SelectInfo(int index, String id, String name, int flag) {
        this.index = index;
        this.id = id;
        this.name = name;
        this.flag = flag;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is index, id, name, flag, and createFromParcel reads in exactly that
        // order.
        dest.writeInt(index);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(flag);
    }

    public static final Parcelable.Creator<SelectInfo> CREATOR = new Parcelable.Creator<SelectInfo>() {
        @Override
        public SelectInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two readString calls yield id and
            // then name, as they were written.
            return new SelectInfo(source.readInt(), source.readString(), source.readString(), source.readInt());
        }

        @Override
        public SelectInfo[] newArray(int size) {
            return new SelectInfo[size];
        }
    };
}
