/*
 * A stand-in for Baidu push's PushMessageReceiver (com.baidu.android.pushservice), which no package
 * registry serves. The app extends it and declares the subclass in the manifest with an
 * intent-filter for ACTION_RECEIVE; the broadcast PushManager.startWork sends arrives here and is
 * handed to onBind.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String METHOD_BIND = "method_bind";

	static final String EXTRA_METHOD = "method";
	static final String EXTRA_ERROR_CODE = "error_code";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}
		if (METHOD_BIND.equals(intent.getStringExtra(EXTRA_METHOD))) {
			onBind(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0),
					intent.getStringExtra(EXTRA_APP_ID),
					intent.getStringExtra(EXTRA_USER_ID),
					intent.getStringExtra(EXTRA_CHANNEL_ID),
					intent.getStringExtra(EXTRA_REQUEST_ID));
		}
	}

	/** The answer to PushManager.startWork: errorCode 0 means bound, with this install's ids. */
	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);
}
