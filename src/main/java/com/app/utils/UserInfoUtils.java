/*
 * Persists the logged-in user's profile and push registration in one private preferences file
 * named config, and reads them back as UserInfo and PushInfo objects. saveLoginInfo writes each
 * non-null field under a fixed key, getLoginInfo rebuilds the object only when a userID is stored,
 * and clearUserInfo removes those login keys. setBaiduPush stores the push ids and then fires
 * bindPush, a background request that registers the device model with the server. The generic
 * setPreferencesData and getPreferencesData share the same file, so their keys can collide with
 * the fixed ones.
 */
package com.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.app.constant.Constant;
import com.app.result.PushInfo;
import com.app.result.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoUtils {

	/**
	 * Holds the most recent bindPush task; each call replaces it.
	 */
	static AsyncTask<String, String, Map<String, Object>> task;

	public static void saveLoginInfo(Context context, UserInfo loginInfo) {
		try {
			SharedPreferences sharedPre = context.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			// userID is always written, and a null one becomes "". That makes getLoginInfo later
			// report no login.
			editor.putString("userID", StringUtils.toString(loginInfo.getUserID()));
			// Other null fields are skipped, so values from an earlier save stay in place rather
			// than being cleared.
			if (loginInfo.getTime() != null)
				editor.putString("time",
						StringUtils.toString(loginInfo.getTime()));
			if (loginInfo.getCheckCode() != null)
				editor.putString("checkCode",
						StringUtils.toString(loginInfo.getCheckCode()));
			if (loginInfo.getGold() != null)
				editor.putString("mgold",loginInfo.getGold());
			if (loginInfo.getName() != null)
				editor.putString("username", StringUtils.toString(loginInfo.getName()));
			if (loginInfo.getTelephone() != null)
				editor.putString("telephone", StringUtils.toString(loginInfo.getTelephone()));
			if (loginInfo.getPhone() != null)
				editor.putString("phone", StringUtils.toString(loginInfo.getPhone()));
			if (loginInfo.getAreaMain() != null)
				editor.putString("areaMain",
						StringUtils.toString(loginInfo.getAreaMain()));
			if (loginInfo.getHeaderImg() != null)
				editor.putString("headerimg", StringUtils.toString(loginInfo.getHeaderImg()));
			if (loginInfo.getIdcardImg() != null)
				editor.putString("idcardimg", StringUtils.toString(loginInfo.getIdcardImg()));
			if (loginInfo.getCardImg() != null)
				editor.putString("cardimg", StringUtils.toString(loginInfo.getCardImg()));
			if (loginInfo.getCommision() != null)
				editor.putString("commision", StringUtils.toString(loginInfo.getCommision()));
			if (loginInfo.getRecommendCount() != null)
				editor.putString("recommendCount", StringUtils.toString(loginInfo.getRecommendCount()));
			if (loginInfo.getDealCount() != null)
				editor.putString("dealCount", StringUtils.toString(loginInfo.getDealCount()));
			if (loginInfo.getBrokeName() != null)
				editor.putString("brokeName", StringUtils.toString(loginInfo.getBrokeName()));
			// status is stored as an int; a missing or non-numeric value becomes 0 through toInt.
			editor.putInt("status", StringUtils.toInt(loginInfo.getStatus()));
			// commit writes synchronously and blocks the calling thread until the file is written.
			editor.commit();
		} catch (Exception e) {
			Log.e("saveLoginInfo", e.getMessage());
		}
	}

	public static UserInfo getLoginInfo(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String userID = StringUtils.toString(sharedPre.getString("userID", ""));
		UserInfo loginInfo = null;
		// A blank userID, including one made only of spaces, means no logged-in user, and the
		// method returns null.
		if (StringUtils.isEmpty(userID))
			return loginInfo;
		else {
			loginInfo = new UserInfo();
			try {
				loginInfo.setUserID(userID);
				loginInfo.setTime(sharedPre.getString("time", ""));
				loginInfo.setCheckCode(sharedPre.getString("checkCode", ""));
				loginInfo.setName(sharedPre.getString("username", ""));
				loginInfo.setTelephone(sharedPre.getString("telephone", ""));
				loginInfo.setPhone(sharedPre.getString("phone", ""));
				loginInfo.setAreaMain(sharedPre.getString("areaMain", ""));
				loginInfo.setHeaderImg(sharedPre.getString("headerimg", ""));
				loginInfo.setIdcardImg(sharedPre.getString("idcardimg", ""));
				loginInfo.setCardImg(sharedPre.getString("cardimg", ""));
				// A missing status reads as -1, unlike the 0 that saveLoginInfo stores for an
				// unparseable one.
				loginInfo.setStatus(sharedPre.getInt("status", -1));
				loginInfo.setCommision(sharedPre.getString("commision", ""));
				loginInfo.setRecommendCount(sharedPre.getString("recommendCount", ""));
				loginInfo.setDealCount(sharedPre.getString("dealCount", ""));
				loginInfo.setGold(sharedPre.getString("mgold",""));
				loginInfo.setBrokeName(sharedPre.getString("brokeName", ""));
			} catch (Exception e) {
				Log.e("getLoginInfo", e.getMessage());
			}
		}
		return loginInfo;
	}

	public static void clearUserInfo(Context context) {
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		// Only the login keys are removed. The push ids under userId and channelId, and any keys
		// written through setPreferencesData, survive this call. userId differs from userID only
		// in case, and preference keys are case-sensitive.
		editor.remove("userID");
		editor.remove("time");
		editor.remove("checkCode");
		editor.remove("areaMain");
		editor.remove("headerimg");
		editor.remove("idcardimg");
		editor.remove("cardimg");
		editor.remove("status");
		editor.remove("commision");
		editor.remove("recommendCount");
		editor.remove("dealCount");
		editor.remove("username");
		editor.remove("telephone");
		editor.remove("phone");
		editor.remove("mgold");
		editor.remove("brokeName");
		editor.commit();
	}

	// 记录push的返回结果
	public static void setBaiduPush(Context context, PushInfo pushInfo) {
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("userId", pushInfo.getUserId());
		editor.putString("channelId", pushInfo.getChannelId());
		editor.commit();

		// The ids are committed before the server call starts, so they stay stored even if binding
		// fails.
		bindPush(context, pushInfo);
	}

	// 获取push的返回结果
	public static PushInfo getBaiduPush(Context context) {
		PushInfo pushInfo = null;
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String userId = sharedPre.getString("userId", null);
		String channelId = sharedPre.getString("channelId", null);
		// Both ids must be present; if either is missing the method returns null rather than a
		// partial PushInfo.
		if (userId != null && channelId != null) {
			pushInfo = new PushInfo();
			pushInfo.setUserId(userId);
			pushInfo.setChannelId(channelId);
		}
		return pushInfo;
	}

	public static void setPreferencesData(Context context, String key,
			String value) {

		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(key, value);
		editor.commit();

	}

	public static String getPreferencesData(Context context, String key) {
		String value = null;
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Returns null, not "", for a key that was never set.
		value = sharedPre.getString(key, null);
		return value;
	}

	// 绑定推送设备
	private static void bindPush(final Context context, final PushInfo pushInfo) {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... arg0) {
				List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
				Map<String, Object> mapBindPush = new HashMap<String, Object>();
				mapBindPush.put("r", "device/bindpush");
				mapBindPush.put("devicetype", "3");
				// Build.MODEL is the device model string, sent alongside the fixed devicetype
				// value.
				mapBindPush.put("deviceinfo", Build.MODEL);// 设备型号
				lists.add(mapBindPush);
				Map<String, Object> resultMap = JsonUtils.getMapForUrl(Constant.BASEURL, lists,
						1);
				return resultMap;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
			}
		};
		task.execute("");
	}
}
