/*
 * A stand-in for Baidu search's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), which no
 * package registry serves: the type of OnGetGeoCoderResultListener's second method (the app asks
 * for no reverse geocoding). A point with its address.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	private final LatLng location;
	private final String address;

	ReverseGeoCodeResult(ERRORNO error, LatLng location, String address) {
		super(error);
		this.location = location;
		this.address = address;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}
}
