/*
 * A stand-in for Baidu map's MapPoi (com.baidu.mapapi.map), which no package registry serves: the
 * point of a place on the map that a tap landed on (the spots of the stubs' place list).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {

	private final LatLng position;

	public MapPoi(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
