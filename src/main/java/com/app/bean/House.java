package com.app.bean;

/**
 * 佣金楼盘实例
 *
 * One commission building as the commisionbuilding/list and commisionbuilding/mine rows carry it.
 * type, commision and photos are comma lists: the n-th commission belongs to the n-th house type.
 */
public class House {
	private int id;
	private int newhouseID;
	private String name = "";
	private String price = "";
	private String type = "";
	private String commision = "";
	private String photos = "";
	private String createTime = "";

	/** 佣金楼盘ID **/
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** 所属新房ID **/
	public int getNewhouseID() {
		return newhouseID;
	}

	public void setNewhouseID(int newhouseID) {
		this.newhouseID = newhouseID;
	}

	/** 楼盘名称 **/
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 价格 **/
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/** 楼盘类型，以","隔开 **/
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** 佣金，以","隔开 **/
	public String getCommision() {
		return commision;
	}

	public void setCommision(String commision) {
		this.commision = commision;
	}

	/** 图片地址，以","隔开 **/
	public String getPhotos() {
		return photos;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	/** 创建（申请）时间 **/
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
