/*
 * Checks WifiApManager when switching the hotspot on reports failure. The room's SSID and password
 * must still end up in the hotspot configuration. A later switch-off call carrying a different
 * configuration must leave that configuration unchanged.
 */
package com.calsavex.mystyle.utils.wifihotspotutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiApManagerTest {

	@Test
	public void withoutTheHiddenHotspotSwitchTheRoomsNameAndPasswordStillReachTheHotspot() {
		WifiApManager manager = WifiApManager.getInstance();
		WifiConfiguration room = manager.createWifiInfo("Room 8", "pass1234", WIFI_AP_AUTH_TYPE.TYPE_WPA);
		// The enable call is expected to return false, yet the configuration read below must still
		// hold the room's values.
		assertFalse(manager.setWifiApEnabled(room, true));
		assertEquals("Room 8", manager.getWifiApConfiguration().SSID);
		assertEquals("pass1234", manager.getWifiApConfiguration().preSharedKey);
		// turning it off leaves the configuration as it was
		manager.setWifiApEnabled(manager.createWifiInfo("other", "", WIFI_AP_AUTH_TYPE.TYPE_NO_PASSWORD), false);
		assertEquals("Room 8", manager.getWifiApConfiguration().SSID);
		// The hotspot also reads as off after both calls.
		assertFalse(manager.isWifiApEnabled());
	}
}
