// Stand-in for the Baidu location/map SDK (a cloud location service, not on Maven Central), used by
// com.obtazo.library.manager.MyLocationManager:
// reverse geocoding answers, on the main thread, with the province, city and district of the
// ktvbox.location.* properties (RESULT_NOT_FOUND when no province is set).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.getAddressDetail().province = System.getProperty("ktvbox.location.province");
		result.getAddressDetail().city = System.getProperty("ktvbox.location.city");
		result.getAddressDetail().district = System.getProperty("ktvbox.location.district");
		if (result.getAddressDetail().province != null) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
