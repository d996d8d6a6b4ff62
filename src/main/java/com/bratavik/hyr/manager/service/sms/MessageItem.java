/*
 * Holds one SMS read from the inbox. Id, type, protocol and phone can only be set, and the body is
 * the only value that can be read back.
 */
package com.bratavik.hyr.manager.service.sms;

/**
 * 收件箱中的一条短信
 */
public class MessageItem {
    private int id;
    private int type;
    private int protocol;
    private String phone;
    private String body;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
