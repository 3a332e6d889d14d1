/*
 * A stand-in for Baidu map's Projection (com.baidu.mapapi.map), which no package registry serves:
 * turns map points into the MapView's pixels and back, for the map's current status (Web
 * Mercator, 256 px tiles, the status target at the view's centre).
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	private final MapView view;
	private final MapStatus status;

	Projection(MapView view, MapStatus status) {
		this.view = view;
		this.status = status;
	}

	public Point toScreenLocation(LatLng point) {
		double size = worldSize(status.zoom);
		double x = worldX(point.longitude, size) - worldX(status.target.longitude, size);
		double y = worldY(point.latitude, size) - worldY(status.target.latitude, size);
		return new Point((int) Math.round(x + view.getWidth() / 2.0), (int) Math.round(y + view.getHeight() / 2.0));
	}

	LatLng fromScreen(float px, float py) {
		double size = worldSize(status.zoom);
		double x = worldX(status.target.longitude, size) + px - view.getWidth() / 2.0;
		double y = worldY(status.target.latitude, size) + py - view.getHeight() / 2.0;
		double lng = x / size * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2.0, zoom);
	}

	private static double worldX(double lng, double size) {
		return (lng + 180.0) / 360.0 * size;
	}

	private static double worldY(double lat, double size) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
	}
}
