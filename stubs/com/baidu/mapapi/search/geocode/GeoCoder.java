/*
 * A stand-in for Baidu search's GeoCoder (com.baidu.mapapi.search.geocode), which no package
 * registry serves. Written from the app's call sites (newInstance, setOnGetGeoCodeResultListener,
 * geocode with city and address). Answers come from the stubs' place list
 * (com.baidu.places.Places), not from a server: city + address naming a place gives that place's
 * point (bd09ll); a city other than Linyi, or text naming no place, gives error RESULT_NOT_FOUND.
 * The result is handed to the listener on the main thread (posted to a main-looper Handler).
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.places.Places;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Starts a lookup; false (and no answer) when no address is given. */
	public boolean geocode(GeoCodeOption option) {
		if (option == null || option.getAddress() == null
				|| option.getAddress().trim().length() == 0) {
			return false;
		}
		final GeoCodeResult result = lookUp(option.getCity(), option.getAddress());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	static GeoCodeResult lookUp(String city, String address) {
		String c = city == null ? "" : city.trim();
		if (c.length() > 0 && !Places.CITY.contains(c) && !c.contains(Places.CITY)) {
			return new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		}
		Places.Place place = Places.find(c + address);
		if (place == null) {
			return new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		}
		return new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, new LatLng(place.latitude, place.longitude));
	}
}
