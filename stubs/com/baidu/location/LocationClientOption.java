/*
 * A stand-in for Baidu location's LocationClientOption (com.baidu.location), which no package
 * registry serves. Written from the app's call sites: it keeps every setting it is given. The
 * LocationClient stand-in uses the coordinate type ("gcj02" converts the fix from bd09ll; anything
 * else, and the default, is bd09ll), the scan span (1000 ms or more: a fix every span while
 * started; less: one fix a start) and the mode with setOpenGps (GPS fixes or network fixes).
 */
package com.baidu.location;

public class LocationClientOption {

	public static enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "bd09ll";
	int scanSpan = 0;
	boolean needDeviceDirect;
	boolean isNeedAddress;
	String addrType;
	boolean disableCache;
	int priority;
	boolean openGps;
	boolean locationNotify;
	boolean ignoreKillProcess;
	boolean enableSimulateGps;
	boolean isNeedLocationDescribe;
	boolean isNeedLocationPoiList;

	public LocationClientOption() {
	}

	LocationClientOption(LocationClientOption o) {
		locationMode = o.locationMode;
		coorType = o.coorType;
		scanSpan = o.scanSpan;
		needDeviceDirect = o.needDeviceDirect;
		isNeedAddress = o.isNeedAddress;
		addrType = o.addrType;
		disableCache = o.disableCache;
		priority = o.priority;
		openGps = o.openGps;
		locationNotify = o.locationNotify;
		ignoreKillProcess = o.ignoreKillProcess;
		enableSimulateGps = o.enableSimulateGps;
		isNeedLocationDescribe = o.isNeedLocationDescribe;
		isNeedLocationPoiList = o.isNeedLocationPoiList;
	}

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public LocationMode getLocationMode() {
		return locationMode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public String getCoorType() {
		return coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setLocationNotify(boolean locationNotify) {
		this.locationNotify = locationNotify;
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
		this.ignoreKillProcess = ignoreKillProcess;
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
		this.enableSimulateGps = enableSimulateGps;
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
		this.isNeedLocationDescribe = isNeedLocationDescribe;
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
		this.isNeedLocationPoiList = isNeedLocationPoiList;
	}
}
