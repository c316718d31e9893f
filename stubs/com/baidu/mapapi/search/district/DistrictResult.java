// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// a district search result.
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.search.core.SearchResult;

public class DistrictResult extends SearchResult {

	public String cityName;
}
