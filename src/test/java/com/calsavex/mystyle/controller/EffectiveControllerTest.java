/*
 * Checks how EffectiveController turns a JSON array of effects into serial frames, counting the
 * bytes that land in a temporary file. The ktvbox.serialPort property points at that file. The
 * file is created once for the class. Before each test the file is truncated, and a freshly opened
 * LightDeviceManager is put into the singleton by reflection. After each test the singleton's
 * devices are closed.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsavex.serialeffectlib.LightDeviceManager;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectiveControllerTest {

	private static File serial;

	@BeforeClass
	public static void device() throws Exception {
		// One file serves every test in the class; open truncates it before each test.
		serial = File.createTempFile("ttyS2", null);
		System.setProperty("ktvbox.serialPort", serial.getPath());
	}

	@AfterClass
	public static void clear() {
		System.clearProperty("ktvbox.serialPort");
	}

	/** The device as init opens it (init also fetches the store's effects: the job test covers that). */
	@Before
	public void open() throws Exception {
		// Truncating the file makes each test's length assertion count only the frames that test
		// writes.
		new java.io.FileOutputStream(serial).close();
		LightDeviceManager device = new LightDeviceManager();
		device.openDevices();
		// The private lightDeviceManager field of the singleton is replaced so that execute writes
		// through the device opened just above.
		java.lang.reflect.Field f = EffectiveController.class.getDeclaredField("lightDeviceManager");
		f.setAccessible(true);
		f.set(EffectiveController.getInstance(), device);
	}

	@After
	public void close() {
		EffectiveController.getInstance().closeDevices();
	}

	@Test
	public void eachEffectOfTheCharsetGoesOutAsItsFrame() {
		EffectiveController.getInstance().execute("[{\"type\":1,\"detail\":{\"lightIndex\":2,\"seconds\":300}},"
				+ "{\"type\":2,\"detail\":{\"deviceType\":0,\"index\":1,\"seconds\":5}},"
				+ "{\"type\":2,\"detail\":{\"deviceType\":1,\"index\":1,\"seconds\":5}},"
				+ "{\"type\":3,\"detail\":{\"index\":4,\"seconds\":1}}]");
		// Frame sizes as the test expects them: 10 bytes for the type-1 effect, 15 for each of the
		// two type-2 effects and 9 for the type-3 effect, 49 in all.
		assertEquals(10 + 15 + 15 + 9, serial.length());
	}

	@Test
	public void anUnknownWirelessDeviceEndsTheCharset() {
		EffectiveController.getInstance().execute("[{\"type\":2,\"detail\":{\"deviceType\":7,\"index\":1,\"seconds\":5}},"
				+ "{\"type\":1,\"detail\":{\"lightIndex\":2,\"seconds\":300}}]");
		// The type-2 effect with deviceType 7 comes first and nothing is written, not even the
		// valid type-1 effect after it: an unknown device stops the whole array.
		assertEquals(0, serial.length());
	}

	@Test
	public void aMalformedCharsetIsReportedAndSendsNothing() {
		EffectiveController.getInstance().execute("[{\"type\":1,");
		// The toast is posted to the main looper, so the looper is drained before the latest toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		android.view.View toast = ShadowToast.getLatestToast().getView();
		// The text is read from the library's toast_text view because the toast uses that custom
		// layout.
		assertEquals("道具命令故障", ((android.widget.TextView) toast.findViewById(com.obtazo.library.R.id.toast_text)).getText().toString());
		assertEquals(0, serial.length());
	}
}
