/*
 * Carries one truck record between the server, the local truck_info table and other screens: it is
 * parsed from JSON lists with Gson, passed between activities as a Serializable extra, and shown
 * in selection lists. Most fields are strings holding whatever the source sent, numbers included.
 * Only isauth, favourite, fromtype, is_btn, oftencity and checkStatus can be changed after
 * creation.
 */
package com.bratavik.hyr.manager.truck.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

/**
 * 车辆，字段名即接口JSON的键与本地表的列；checkStatus为1时在选择列表中标为已选
 */
@Table(name = "truck_info")
public class TruckInfo implements Serializable {
    /**
     * Primary key of the local table; it is marked NoAutoIncrement, so the value comes from the
     * record itself.
     */
    @Id
    @NoAutoIncrement
    private String id;
    private String truckid;
    /**
     * Shown as the title of the edit screen, and matched as a raw value by the local advanced
     * search.
     */
    private String carnum;
    private String phone;
    private String drivername;
    private String idcard;
    private String length;
    /**
     * Advanced search matches this column, not length, against a quoted list of the chosen length
     * dictionary ids.
     */
    private String length_code;
    private String carriagetype;
    private String carriagetype_code;
    private String weight;
    private String volume;
    private String status;
    private String isauth;
    private String favourite;
    private String fromtype;
    /**
     * Advanced search matches this column against a quoted list of chosen city ids, while the
     * server receives the same ids as fromcity.
     */
    private String city;
    private String address;
    private String gpstime_str;
    private String is_btn;
    private String follow_orgcode;
    private String team_orgcode;
    private String team_orgname;
    private String unReadMsgNum;
    private String remark;
    private String truck_owner;
    private String truck_owner_phone;
    private String oftencity;
    private String createtime;
    /**
     * A primitive int, so any record parsed or loaded without it starts at 0, which is not the
     * selected value 1.
     */
    private int checkStatus;

    public String getId() {
        return id;
    }

    public String getTruckid() {
        return truckid;
    }

    public String getCarnum() {
        return carnum;
    }

    public String getPhone() {
        return phone;
    }

    public String getDrivername() {
        return drivername;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getLength() {
        return length;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public String getWeight() {
        return weight;
    }

    public String getVolume() {
        return volume;
    }

    public String getStatus() {
        return status;
    }

    public String getIsauth() {
        return isauth;
    }

    public void setIsauth(String isauth) {
        this.isauth = isauth;
    }

    public String getFavourite() {
        return favourite;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public void setFromtype(String fromtype) {
        this.fromtype = fromtype;
    }

    public String getAddress() {
        return address;
    }

    public String getGpstime_str() {
        return gpstime_str;
    }

    public String getIs_btn() {
        return is_btn;
    }

    public void setIs_btn(String is_btn) {
        this.is_btn = is_btn;
    }

    public String getFollow_orgcode() {
        return follow_orgcode;
    }

    public String getTeam_orgcode() {
        return team_orgcode;
    }

    public String getTeam_orgname() {
        return team_orgname;
    }

    public String getUnReadMsgNum() {
        return unReadMsgNum;
    }

    public String getRemark() {
        return remark;
    }

    public String getTruck_owner() {
        return truck_owner;
    }

    public String getTruck_owner_phone() {
        return truck_owner_phone;
    }

    public String getOftencity() {
        return oftencity;
    }

    public void setOftencity(String oftencity) {
        this.oftencity = oftencity;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }

    /** 来源：0 自建，1 关注/加入，2 车队 */
    public String getFromType() {
        return fromtype;
    }

    /**
     * Returns the same fromtype field as getFromType; the two names are interchangeable.
     */
    public String getFromtype() {
        return fromtype;
    }
}
