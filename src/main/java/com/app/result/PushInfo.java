/*
 * Holds the two Baidu push bind values, user id and channel id, which BaiduPushReceiver fills in
 * onBind.
 */
package com.app.result;

/**
 * 百度推送绑定结果，由 UserInfoUtils 以 userId、channelId 保存。
 */
public class PushInfo {

	private String userId;
	private String channelId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

}
