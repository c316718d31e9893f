// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// a reverse geocoding result: the province, city and district set in the ktvbox.location.* properties.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	private final AddressComponent addressDetail = new AddressComponent();

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
	}
}
