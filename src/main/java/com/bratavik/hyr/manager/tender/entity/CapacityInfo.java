/*
 * Capacity record persisted in the hyr_capacity table, adding route and vehicle fields to the
 * shared base fields. The origin city, destination city and carriage type each come as a pair of
 * fields, one plain and one with a _name suffix.
 */
package com.bratavik.hyr.manager.tender.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

@Table(name = "hyr_capacity")
public class CapacityInfo extends BaseInfo {
	private String fromcity;
	
	private String fromcity_name;
	
	private String tocity;
	
	private String tocity_name;
	
	/**
	 * Exposed as getCarLength/setCarLength, but Gson maps JSON by field name, so the server key
	 * must be "length".
	 */
	private String length;
	
	private String carriagetype;
	
	private String carriagetype_name;

	public String getFromCity() {
		return fromcity;
	}

	public void setFromCity(String fromcity) {
		this.fromcity = fromcity;
	}

	public String getFromCityName() {
		return fromcity_name;
	}

	public void setFromCityName(String fromcity_name) {
		this.fromcity_name = fromcity_name;
	}

	public String getToCity() {
		return tocity;
	}

	public void setToCity(String tocity) {
		this.tocity = tocity;
	}

	public String getToCityName() {
		return tocity_name;
	}

	public void setToCityName(String tocity_name) {
		this.tocity_name = tocity_name;
	}

	public String getCarLength() {
		return length;
	}

	public void setCarLength(String length) {
		this.length = length;
	}

	public String getCarriageType() {
		return carriagetype;
	}

	public void setCarriageType(String carriagetype) {
		this.carriagetype = carriagetype;
	}

	public String getCarriageTypeName() {
		return carriagetype_name;
	}

	public void setCarriageTypeName(String carriagetype_name) {
		this.carriagetype_name = carriagetype_name;
	}
}
