/*
 * Holds one API server choice as plain mutable fields with getters and setters: a base address, a
 * mobile API address, and the id of the checkbox selected for it.
 */
package com.app.bean;

/**
 * API接口信息实例
 */
public class APIServer {
	private String baseUrl;
	private String mbaseUrl;
	private int checkedId;

	/** 得到基地址 **/
	public String getBaseUrl() {
		return baseUrl;
	}

	/** 设置基地址 **/
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** 得到移动接口地址 **/
	public String getMbaseUrl() {
		return mbaseUrl;
	}

	/** 设置移动接口地址 **/
	public void setMbaseUrl(String mbaseUrl) {
		this.mbaseUrl = mbaseUrl;
	}

	/** 选中的checkboxid **/
	public int getCheckedId() {
		return checkedId;
	}

	/** 设置选中的checkboxid **/
	public void setCheckedId(int checkedId) {
		this.checkedId = checkedId;
	}

}
