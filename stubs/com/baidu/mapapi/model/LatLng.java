// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// a coordinate.
package com.baidu.mapapi.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
