/*
 * A stand-in for Baidu push's PushManager (com.baidu.android.pushservice), which no package
 * registry serves. Written from the app's call site (HomeActivity: startWork(Context, 0, key)).
 *
 * startWork gives this install a push user id and channel id -- made once, then kept in the
 * preferences file "baidu_push_stub" -- and sends the app (its own package only) the broadcast
 * PushMessageReceiver.ACTION_RECEIVE with method "method_bind". A PushMessageReceiver declared in
 * the manifest turns it into onBind(context, errorCode, appid, userId, channelId, requestId):
 * errorCode 0 with the ids, or ERROR_NO_API_KEY and no ids when the api key is empty.
 * Nothing leaves the device.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PushManager {

	/** The bind error code when startWork gets no api key. */
	public static final int ERROR_NO_API_KEY = 10001;

	static final String PREFS = "baidu_push_stub";

	private static final SecureRandom random = new SecureRandom();

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(app.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, randomDigits(10));
		if (apiKey == null || apiKey.trim().length() == 0) {
			intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
		} else {
			SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String userId = prefs.getString("user_id", null);
			String channelId = prefs.getString("channel_id", null);
			if (userId == null || channelId == null) {
				userId = randomDigits(18);
				channelId = randomDigits(19);
				prefs.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
			}
			intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
			// The app id follows from the api key, so one key always gives the same app id.
			intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, String.valueOf(apiKey.trim().hashCode() & 0x7fffffff));
			intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, userId);
			intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		}
		app.sendBroadcast(intent);
	}

	private static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder(n);
		sb.append((char) ('1' + random.nextInt(9)));
		while (sb.length() < n) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}
}
