/*
 * A stand-in for Baidu map's MapStatusUpdateFactory (com.baidu.mapapi.map), which no package
 * registry serves.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

	private MapStatusUpdateFactory() {
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}
}
