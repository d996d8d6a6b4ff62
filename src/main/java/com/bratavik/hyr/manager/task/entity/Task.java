/*
 * A plain data holder for a transport task: route cities and addresses, timing values, the
 * assigned truck and driver, a status code and the last updater. All times are kept as strings
 * exactly as received and are never parsed here. Accessors only copy fields and do no validation,
 * so any check on values or order of times has to happen in the calling code.
 */
package com.bratavik.hyr.manager.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 任务，字段名即接口JSON的键与本地表的列；status_code为任务状态
 */
@Table(name = "hyr_task")
public class Task {
    @Id
    @NoAutoIncrement
    private String id;
    /**
     * City values and their display names are separate fields, so changing one through its setter
     * leaves the other untouched.
     */
    private String fromcity;
    private String fromcityname;
    private String tocity;
    private String tocityname;
    private String fromaddress;
    private String toaddress;
    private String createtime;
    private String finishtime;
    private String truckloadtime;
    private String starttime;
    private String endtime;
    /**
     * The accessors are named getStatusCode and setStatusCode, but the field keeps its underscore,
     * and the field name is what matches the JSON key and column.
     */
    private int status_code;
    /**
     * latertime and photos are ints, so a value missing from the source stays 0 instead of null.
     */
    private int latertime;
    private int photos;
    /**
     * transitTime has no setter; it is filled only when fields are set directly, for example by
     * Gson parsing or a database read.
     */
    private String transitTime;
    private String truckid;
    /**
     * Like transitTime, carrier has only a getter.
     */
    private String carrier;
    private String carnum;
    private String phone;
    private String drivername;
    private String remark;
    /**
     * updateuser can be set but has no getter, while updateusername has both.
     */
    private String updateuser;
    private String updateusername;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromcity() {
        return fromcity;
    }

    public void setFromcity(String fromcity) {
        this.fromcity = fromcity;
    }

    public String getFromcityname() {
        return fromcityname;
    }

    public void setFromcityname(String fromcityname) {
        this.fromcityname = fromcityname;
    }

    public String getTocity() {
        return tocity;
    }

    public void setTocity(String tocity) {
        this.tocity = tocity;
    }

    public String getTocityname() {
        return tocityname;
    }

    public void setTocityname(String tocityname) {
        this.tocityname = tocityname;
    }

    public String getFromaddress() {
        return fromaddress;
    }

    public void setFromaddress(String fromaddress) {
        this.fromaddress = fromaddress;
    }

    public String getToaddress() {
        return toaddress;
    }

    public void setToaddress(String toaddress) {
        this.toaddress = toaddress;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getFinishtime() {
        return finishtime;
    }

    public void setFinishtime(String finishtime) {
        this.finishtime = finishtime;
    }

    public String getTruckloadtime() {
        return truckloadtime;
    }

    public void setTruckloadtime(String truckloadtime) {
        this.truckloadtime = truckloadtime;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    /**
     * Returns the raw status_code; no meaning for its values is defined in this class.
     */
    public int getStatusCode() {
        return status_code;
    }

    public void setStatusCode(int status_code) {
        this.status_code = status_code;
    }

    public int getLatertime() {
        return latertime;
    }

    public void setLatertime(int latertime) {
        this.latertime = latertime;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public String getTransitTime() {
        return transitTime;
    }

    public String getTruckid() {
        return truckid;
    }

    public void setTruckid(String truckid) {
        this.truckid = truckid;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getCarnum() {
        return carnum;
    }

    public void setCarnum(String carnum) {
        this.carnum = carnum;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDrivername() {
        return drivername;
    }

    public void setDrivername(String drivername) {
        this.drivername = drivername;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUpdateuser(String updateuser) {
        this.updateuser = updateuser;
    }

    public String getUpdateusername() {
        return updateusername;
    }

    public void setUpdateusername(String updateusername) {
        this.updateusername = updateusername;
    }
}
