/*
 * A stand-in for Baidu location's LocationClientOption (com.baidu.location), which no package
 * registry serves. Written from the app's call sites. The LocationClient stand-in uses two of the
 * settings: the coordinate type ("gcj02" converts the fix from bd09ll; anything else, and the
 * default, is bd09ll) and the scan span (1000 ms or more: a fix every span while started; less:
 * one fix a start). The other settings are accepted and have no effect on the stand-in's fixes.
 */
package com.baidu.location;

public class LocationClientOption {

	public static enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	String coorType = "bd09ll";
	int scanSpan = 0;

	public LocationClientOption() {
	}

	LocationClientOption(LocationClientOption o) {
		coorType = o.coorType;
		scanSpan = o.scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setAddrType(String addrType) {
	}

	public void disableCache(boolean disableCache) {
	}

	public void setPriority(int priority) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationNotify(boolean locationNotify) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
	}
}
