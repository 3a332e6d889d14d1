package com.app.bean;

/**
 * 佣金楼盘。type、commision、photos 都是以","隔开的列表，type 与 commision 按位置对应。
 */
public class House {

	/** 佣金楼盘ID **/
	private int id;
	/** 对应的新房ID **/
	private int newhouseID;
	private String name;
	private String price;
	private String type;
	private String commision;
	private String photos;
	/** 申请时间 **/
	private String createTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNewhouseID() {
		return newhouseID;
	}

	public void setNewhouseID(int newhouseID) {
		this.newhouseID = newhouseID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCommision() {
		return commision;
	}

	public void setCommision(String commision) {
		this.commision = commision;
	}

	public String getPhotos() {
		return photos;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
