/*
 * Holds the user's organisation as deserialized from JSON. The three display flags are bytes that
 * local code can change.
 */
package com.bratavik.hyr.manager.main.entity;

/**
 * 用户所属企业，字段名即接口JSON的键
 */
public class Org {
    private String name;
    private String sign;
    private String province;
    private String province_name;
    private String city;
    private String city_name;
    private String company_type;
    private String about;
    private String is_receipt;
    private String tax_ratio;
    /**
     * The byte flags default to 0 when never assigned, unlike the string fields, which stay null.
     */
    private byte isshow;
    private byte is_alltruckshow;
    private byte is_teamtruckshow;
    private int isAuthor;

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public String getProvince() {
        return province;
    }

    public String getProvince_name() {
        return province_name;
    }

    public String getCity() {
        return city;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getCompany_type() {
        return company_type;
    }

    public String getAbout() {
        return about;
    }

    public String getIs_receipt() {
        return is_receipt;
    }

    public String getTax_ratio() {
        return tax_ratio;
    }

    public byte getIsshow() {
        return isshow;
    }

    public void setIsshow(byte isshow) {
        this.isshow = isshow;
    }

    public byte getIs_alltruckshow() {
        return is_alltruckshow;
    }

    public void setIs_alltruckshow(byte is_alltruckshow) {
        this.is_alltruckshow = is_alltruckshow;
    }

    public byte getIs_teamtruckshow() {
        return is_teamtruckshow;
    }

    public void setIs_teamtruckshow(byte is_teamtruckshow) {
        this.is_teamtruckshow = is_teamtruckshow;
    }

    /**
     * Despite the boolean-style name, this returns the raw int, so callers compare it with a value
     * rather than testing it as true or false.
     */
    public int isAuthor() {
        return isAuthor;
    }
}
