/*
 * Holds one left message, with the sender's contact details and send time. There are no setters or
 * constructor, so the fields can only be filled reflectively.
 */
package com.bratavik.hyr.manager.contact.entity;

/**
 * 留言
 */
public class Message {
    private String contents;
    private String contactuser;
    private String contactphone;
    private String contacttel;
    private String sendtime;

    public String getContents() {
        return contents;
    }

    public String getContactuser() {
        return contactuser;
    }

    public String getContactphone() {
        return contactphone;
    }

    public String getContacttel() {
        return contacttel;
    }

    public String getSendtime() {
        return sendtime;
    }
}
