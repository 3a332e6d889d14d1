/*
 * A stand-in for Baidu map's MapPoi (com.baidu.mapapi.map), which no package registry serves: a
 * named place on the map that a tap landed on (the spots of the stubs' place list).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {

	private final String name;
	private final LatLng position;

	public MapPoi(String name, LatLng position) {
		this.name = name;
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public LatLng getPosition() {
		return position;
	}
}
