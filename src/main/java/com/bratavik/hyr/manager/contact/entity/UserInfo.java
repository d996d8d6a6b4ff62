/*
 * Stores one partner company as a row of user_info, keyed by its organisation code. Almost every
 * flag and count is a string. It implements Serializable so a whole contact can travel in an
 * Intent extra.
 */
package com.bratavik.hyr.manager.contact.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

/**
 * 联系人（合作企业），字段名即接口JSON的键与本地表的列；status见Constants.RELATION_STATUS_*
 */
@Table(name = "user_info")
public class UserInfo implements Serializable {
    /**
     * orgcode is the primary key and is not generated, so each organisation has at most one row
     * and the code must be set before the row is saved.
     */
    @Id
    @NoAutoIncrement
    private String orgcode;
    private String isSelf;
    private String orgname;
    private String company_type;
    private String phone;
    private String city;
    private String city_name;
    private String sign;
    private String about;
    private String message;
    /**
     * Only status, is_favourite, is_push and unreadmsgnum have setters, so these are the fields
     * local code changes after loading.
     */
    private String status;
    private String isauth;
    private String is_favourite;
    private String is_push;
    /**
     * The unread count is text. Arithmetic on it needs parsing, and a missing value is null rather
     * than 0.
     */
    private String unreadmsgnum;
    private String is_teamtruckshow;
    private String is_alltruckshow;
    private String teamTotal;
    private String allTotal;
    private String is_share;
    private String share_type;
    private String activetime;
    /**
     * This is the only primitive field, so it reads 0 when it was never assigned rather than null.
     */
    private int checkstatus;

    public String getOrgcode() {
        return orgcode;
    }

    public String getIsSelf() {
        return isSelf;
    }

    public String getOrgname() {
        return orgname;
    }

    public String getCompany_type() {
        return company_type;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getSign() {
        return sign;
    }

    public String getAbout() {
        return about;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsauth() {
        return isauth;
    }

    public String getIs_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(String is_favourite) {
        this.is_favourite = is_favourite;
    }

    public String getIs_push() {
        return is_push;
    }

    public void setIs_push(String is_push) {
        this.is_push = is_push;
    }

    public String getUnreadmsgnum() {
        return unreadmsgnum;
    }

    public void setUnreadmsgnum(String unreadmsgnum) {
        this.unreadmsgnum = unreadmsgnum;
    }

    public String getIs_teamtruckshow() {
        return is_teamtruckshow;
    }

    public String getIs_alltruckshow() {
        return is_alltruckshow;
    }

    public String getTeamTotal() {
        return teamTotal;
    }

    public String getAllTotal() {
        return allTotal;
    }

    public String getIs_share() {
        return is_share;
    }

    public String getShare_type() {
        return share_type;
    }

    public int getCheckstatus() {
        return checkstatus;
    }

}
