/*
 * Wraps one shared location client and reports the device's province and city to callers. start
 * and requestLocation build and start the client on demand. Each fix lands in
 * MyBDLocationListener, which stores it, stops the client, sends a "location" broadcast and, if
 * callers are waiting, reverse geocodes the fix. Callers wait in a shared listener set:
 * getCurrentProvinceAndCity answers at once from the stored fix when there is one and otherwise
 * requests a fix. MyOnGetGeoCoderResultListener then delivers geocode results and removes answered
 * listeners from the set. All state is static, so every caller shares one client, one fix and one
 * listener set.
 */
package com.obtazo.library.manager;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictSearch;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.obtazo.library.abs.AbsApplication;

import java.util.HashSet;
import java.util.Set;

public final class MyLocationManager {

	/**
	 * Created on the first start call and reused afterwards; it is null until then, which is why
	 * stop checks it.
	 */
	private static LocationClient mLocationClient;

	/**
	 * Most recent fix, written only by MyBDLocationListener; it stays null until the first fix
	 * arrives, so the getters below return null before that.
	 */
	private static BDLocation location;

	/** 不能为空 */
	private static final MyBDLocationListener listener = new MyBDLocationListener();
	
	/**
	 * 不能为空
	 * 
	 * getProvinceAndCity，等待location获取后回调
	 */
	private static final Set<OnGetProvinceAndCityListener> onGetProvinceAndCityListeners = new HashSet<OnGetProvinceAndCityListener>();

	/**
	 * Configures the client once: GPS on, high-accuracy mode, addresses included so province, city
	 * and district are filled in, a 30000 ms timeout and bd09ll coordinates. Later calls skip
	 * setup and only start the client if it is not running.
	 */
	public static void start() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(AbsApplication.getInstance());
			mLocationClient.registerLocationListener(listener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setIsNeedAddress(true);
			option.setTimeOut(30000);
			option.setProdName(AbsApplication.PACKAGENAME);
			option.setCoorType("bd09ll");
			mLocationClient.setLocOption(option);
		}
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	/**
	 * Calls start first so the client exists and runs before a fix is asked for; the result
	 * arrives asynchronously in MyBDLocationListener.
	 */
	public static void requestLocation() {
		start();
		mLocationClient.requestLocation();
	}

	/**
	 * Does nothing when the client was never created. The location listener calls this after every
	 * fix, so each request yields one fix.
	 */
	public static void stop() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	public static BDLocation getLocation() {
		return location;
	}

	/**
	 * Returns false both when GPS is off and when the provider check throws.
	 */
	public static boolean isGpsOpen() {
		boolean isGpsOpen = false;
		LocationManager lm = (LocationManager) AbsApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		try {
			isGpsOpen = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isGpsOpen;
	}

	/**
	 * True when either the GPS or the network provider is enabled; any exception from the check
	 * leaves the result false.
	 */
	public static boolean isLocationOpen() {
		boolean isLocationOpen = false;
		LocationManager lm = (LocationManager) AbsApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		try {
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				isLocationOpen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLocationOpen;
	}

	public static String getCountry() {
		return location != null ? location.getCountry() : null;
	}

	public static String getProvince() {
		return location != null ? location.getProvince() : null;
	}

	public static String getCity() {
		return location != null ? location.getCity() : null;
	}
	
	/**
	 * 获得所在的城市和省份
	 * 
	 * @param onGetProvinceAndCityListener 不能为空
	 */
	public static void getCurrentProvinceAndCity(OnGetProvinceAndCityListener onGetProvinceAndCityListener) {
		// A null listener is ignored entirely. Otherwise the listener joins the pending set first,
		// so a later reverse geocode with no listener of its own will notify it as well.
		if (onGetProvinceAndCityListener != null) {
			onGetProvinceAndCityListeners.add(onGetProvinceAndCityListener);
			if (location != null) {
				String province = location.getProvince();
				if (province != null) {
					onGetProvinceAndCityListener.onGetProvince(province);
				}else {
					province = "";
				}
				String city;
				// When the first two characters of the province occur in the fixed name string,
				// the district stands in for the city: a province of 上海市 gives 上海, which is found,
				// so getDistrict is used; an empty province skips the check and uses getCity.
				if (!province.isEmpty() && "北京上海重庆天津香港澳门".contains(province.substring(0, Math.min(2, province.length())))) {
					city = location.getDistrict();
				}else {
					city = location.getCity();
				}
				if (city != null) {
					onGetProvinceAndCityListener.onGetCity(city);
				}else {
					city = "";
				}
				onGetProvinceAndCityListener.onGetProvinceAndCity(province, city);
				
				// Reverse geocodes the stored coordinates with no listener of its own; on success
				// that notifies every pending listener, this one included, and empties the set.
				getProvinceAndCity(location.getLatitude(), location.getLongitude(), null);
			}else {
				// With no fix yet, the listener waits in the set until MyBDLocationListener
				// receives a fix and geocodes it.
				requestLocation();
			}
		}
	}

	/**
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param onGetProvinceAndCityListener 可为null
	 */
	public static void getProvinceAndCity(double latitude, double longitude, OnGetProvinceAndCityListener onGetProvinceAndCityListener) {
		getProvinceAndCity(latitude, longitude, onGetProvinceAndCityListener, null);
	}
	
	/**
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param onGetProvinceAndCityListener 可为null
	 * @param onGetDistricSearchResultListener 可为null
	 */
	public static void getProvinceAndCity(double latitude, double longitude, OnGetProvinceAndCityListener onGetProvinceAndCityListener, 
			OnGetDistricSearchResultListener onGetDistricSearchResultListener) {
		// Non-null listeners join the shared set. A successful reverse geocode drops the listener
		// of its call, or empties the set when the call had none.
		if (onGetProvinceAndCityListener != null) {
			onGetProvinceAndCityListeners.add(onGetProvinceAndCityListener);
		}
		// Each call gets a new geocoder whose result listener holds this call's listeners, so
		// concurrent lookups keep their targets apart.
		GeoCoder mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener onGetGeoCoderResultListener = new MyOnGetGeoCoderResultListener(onGetProvinceAndCityListener, 
				onGetDistricSearchResultListener);
		mSearch.setOnGetGeoCodeResultListener(onGetGeoCoderResultListener);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
	}

	private static final class MyBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("nero", "onReceiveLocation:" + location.getLongitude() + ":" + location.getLatitude() + ":"
					+ location.getAddrStr());
			// The fix is stored before the broadcast so receivers of the "location" intent can
			// read it through getLocation.
			MyLocationManager.location = location;
			stop();
			AbsApplication.getInstance().sendBroadcast(new Intent("location"));
			if (onGetProvinceAndCityListeners != null && !onGetProvinceAndCityListeners.isEmpty()) {
				// Geocodes only when someone is waiting; passing null sends the result to every
				// pending listener.
				getProvinceAndCity(location.getLatitude(), location.getLongitude(), null);
			}
		}
	}
	
