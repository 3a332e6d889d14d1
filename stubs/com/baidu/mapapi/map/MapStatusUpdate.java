/*
 * A stand-in for Baidu map's MapStatusUpdate (com.baidu.mapapi.map), which no package registry
 * serves: a change of the map's status, made by MapStatusUpdateFactory.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

	private final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}

	/** The status after this change is applied to current; unset parts keep current's values. */
	MapStatus applyTo(MapStatus current) {
		return new MapStatus(status.target != null ? status.target : current.target,
				Float.isNaN(status.zoom) ? current.zoom : BaiduMap.clampZoom(status.zoom));
	}
}
