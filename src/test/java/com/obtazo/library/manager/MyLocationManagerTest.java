/*
 * Checks MyLocationManager with its latitude, longitude, province, city and district supplied
 * through "ktvbox.location." system properties. The test sets these before asking for the place,
 * and tearDown clears them so no value leaks into another test. The recorder turns each listener
 * callback into a string in call order, so whole sequences can be compared.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obtazo.library.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyLocationManagerTest {

	/**
	 * The order of these keys matches the order of the values array in the test, which sets them
	 * pairwise by index.
	 */
	private static final String[] KEYS = {"latitude", "longitude", "province", "city", "district"};

	@After
	public void tearDown() {
		for (String key : KEYS) {
			System.clearProperty("ktvbox.location." + key);
		}
	}

	private static MyLocationManager.OnGetProvinceAndCityListener recorder(final List<String> got) {
		return new MyLocationManager.OnGetProvinceAndCityListener() {
			public void onGetProvince(String province) {
				got.add("province:" + province);
			}

			public void onGetCity(String city) {
				got.add("city:" + city);
			}

			public void onGetProvinceAndCity(String province, String city) {
				got.add("both:" + province + "/" + city);
			}

			public void onFailed() {
				got.add("failed");
			}
		};
	}

	@Test
	public void waitingListenerGetsTheSetLocationThenCachedFixAnswersAtOnce() {
		String[] values = {"31.23", "121.47", "上海市", "上海市", "黄浦区"};
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty("ktvbox.location." + KEYS[i], values[i]);
		}
		List<String> first = new ArrayList<String>();

		MyLocationManager.getCurrentProvinceAndCity(recorder(first));
		// Idling the main looper delivers the answers and the "location" broadcast that the checks
		// below expect.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(31.23, MyLocationManager.getLocation().getLatitude(), 1e-9);
		assertEquals("上海市", MyLocationManager.getProvince());
		boolean broadcast = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			broadcast |= "location".equals(intent.getAction());
		}
		assertTrue(broadcast);
		// In Shanghai the district stands for the city.
		assertEquals(Arrays.asList("province:上海市", "city:黄浦区", "both:上海市/黄浦区"), first);

		// With a fix cached, a new listener is answered at once; a failed geocode then reports onFailed.
		System.clearProperty("ktvbox.location.province");
		// With the province property gone, the next geocode fails, while the fix cached from the
		// first request remains.
		List<String> second = new ArrayList<String>();
		MyLocationManager.getCurrentProvinceAndCity(recorder(second));
		// The cached answers arrive synchronously inside the call, before the looper is idled.
		assertEquals(Arrays.asList("province:上海市", "city:黄浦区", "both:上海市/黄浦区"), second);
		shadowOf(Looper.getMainLooper()).idle();
		// The failure from the fresh geocode arrives only after idling, as the fourth entry after
		// the three cached answers.
		assertEquals("failed", second.get(3));
	}
}
