/*
 * A stand-in for Baidu location's BDLocation (com.baidu.location), which no package registry
 * serves: one fix made by the LocationClient stand-in -- its point (in the coordinate type the
 * option asked for), the names of the nearest place in the stubs' place list, and its type.
 */
package com.baidu.location;

public class BDLocation {

	/** A fix made with GPS. */
	public static final int TypeGpsLocation = 61;
	/** A fix made from the network. */
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final String coorType;
	private final int locType;
	private final String time;
	private final Address address;

	BDLocation(double latitude, double longitude, String coorType, int locType, String time,
			Address address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.coorType = coorType;
		this.locType = locType;
		this.time = time;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** "bd09ll" or "gcj02". */
	public String getCoorType() {
		return coorType;
	}

	/** TypeGpsLocation or TypeNetWorkLocation. */
	public int getLocType() {
		return locType;
	}

	/** When the fix was made, "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return time;
	}

	public String getProvince() {
		return address.province;
	}

	public String getCity() {
		return address.city;
	}

	public String getDistrict() {
		return address.district;
	}

	public String getAddrStr() {
		return address.address;
	}

	public Address getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "BDLocation[" + latitude + "," + longitude + " " + coorType + " " + address.address + "]";
	}
}
