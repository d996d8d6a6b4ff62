/*
 * Holds the logged-in user, including the token used as the signing secret and an optional nested
 * organisation.
 */
package com.bratavik.hyr.manager.main.entity;

/**
 * 登录用户，字段名即接口JSON的键；token为接口签名的密钥
 */
public class User {
    private String id;
    /**
     * The token is the secret passed to the signature generator, so replacing it changes the
     * signature of every later request.
     */
    private String token;
    private String orgcode;
    private String phone;
    private String tel;
    private String realname;
    private String id_card;
    private String department;
    /**
     * This can be null. SettingFragment checks for that before reading the organisation name.
     */
    private Org organ;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTel() {
        return tel;
    }

    public String getRealname() {
        return realname;
    }

    public String getId_card() {
        return id_card;
    }

    public String getDepartment() {
        return department;
    }

    public Org getOrgan() {
        return organ;
    }

    public void setOrgan(Org organ) {
        this.organ = organ;
    }
}
