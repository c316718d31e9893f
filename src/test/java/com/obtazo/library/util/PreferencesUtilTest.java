/*
 * Checks PreferencesUtil's defaults and writes, and checks that its writes land in the private
 * SharedPreferences file named AbsApplication.APPNAME, reading them back both directly and through
 * the utility.
 */
package com.obtazo.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtazo.library.TestApp;
import com.obtazo.library.abs.AbsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PreferencesUtilTest {

	@Test
	public void valuesLiveInTheStoreTheSettingsScreenUses() {
		assertEquals("", PreferencesUtil.readString("kfun")); // absent string reads as ""
		// When the key is absent, the caller's default is returned, here "1"; the boolean read
		// below works the same way with true.
		assertEquals("1", PreferencesUtil.readString("qr_code_hide_in_minute", "1"));
		assertTrue(PreferencesUtil.readBoolean("auto_open_wifi_ap", true));

		PreferencesUtil.writeString("kfun", "127.0.0.1");
		PreferencesUtil.writeInt("vodCount", 3);
		PreferencesUtil.writeBoolean("auto_open_wifi_ap", false);

		// BoxSettingFragment edits the preferences file named APPNAME.
		assertEquals("127.0.0.1", AbsApplication.getInstance()
				.getSharedPreferences(AbsApplication.APPNAME, Context.MODE_PRIVATE).getString("kfun", null));
		// Reads back the int written above; the default of 0 would show if the write had gone to
		// another store.
		assertEquals(3, PreferencesUtil.readInt("vodCount", 0));
		// getPreferences exposes the same store, so it sees false rather than its default of true.
		assertFalse(PreferencesUtil.getPreferences().getBoolean("auto_open_wifi_ap", true));
	}
}