	/**
	 * Delivers one reverse-geocode result either to the listener given to its constructor or, when
	 * that is null, to every listener in the shared set.
	 */
	private static final class MyOnGetGeoCoderResultListener implements OnGetGeoCoderResultListener {
		
		private OnGetProvinceAndCityListener onGetProvinceAndCityListener;
		private OnGetDistricSearchResultListener onGetDistricSearchResultListener;
		
		public MyOnGetGeoCoderResultListener(OnGetProvinceAndCityListener onGetProvinceAndCityListener, 
				OnGetDistricSearchResultListener onGetDistricSearchResultListener) {
			this.onGetProvinceAndCityListener = onGetProvinceAndCityListener;
			this.onGetDistricSearchResultListener = onGetDistricSearchResultListener;
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null) {
				if (result.error != SearchResult.ERRORNO.NO_ERROR) {
					
				}
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// The result is dropped without any callback when the set is empty, for example when
			// an earlier lookup already answered and cleared every listener.
			if (onGetProvinceAndCityListeners != null && !onGetProvinceAndCityListeners.isEmpty()) {
				// Locks on the class so results from separate geocoders do not iterate and modify
				// the shared set at the same time.
				synchronized (MyOnGetGeoCoderResultListener.class) {
					// On a missing or failed result the listeners get onFailed but stay in the
					// set, so a later successful lookup can still answer them.
					if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
						if (onGetProvinceAndCityListener != null) {
							onGetProvinceAndCityListener.onFailed();
						}else {
							for (OnGetProvinceAndCityListener item : onGetProvinceAndCityListeners) {
								item.onFailed();
							}
						}
						return;
					}
					
					ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
					String province, city;
					
					province = addressComponent.province;
					if (province != null) {
						if (onGetProvinceAndCityListener != null) {
							onGetProvinceAndCityListener.onGetProvince(province);
						}else {
							for (OnGetProvinceAndCityListener item : onGetProvinceAndCityListeners) {
								item.onGetProvince(province);
							}
						}
					}else {
						province = "";
					}
					
					// Same rule as in getCurrentProvinceAndCity: a province starting with one of
					// the names in the fixed string takes its city from the district field.
					if (!province.isEmpty() && "北京上海重庆天津香港澳门".contains(province.substring(0, Math.min(2, province.length())))) {
						city = addressComponent.district;
					}else {
						city = addressComponent.city;
					}
					// A null province or city skips its single-value callback and is passed as an
					// empty string to onGetProvinceAndCity.
					if (city != null) {
						if (onGetProvinceAndCityListener != null) {
							onGetProvinceAndCityListener.onGetCity(city);
						}else {
							for (OnGetProvinceAndCityListener item : onGetProvinceAndCityListeners) {
								item.onGetCity(city);
							}
						}
					}else {
						city = "";
					}
					
					if (onGetProvinceAndCityListener != null) {
						onGetProvinceAndCityListener.onGetProvinceAndCity(province, city);
					}else {
						for (OnGetProvinceAndCityListener item : onGetProvinceAndCityListeners) {
							item.onGetProvinceAndCity(province, city);
						}
					}
					
					// Only the listeners notified above are dropped here; others stay pending.
					if (onGetProvinceAndCityListener != null) {
						onGetProvinceAndCityListeners.remove(onGetProvinceAndCityListener);
					}else {
						onGetProvinceAndCityListeners.clear();
					}
					
					// The district search starts only after the listeners have been answered and
					// removed, and it reports straight to the caller's district listener.
					if (onGetDistricSearchResultListener != null) {
						DistrictSearch districtSearch = DistrictSearch.newInstance();
						districtSearch.setOnDistrictSearchListener(onGetDistricSearchResultListener);
						districtSearch.searchDistrict(new DistrictSearchOption().cityName(addressComponent.city).districtName(addressComponent.district).districtName(""));
					}
				}
			}
		}
	}

	/**
	 * Callbacks come in the order onGetProvince, onGetCity, onGetProvinceAndCity, with the first
	 * two skipped when their value is null; on a failed reverse geocode, onFailed comes instead of
	 * all three.
	 */
	public static interface OnGetProvinceAndCityListener {

		public void onGetProvince(String province);

		public void onGetCity(String city);

		public void onGetProvinceAndCity(String province, String city);

		public void onFailed();
	}
}
