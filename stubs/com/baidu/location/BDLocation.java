// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// a location fix, read from the system properties ktvbox.location.latitude, .longitude, .country,
// .province, .city, .district and .address.
package com.baidu.location;

public class BDLocation {

	private final double latitude = Double.parseDouble(System.getProperty("ktvbox.location.latitude", "0"));
	private final double longitude = Double.parseDouble(System.getProperty("ktvbox.location.longitude", "0"));
	private final String country = System.getProperty("ktvbox.location.country");
	private final String province = System.getProperty("ktvbox.location.province");
	private final String city = System.getProperty("ktvbox.location.city");
	private final String district = System.getProperty("ktvbox.location.district");
	private final String address = System.getProperty("ktvbox.location.address");

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return address;
	}
}
