/*
 * A stand-in for Baidu search's GeoCodeResult (com.baidu.mapapi.search.geocode), which no package
 * registry serves: the point found for an address (error NO_ERROR), or error RESULT_NOT_FOUND
 * with no point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private final LatLng location;

	GeoCodeResult(ERRORNO error, LatLng location) {
		super(error);
		this.location = location;
	}

	public LatLng getLocation() {
		return location;
	}
}
