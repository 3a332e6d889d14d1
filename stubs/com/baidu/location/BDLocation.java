/*
 * A stand-in for Baidu location's BDLocation (com.baidu.location), which no package registry
 * serves: one fix made by the LocationClient stand-in -- its point (in the coordinate type the
 * option asked for) and the names of the nearest place in the stubs' place list.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String coorType;
	private final Address address;

	BDLocation(double latitude, double longitude, String coorType, Address address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.coorType = coorType;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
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
