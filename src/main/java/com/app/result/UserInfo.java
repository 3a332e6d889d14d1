/*
 * Carries the logged-in user's profile as plain fields with getters and setters and no logic, so
 * values pass through exactly as set. Every field is a String except status, which is an int, so
 * counts and amounts such as gold and dealCount stay text and must be parsed by any caller doing
 * arithmetic.
 */
package com.app.result;

/**
 * 登录用户信息，由 UserInfoUtils 保存在 "config" 中。
 * status 为经纪人认证状态（0 为已认证，-1 为未保存）。
 */
public class UserInfo {

	/** 用户ID **/
	private String userID;
	/** 登录时间戳 **/
	private String time;
	/** 登录校验码 **/
	private String checkCode;
	/** 金币 **/
	private String gold;
	/** 用户名 **/
	private String name;
	/** 登录手机号 **/
	private String telephone;
	/** 经纪人联系电话 **/
	private String phone;
	/** 所在省 **/
	private String areaMain;
	/** 所在市 **/
	private String areaSecond;
	/** 所在区县 **/
	private String areaThird;
	/** 头像地址 **/
	private String headerImg;
	/** 身份证照片 **/
	private String idcardImg;
	/** 名片照片 **/
	private String cardImg;
	/** 佣金 **/
	private String commision;
	/** 推荐人数 **/
	private String recommendCount;
	/** 成交数 **/
	private String dealCount;
	/** 经纪人姓名 **/
	private String brokeName;
	/** 经纪人认证状态 **/
	private int status;

	/**
	 * Every String getter here returns null until its setter runs, because no field has an
	 * initializer.
	 */
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	/**
	 * Gold is kept as text, so a value like "120" needs Integer.parseInt, which throws on null or
	 * empty input.
	 */
	public String getGold() {
		return gold;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * phone is separate from telephone, and setting one never changes the other.
	 */
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAreaMain() {
		return areaMain;
	}

	public void setAreaMain(String areaMain) {
		this.areaMain = areaMain;
	}

	/**
	 * areaSecond and areaThird are set here, but this class has no getter for either.
	 */
	public void setAreaSecond(String areaSecond) {
		this.areaSecond = areaSecond;
	}

	public void setAreaThird(String areaThird) {
		this.areaThird = areaThird;
	}

	public String getHeaderImg() {
		return headerImg;
	}

	public void setHeaderImg(String headerImg) {
		this.headerImg = headerImg;
	}

	public String getIdcardImg() {
		return idcardImg;
	}

	public void setIdcardImg(String idcardImg) {
		this.idcardImg = idcardImg;
	}

	public String getCardImg() {
		return cardImg;
	}

	public void setCardImg(String cardImg) {
		this.cardImg = cardImg;
	}

	public String getCommision() {
		return commision;
	}

	public void setCommision(String commision) {
		this.commision = commision;
	}

	public String getRecommendCount() {
		return recommendCount;
	}

	public void setRecommendCount(String recommendCount) {
		this.recommendCount = recommendCount;
	}

	public String getDealCount() {
		return dealCount;
	}

	public void setDealCount(String dealCount) {
		this.dealCount = dealCount;
	}

	public String getBrokeName() {
		return brokeName;
	}

	public void setBrokeName(String brokeName) {
		this.brokeName = brokeName;
	}

	/**
	 * A fresh instance reports 0 before setStatus runs, because int fields start at zero.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
