/*
 * Shared base entity for tender, cooperation, capacity and comment records stored through the
 * swordfish database layer and parsed from server JSON. Subclasses add their own fields and a
 * @Table mapping, and inherit the key, creator, organisation, content and comment-count fields.
 * The int constants are type codes: screens read one from the "tender_type" intent extra and pass
 * one to the list adapter to pick layouts and entity classes.
 */
package com.bratavik.hyr.manager.tender.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;

public class BaseInfo {
	public static final String ID = "id";
	/**
	 * Column used to sort comments when they are read from the local database; the time is held as
	 * a String, so SQLite compares it as text.
	 */
	public static final String ORDER = "createtime";
	
	/**
	 * Type codes, not column values; TenderCommentActivity defaults to TENDER when the intent
	 * carries no "tender_type".
	 */
	public static final int TENDER = 0;
	public static final int COOPERATE = 1;
	public static final int CAPACITY = 2;
	public static final int COMMENT = 3;
	
	/**
	 * Primary key stored in column "id" with no auto-increment, so the server-supplied gid must be
	 * set before the entity is saved.
	 */
	@Id(column = ID)
	@NoAutoIncrement
	private String gid;
	
	private String company_type;
	
	private String company_type_name;
	
	private String createuser;
	
	private String createuser_name;
	
	private String createtime;
	
	private String content;
	
	private String orgcode;
	
	private String orgname;
	
	/**
	 * Count shown in the header; TenderCommentActivity increments it locally after a successful
	 * post and saves the entity again.
	 */
	private int comments_count;

	public String getGId() {
		return gid;
	}

	public void setGId(String gid) {
		this.gid = gid;
	}

	public String getCompanyType() {
		return company_type;
	}

	public void setCompanyType(String company_type) {
		this.company_type = company_type;
	}

	public String getCompanyTypeName() {
		return company_type_name;
	}

	public void setCompanyTypeName(String company_type_name) {
		this.company_type_name = company_type_name;
	}

	public String getCreateUser() {
		return createuser;
	}

	public void setCreateUser(String createuser) {
		this.createuser = createuser;
	}

	public String getCreateUserName() {
		return createuser_name;
	}

	public void setCreateUserName(String createuser_name) {
		this.createuser_name = createuser_name;
	}

	public String getCreateTime() {
		return createtime;
	}

	public void setCreateTime(String createtime) {
		this.createtime = createtime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOrgCode() {
		return orgcode;
	}

	public void setOrgCode(String orgcode) {
		this.orgcode = orgcode;
	}

	public String getOrgName() {
		return orgname;
	}

	public void setOrgName(String orgname) {
		this.orgname = orgname;
	}

	public int getCommentsCount() {
		return comments_count;
	}

	public void setCommentsCount(int comments_count) {
		this.comments_count = comments_count;
	}
}
