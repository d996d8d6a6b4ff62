/*
 * Comment stored in the hyr_comment table, linked to its record by fgid and, for a reply, to
 * another comment by parentid. The parent author fields let a reply show who it answers.
 */
package com.bratavik.hyr.manager.tender.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

@Table(name = "hyr_comment")
public class CommentInfo extends BaseInfo {
	/**
	 * Key used as the comment column, the intent extra and the request parameter that name the
	 * commented record.
	 */
	public static final String FOREIGN_ID = "fgid";
	
	private String fgid;
	
	/**
	 * Holds the gid of the comment being answered; the activity sends it as "parentid" only for
	 * replies.
	 */
	private String parentid;
	
	private String parent_createuser_name;
	
	private String parent_createuser;

	public String getTenderId() {
		return fgid;
	}

	public void setTenderId(String fgid) {
		this.fgid = fgid;
	}

	public String getParentId() {
		return parentid;
	}

	public void setParentId(String parentid) {
		this.parentid = parentid;
	}

	public String getParentCreateUserName() {
		return parent_createuser_name;
	}

	public void setParentCreateUserName(String parent_createuser_name) {
		this.parent_createuser_name = parent_createuser_name;
	}

	public String getParentCreateUser() {
		return parent_createuser;
	}

	public void setParentCreateUser(String parent_createuser) {
		this.parent_createuser = parent_createuser;
	}
}
