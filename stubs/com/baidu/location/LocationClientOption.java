// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// the client's options (kept, not needed by the stand-in).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setTimeOut(int timeout) {
	}

	public void setProdName(String prodName) {
	}

	public void setCoorType(String coorType) {
	}
}
