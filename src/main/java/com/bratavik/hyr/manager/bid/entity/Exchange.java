/*
 * Describes one published freight exchange as a mutable bean: its route, vehicle, goods, contact,
 * timing and bidding state. The class carries a table name for the project's annotation-driven
 * database layer. It has no logic beyond getters and setters. Numeric quantities such as volume,
 * weight, last_price and the counters are primitives that read as 0 when never set, while every
 * other field is a String that stays null until assigned. Many field names match BidInfo, but this
 * class does not implement Parcelable, so it cannot be written to a Parcel as it is.
 */
package com.bratavik.hyr.manager.bid.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * The annotation gives the table name hyr_exchange as a fixed string that does not depend on the
 * class name.
 */
@Table(name = "hyr_exchange")
public class Exchange {
    
	/**
	 * id is the identifier of the published exchange and is held as a String, like the other
	 * identifiers in this class.
	 */
	private String id;//String, 发布ID
	private String orgname;//String,货主名称
	private String company_type;//String,货主类型
	private String company_type_name;//String,货主类型名称
	private String loadtime;//String,装货时间
	private String fromcity;//String,发货省市
	private String fromcity_name;//String,发货省市名称
	private String fromarea;//String,发货区县
	private String tocity;//String,到货省市
	private String tocity_name;//String,到货省市名称
	private String toarea;//String,到货区县
	private String length;//String,车长
	/**
	 * ismulti is a byte, so a value taken from an int needs an explicit cast, and anything outside
	 * -128 to 127 wraps around; when unset it reads as 0.
	 */
	private byte ismulti;//车数类型
	private String carriagetype;//String,车型
	private String carriagetype_name;//String,车型名称
    
	private String subcarriagetype;//String,车型小类
	
	private String subcarriagetype_name;//String,车型小类名称
    
	/**
	 * volume and weight are primitive floats, so 0 stands both for a value that was never given
	 * and for a real zero, since neither can be null.
	 */
	private float volume;//方数
	private float weight;//吨数
	private String goodstype;//String,货物类型
	private String goodstype_name;//String,货物类型名称
	/**
	 * The getter and setter for isreceipt appear before its field declaration. Java resolves
	 * fields across the whole class body, so this placement has no effect.
	 */
	public byte getIsreceipt() {
		return isreceipt;
	}
	public void setIsreceipt(byte isreceipt) {
		this.isreceipt = isreceipt;
	}
	private byte isreceipt;//回单
	/**
	 * seconds and remaining_seconds are both documented as remaining quote time in seconds, but
	 * they are stored separately and nothing here keeps them in step.
	 */
	private int seconds;//报价剩余时间 单位秒
	private int remaining_seconds;//报价剩余时间 单位秒
	private String contact;//联系人
	private String phone;//手机
	private String tel;//固话
	/**
	 * status and type are bare ints with no constants defined here, so their meaning comes from
	 * whoever fills them in.
	 */
	private int status;//交换状态
	private int type;//交换详细状态
	/**
	 * last_price is a float, while BidInfo.price is a String, so moving a price between the two
	 * classes needs parsing or formatting.
	 */
	private float last_price;
	private int operatin_count;//操作次数
	private String remark;//交换备注
	private String createtime;//String,添加时间
	/**
	 * createuser holds the publisher's id and createuser_name the display name; each is set
	 * separately, and nothing here checks that they match.
	 */
	private String createuser;//String,发布人id
	private String createuser_name;//String,发布人名称
	/**
	 * isWinBid and the three is-flags below are Strings rather than booleans, so callers compare
	 * their markers as text and must allow for null.
	 */
	private String isWinBid;//String,当前交换是否中标
    private String isCanWinBid;
    private String isCanSendTask;
    private String isPublishBySelf;
	private String transittime;//String,在途时间
	
	/**
	 * winBidOperatinId refers to the operation that won this exchange and stays null until it is
	 * set.
	 */
	private String winBidOperatinId;//String,交换的中标操作id
	

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getLoadtime() {
		return loadtime;
	}
	public void setLoadtime(String loadtime) {
		this.loadtime = loadtime;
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
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public byte getIsmulti() {
		return ismulti;
	}
	public void setIsmulti(byte ismulti) {
		this.ismulti = ismulti;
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
	public String getSubcarriagetype() {
		return subcarriagetype;
	}
	public void setSubcarriagetype(String subcarriagetype) {
		this.subcarriagetype = subcarriagetype;
	}
	public String getSubcarriagetype_name() {
		return subcarriagetype_name;
	}
	public void setSubcarriagetype_name(String subcarriagetype_name) {
		this.subcarriagetype_name = subcarriagetype_name;
	}
	public float getVolume() {
		return volume;
	}
	public void setVolume(float volume) {
		this.volume = volume;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public String getGoodstype() {
		return goodstype;
	}
	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}
	public String getGoodstype_name() {
		return goodstype_name;
	}
	public void setGoodstype_name(String goodstype_name) {
		this.goodstype_name = goodstype_name;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
	public int getRemaining_seconds() {
		return remaining_seconds;
	}
	public void setRemaining_seconds(int remaining_seconds) {
		this.remaining_seconds = remaining_seconds;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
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
	public void setTel(String tel) {
		this.tel = tel;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public float getLast_price() {
		return last_price;
	}
	public void setLast_price(float last_price) {
		this.last_price = last_price;
	}
	public int getOperatin_count() {
		return operatin_count;
	}
	public void setOperatin_count(int operatin_count) {
		this.operatin_count = operatin_count;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getCreateuser() {
		return createuser;
	}
	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}
	public String getCreateuser_name() {
		return createuser_name;
	}
	public void setCreateuser_name(String createuser_name) {
		this.createuser_name = createuser_name;
	}
	public String getIsWinBid() {
		return isWinBid;
	}
	public void setIsWinBid(String isWinBid) {
		this.isWinBid = isWinBid;
	}
	public String getTransittime() {
		return transittime;
	}
	public void setTransittime(String transittime) {
		this.transittime = transittime;
	}
	public String getIsCanWinBid() {
		return isCanWinBid;
	}
	public void setIsCanWinBid(String isCanWinBid) {
		this.isCanWinBid = isCanWinBid;
	}
	public String getIsCanSendTask() {
		return isCanSendTask;
	}
	public void setIsCanSendTask(String isCanSendTask) {
		this.isCanSendTask = isCanSendTask;
	}
	public String getIsPublishBySelf() {
		return isPublishBySelf;
	}
	public void setIsPublishBySelf(String isPublishBySelf) {
		this.isPublishBySelf = isPublishBySelf;
	}
	public String getWinBidOperatinId() {
		return winBidOperatinId;
	}
	public void setWinBidOperatinId(String winBidOperatinId) {
		this.winBidOperatinId = winBidOperatinId;
	}
	
}
