/*
 * A stand-in for Baidu map's BaiduMap (com.baidu.mapapi.map), which no package registry serves.
 * Written from the app's call sites (PublishHouseActivity, PublishSecondaryActivity): it keeps
 * what it is told -- the status (centre and zoom) and the "my location" data -- and has its
 * MapView show them and the info window. A tap on the MapView reaches the OnMapClickListener:
 * onMapPoiClick when it lands on a spot of the stubs' place list, otherwise onMapClick with the
 * tapped point (getProjection() tells where a point is on the view).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.places.Places;

public class BaiduMap {

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 21f;

	/** Taps on the map. */
	public static interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView view;
	private MapStatus status = new MapStatus(new LatLng(Places.DEFAULT_LAT, Places.DEFAULT_LNG), 12f);
	private OnMapClickListener clickListener;
	private MyLocationData myLocationData;

	BaiduMap(MapView view) {
		this.view = view;
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		status = update.applyTo(status);
		view.mapChanged();
	}

	public Projection getProjection() {
		return new Projection(view, status);
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.mapChanged();
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	public void showInfoWindow(InfoWindow window) {
		view.showInfoWindowView(window);
	}

	/** Moves the centre by a drag of dx, dy pixels. */
	void panBy(float dx, float dy) {
		LatLng target = getProjection().fromScreen(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy);
		status = new MapStatus(target, status.zoom);
		view.mapChanged();
	}

	/** A tap at view pixel (x, y): a spot within poiRadius pixels is a POI tap, else a map tap. */
	void tap(float x, float y, float poiRadius) {
		if (clickListener == null) {
			return;
		}
		Projection projection = getProjection();
		Places.Place hit = null;
		double best = poiRadius;
		for (Places.Place p : Places.all()) {
			if (p.level != Places.LEVEL_SPOT) {
				continue;
			}
			android.graphics.Point s = projection.toScreenLocation(new LatLng(p.latitude, p.longitude));
			double d = Math.hypot(s.x - x, s.y - y);
			if (d <= best) {
				best = d;
				hit = p;
			}
		}
		if (hit != null) {
			clickListener.onMapPoiClick(new MapPoi(new LatLng(hit.latitude, hit.longitude)));
		} else {
			clickListener.onMapClick(projection.fromScreen(x, y));
		}
	}
}
