/*
 * Maps a chat message row to the hyr_chat_message table through the framework's table annotations.
 * All values, including the time, are kept as strings. The object is filled and read through
 * setters and getters one field at a time.
 */
package com.bratavik.hyr.manager.contact.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 聊天消息，conversation为对方与本企业编码相连
 */
@Table(name = "hyr_chat_message")
public class ChatMessage {
    @Id
    @NoAutoIncrement
    private String id;
    private String orgcode;
    private String name;
    private String createuser_name;
    private String contents;
    /**
     * The time is held as text, so any ordering or parsing is left to the code that uses it.
     */
    private String createtime;
    private String company_type;
    private String company_type_name;
    /**
     * The conversation value can only be written through its setter, since the class has no getter
     * for it.
     */
    private String conversation;

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateuser_name() {
        return createuser_name;
    }

    public void setCreateuser_name(String createuser_name) {
        this.createuser_name = createuser_name;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCompany_type() {
        return company_type;
    }

    public void setCompany_type(String company_type) {
        this.company_type = company_type;
    }

    public void setCompany_type_name(String company_type_name) {
        this.company_type_name = company_type_name;
    }

    public void setConversation(String conversation) {
        this.conversation = conversation;
    }
}
