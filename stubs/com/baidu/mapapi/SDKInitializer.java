/*
 * A stand-in for Baidu map's SDKInitializer (com.baidu.mapapi), which no package registry serves.
 * The map and search stand-ins need no setup, so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
	}
}
