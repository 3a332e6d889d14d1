package com.app.push;

import android.content.Context;
import android.util.Log;

import com.app.result.PushInfo;
import com.app.utils.UserInfoUtils;
import com.baidu.android.pushservice.PushMessageReceiver;

/**
 * Receives Baidu push's answer to PushManager.startWork (HomeActivity). A successful bind hands
 * the user id and channel id to UserInfoUtils.setBaiduPush, which keeps them in the "config"
 * preferences and registers the device with the server (device/bindpush).
 */
public class BaiduPushReceiver extends PushMessageReceiver {

	private static final String TAG = "BaiduPushReceiver";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		if (errorCode != 0) {
			Log.w(TAG, "bind failed, error code " + errorCode);
			return;
		}
		PushInfo pushInfo = new PushInfo();
		pushInfo.setUserId(userId);
		pushInfo.setChannelId(channelId);
		UserInfoUtils.setBaiduPush(context, pushInfo);
	}
}
