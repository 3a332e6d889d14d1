/*
 * A stand-in for Baidu search's OnGetGeoCoderResultListener (com.baidu.mapapi.search.geocode),
 * which no package registry serves: where a GeoCoder hands its results, on the main thread.
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
