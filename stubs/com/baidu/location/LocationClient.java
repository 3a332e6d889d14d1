/*
 * A stand-in for Baidu location's LocationClient (com.baidu.location), which no package registry
 * serves: a device stand-in written from the app's call sites and the helpers' agreed interface.
 *
 * The device's position is system property app.location, "lat,lng" in bd09ll, read at each fix
 * (unset or unreadable: 35.060314,118.356527, 人民广场 in Linyi's 兰山区). Each fix carries the names
 * (province, city, district, address) of the nearest place in com.baidu.places.Places (none
 * farther than 100 km) and is handed to every registered listener on the main thread (posted to a
 * main-looper Handler). start() posts a fix, then -- when the option's scan span is 1000 ms or
 * more -- one every span until stop(); start() while started and requestLocation() post one more.
 * getLastKnownLocation() is the last fix handed out, or null before the first.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.places.Places;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private volatile BDLocation lastLocation;

	/** The repeating fix while started. */
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/** One fix asked for with requestLocation or a second start. */
	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			if (started) {
				deliver();
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option == null ? new LocationClientOption() : new LocationClientOption(option);
	}

	public void start() {
		if (started) {
			handler.post(once);
			return;
		}
		started = true;
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(once);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for one more fix: 0 when one is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(once);
		return 0;
	}

	public BDLocation getLastKnownLocation() {
		return lastLocation;
	}

	private void deliver() {
		BDLocation location = makeFix();
		lastLocation = location;
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation makeFix() {
		double lat = Places.DEFAULT_LAT;
		double lng = Places.DEFAULT_LNG;
		String value = System.getProperty("app.location");
		if (value != null) {
			String[] parts = value.split(",");
			if (parts.length == 2) {
				try {
					double la = Double.parseDouble(parts[0].trim());
					double ln = Double.parseDouble(parts[1].trim());
					if (Math.abs(la) <= 90 && Math.abs(ln) <= 180) {
						lat = la;
						lng = ln;
					}
				} catch (NumberFormatException e) {
					// keeps the default position
				}
			}
		}
		Places.Place place = Places.nearest(lat, lng);
		Address address = place == null ? new Address(null, null, null, null)
				: new Address(place.getAddress(), place.getProvince(), place.getCity(), place.district);

		String coorType = "bd09ll";
		if ("gcj02".equalsIgnoreCase(option.coorType)) {
			double[] gcj = bd09llToGcj02(lat, lng);
			lat = gcj[0];
			lng = gcj[1];
			coorType = "gcj02";
		}
		boolean gps = option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving
				|| option.locationMode == LocationClientOption.LocationMode.Device_Sensors;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		return new BDLocation(lat, lng, coorType,
				gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, time, address);
	}

	/** The widely published bd09ll to gcj02 conversion. */
	static double[] bd09llToGcj02(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
		return new double[] { z * Math.sin(theta), z * Math.cos(theta) };
	}
}
