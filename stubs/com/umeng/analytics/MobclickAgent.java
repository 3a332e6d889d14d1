/*
 * A stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics), which no package registry
 * serves. Written from the app's call sites (HomeActivity). Nothing is counted or sent: each call
 * is accepted and dropped.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
