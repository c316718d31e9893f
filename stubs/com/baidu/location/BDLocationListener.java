// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// receives location fixes.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
