/*
 * A stand-in for Baidu map's SDKInitializer (com.baidu.mapapi), which no package registry serves.
 * The map and search stand-ins need no setup; initialize only notes that it was called.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static volatile boolean initialized;

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
