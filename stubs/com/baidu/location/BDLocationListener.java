/*
 * A stand-in for Baidu location's BDLocationListener (com.baidu.location), which no package
 * registry serves: what LocationClient hands each fix to, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
