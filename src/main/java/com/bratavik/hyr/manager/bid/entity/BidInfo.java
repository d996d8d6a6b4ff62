/*
 * Holds one bid as plain string fields, each with a getter and setter, and flattens it into an
 * Android Parcel so it can be passed between components. writeToParcel writes every field in a
 * fixed sequence, and CREATOR.createFromParcel reads them back in that same sequence through the
 * setters, so the two methods share a layout that must stay identical. All values, including
 * price, times and length, are kept as text, and nothing here parses or validates them.
 */
package com.bratavik.hyr.manager.bid.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is a String that stays null until set; Parcel.writeString and readString carry null
 * through unchanged, so an unset field comes back as null rather than as an empty string.
 */
public class BidInfo implements Parcelable {
	private String id;
	private String phone;
	private String user_type;
	private String shipper;
	private String price;
	private String dealtime;
	private String truckid;
	private String carnum;
	private String carriagetype;
	private String carriagetype_name;
	private String company_type;
	private String company_type_name;
	private String fromcity;
	private String fromcity_name;
	private String fromarea;
	private String tocity;
	private String tocity_name;
	private String toarea;
	private String loadtime;
	private String transittime;
	private String orgcode;
	private String orgname;
	private String length;
	/**
	 * isWinBid is text rather than a boolean, so callers must compare whatever marker the source
	 * supplies as a string.
	 */
	private String isWinBid;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getUser_type() {
		return user_type;
	}
	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}
	public String getShipper() {
		return shipper;
	}
	public void setShipper(String shipper) {
		this.shipper = shipper;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getDealtime() {
		return dealtime;
	}
	public void setDealtime(String dealtime) {
		this.dealtime = dealtime;
	}
	public String getTruckid() {
		return truckid;
	}
	public void setTruckid(String truckid) {
		this.truckid = truckid;
	}
	public String getCarnum() {
		return carnum;
	}
	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}
	public String getCarriagetype() {
		return carriagetype;
	}
	public void setCarriagetype(String carriagetype) {
		this.carriagetype = carriagetype;
	}
	public String getCarriagetype_name() {
		return carriagetype_name;
	}
	public void setCarriagetype_name(String carriagetype_name) {
		this.carriagetype_name = carriagetype_name;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getOrgcode() {
		return orgcode;
	}
	public void setOrgcode(String orgcode) {
		this.orgcode = orgcode;
	}
	public String getOrgname() {
		return orgname;
	}
	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}
	public String getCompany_type() {
		return company_type;
	}
	public void setCompany_type(String company_type) {
		this.company_type = company_type;
	}
	public String getCompany_type_name() {
		return company_type_name;
	}
	public void setCompany_type_name(String company_type_name) {
		this.company_type_name = company_type_name;
	}
	public String getIsWinBid() {
		return isWinBid;
	}
	public void setIsWinBid(String isWinBid) {
		this.isWinBid = isWinBid;
	}
	public String getFromcity() {
		return fromcity;
	}
	public void setFromcity(String fromcity) {
		this.fromcity = fromcity;
	}
	public String getFromcity_name() {
		return fromcity_name;
	}
	public void setFromcity_name(String fromcity_name) {
		this.fromcity_name = fromcity_name;
	}
	public String getFromarea() {
		return fromarea;
	}
	public void setFromarea(String fromarea) {
		this.fromarea = fromarea;
	}
	public String getTocity() {
		return tocity;
	}
	public void setTocity(String tocity) {
		this.tocity = tocity;
	}
	public String getTocity_name() {
		return tocity_name;
	}
	public void setTocity_name(String tocity_name) {
		this.tocity_name = tocity_name;
	}
	public String getToarea() {
		return toarea;
	}
	public void setToarea(String toarea) {
		this.toarea = toarea;
	}
	public String getLoadtime() {
		return loadtime;
	}
	public void setLoadtime(String loadtime) {
		this.loadtime = loadtime;
	}
	public String getTransittime() {
		return transittime;
	}
	public void setTransittime(String transittime) {
		this.transittime = transittime;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * A Parcel is positional and stores no field names: the 24 writes below are read back by
	 * createFromParcel in exactly this order. That order is id, truckid, carnum and so on, which
	 * is not the order of the field declarations. Adding, removing or swapping a field must
	 * therefore happen at the same place in both methods, or every later value lands in the wrong
	 * field. For example, swapping only the carnum and truckid writes would make the reader put
	 * the plate number into truckid.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(truckid);
		dest.writeString(carnum);
		dest.writeString(carriagetype);
		dest.writeString(carriagetype_name);
		dest.writeString(company_type);
		dest.writeString(company_type_name);
		dest.writeString(dealtime);
		dest.writeString(fromcity);
		dest.writeString(fromcity_name);
		dest.writeString(fromarea);
		dest.writeString(tocity);
		dest.writeString(tocity_name);
		dest.writeString(toarea);
		dest.writeString(isWinBid);
		dest.writeString(length);
		dest.writeString(orgcode);
		dest.writeString(orgname);
		dest.writeString(phone);
		dest.writeString(price);
		dest.writeString(user_type);
		dest.writeString(shipper);
		dest.writeString(loadtime);
		dest.writeString(transittime);
	}
	
	/**
	 * Android finds this creator by its exact name, CREATOR, which is why it must stay public,
	 * static and final.
	 */
	public static final Parcelable.Creator<BidInfo> CREATOR = new Parcelable.Creator<BidInfo>() {

		@Override
		public BidInfo createFromParcel(Parcel source) {
			// Filling the object through setters relies on the implicit no-argument constructor,
			// so any constructor added with parameters must come with an explicit no-argument one
			// as well.
			BidInfo info= new BidInfo();
			info.setId(source.readString());
			info.setTruckid(source.readString());
			info.setCarnum(source.readString());
			info.setCarriagetype(source.readString());
			info.setCarriagetype_name(source.readString());
			info.setCompany_type(source.readString());
			info.setCompany_type_name(source.readString());
			info.setDealtime(source.readString());
			info.setFromcity(source.readString());
			info.setFromcity_name(source.readString());
			info.setFromarea(source.readString());
			info.setTocity(source.readString());
			info.setTocity_name(source.readString());
			info.setToarea(source.readString());
			info.setIsWinBid(source.readString());
			info.setLength(source.readString());
			info.setOrgcode(source.readString());
			info.setOrgname(source.readString());
			info.setPhone(source.readString());
			info.setPrice(source.readString());
			info.setUser_type(source.readString());
			info.setShipper(source.readString());
			info.setLoadtime(source.readString());
			info.setTransittime(source.readString());
			return info;
		}

		@Override
		public BidInfo[] newArray(int size) {
			return new BidInfo[size];
		}
	};

}
