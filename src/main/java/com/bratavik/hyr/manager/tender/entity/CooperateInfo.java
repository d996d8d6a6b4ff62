/*
 * A project cooperation record stored in hyr_cooperate that adds a title and an attachment address
 * to BaseInfo; neither field has a setter here.
 */
package com.bratavik.hyr.manager.tender.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 项目合作，att_url为附件（图片或文件）地址
 */
@Table(name = "hyr_cooperate")
public class CooperateInfo extends BaseInfo {
	private String title;

	private String att_url;

	public String getTitle() {
		return title;
	}

	public String getAttUrl() {
		return att_url;
	}
}
