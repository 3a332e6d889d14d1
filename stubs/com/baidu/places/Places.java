/*
 * Part of the Baidu stand-ins (location, geocoder, map), not a class of any Baidu SDK: the small
 * place list they share, in place of Baidu's map data. Points are bd09ll (Baidu's latitude and
 * longitude) and only approximate: enough to name a position in Linyi and to find a point for an
 * address, nothing more. They carry six decimals, as Baidu's answers carry several: the publish forms
 * send the first nine characters of a point's text.
 *
 * nearest(lat, lng) gives the nearest district, county or spot (null beyond MAX_DISTANCE_KM);
 * find(text) gives the place an address names (the most specific place whose name the text
 * contains, else the first whose name or address contains the text; null when none does).
 */
package com.baidu.places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {

	public static final String PROVINCE = "山东省";
	public static final String CITY = "临沂市";

	/** Farther than this from every place, a position has no names. */
	public static final double MAX_DISTANCE_KM = 100;

	/** The default position of the location stand-in: 人民广场, 兰山区. */
	public static final double DEFAULT_LAT = 35.060314;
	public static final double DEFAULT_LNG = 118.356527;

	public static final int LEVEL_CITY = 0;
	public static final int LEVEL_DISTRICT = 1;
	public static final int LEVEL_SPOT = 2;

	public static final class Place {
		public final String name;
		public final String district;
		public final int level;
		public final double latitude;
		public final double longitude;

		Place(String name, String district, int level, double latitude, double longitude) {
			this.name = name;
			this.district = district;
			this.level = level;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public String getProvince() {
			return PROVINCE;
		}

		public String getCity() {
			return CITY;
		}

		/** The full address, e.g. 山东省临沂市兰山区人民广场. */
		public String getAddress() {
			StringBuilder sb = new StringBuilder(PROVINCE).append(CITY);
			if (district != null) {
				sb.append(district);
			}
			if (level == LEVEL_SPOT) {
				sb.append(name);
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return name + " (" + latitude + "," + longitude + ")";
		}
	}

	private static final List<Place> PLACES;

	static {
		List<Place> l = new ArrayList<Place>();
		l.add(new Place(CITY, null, LEVEL_CITY, 35.106937, 118.362514));
		l.add(new Place("兰山区", "兰山区", LEVEL_DISTRICT, 35.065028, 118.350046));
		l.add(new Place("罗庄区", "罗庄区", LEVEL_DISTRICT, 35.003516, 118.290521));
		l.add(new Place("河东区", "河东区", LEVEL_DISTRICT, 35.089537, 118.408542));
		l.add(new Place("沂南县", "沂南县", LEVEL_DISTRICT, 35.556043, 118.471526));
		l.add(new Place("郯城县", "郯城县", LEVEL_DISTRICT, 34.621037, 118.379541));
		l.add(new Place("沂水县", "沂水县", LEVEL_DISTRICT, 35.796024, 118.641537));
		l.add(new Place("兰陵县", "兰陵县", LEVEL_DISTRICT, 34.864015, 118.083542));
		l.add(new Place("费县", "费县", LEVEL_DISTRICT, 35.273026, 117.990537));
		l.add(new Place("平邑县", "平邑县", LEVEL_DISTRICT, 35.512034, 117.652518));
		l.add(new Place("莒南县", "莒南县", LEVEL_DISTRICT, 35.187046, 118.846531));
		l.add(new Place("蒙阴县", "蒙阴县", LEVEL_DISTRICT, 35.722038, 117.957524));
		l.add(new Place("临沭县", "临沭县", LEVEL_DISTRICT, 34.932027, 118.663519));
		l.add(new Place("人民广场", "兰山区", LEVEL_SPOT, DEFAULT_LAT, DEFAULT_LNG));
		l.add(new Place("临沂市人民政府", "兰山区", LEVEL_SPOT, 35.106937, 118.362514));
		l.add(new Place("临沂大学", "兰山区", LEVEL_SPOT, 35.116542, 118.303026));
		l.add(new Place("临沂商城", "兰山区", LEVEL_SPOT, 35.079035, 118.337042));
		l.add(new Place("临沂市人民医院", "兰山区", LEVEL_SPOT, 35.060027, 118.344031));
		l.add(new Place("临沂启阳机场", "河东区", LEVEL_SPOT, 35.052036, 118.419024));
		PLACES = Collections.unmodifiableList(l);
	}

	private Places() {
	}

	public static List<Place> all() {
		return PLACES;
	}

	/** The nearest district, county or spot, or null when all are farther than MAX_DISTANCE_KM. */
	public static Place nearest(double lat, double lng) {
		Place best = null;
		double bestKm = Double.MAX_VALUE;
		for (Place p : PLACES) {
			if (p.level == LEVEL_CITY) {
				continue;
			}
			double km = distanceKm(lat, lng, p.latitude, p.longitude);
			if (km < bestKm) {
				bestKm = km;
				best = p;
			}
		}
		return bestKm <= MAX_DISTANCE_KM ? best : null;
	}

	/**
	 * The place an address names: of the places whose name the text contains, the most specific
	 * (spot before district before city, then the longest name); otherwise the first place whose
	 * name or address contains the text; null when nothing matches or the text is empty.
	 */
	public static Place find(String text) {
		if (text == null) {
			return null;
		}
		String q = text.replaceAll("\\s+", "");
		if (q.length() == 0) {
			return null;
		}
		Place best = null;
		for (Place p : PLACES) {
			if (q.contains(p.name)) {
				if (best == null || p.level > best.level
						|| (p.level == best.level && p.name.length() > best.name.length())) {
					best = p;
				}
			}
		}
		if (best != null) {
			return best;
		}
		for (Place p : PLACES) {
			if (p.name.contains(q) || p.getAddress().contains(q)) {
				return p;
			}
		}
		return null;
	}

	/** Great-circle distance in kilometres. */
	public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
