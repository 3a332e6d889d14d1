/*
 * A stand-in for Baidu location's Address (com.baidu.location), which no package registry serves:
 * what BDLocation.getAddress() returns. The app reads its public field address.
 */
package com.baidu.location;

public class Address {

	/** The full address, e.g. 山东省临沂市兰山区人民广场; null when the position has no names. */
	public final String address;
	public final String province;
	public final String city;
	public final String district;

	Address(String address, String province, String city, String district) {
		this.address = address;
		this.province = province;
		this.city = city;
		this.district = district;
	}

	@Override
	public String toString() {
		return String.valueOf(address);
	}
}
