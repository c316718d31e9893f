/*
 * Tests ValidateQRCodeController's bind and scan against a local backend server. Each test
 * registers a pending verification for a fresh device id and sends a command whose QR code matches
 * the room's code or not. It waits for the server to settle the verification and for the
 * listener's answer on the main looper. It then checks the server status, the listener's two
 * flags, the stored group id and the group bound at the server.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.google.gson.Gson;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ValidateQRCodeControllerTest {

	/**
	 * nanoTime gives each test instance its own device id, so one test's binding is not seen by
	 * another.
	 */
	private final String dev = "dev-" + System.nanoTime();
	private final QRCode roomCode = new QRCode(dev, "", "AB12", "", "");
	/**
	 * Index 0 holds success and index 1 needReinit from the last listener call; both stay false if
	 * it is never called.
	 */
	private final boolean[] result = new boolean[2];
	private final QRCodeScanListener listener = (success, needReinit) -> {
		result[0] = success;
		result[1] = needReinit;
	};
	private BackendServer server;
	private Context ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The port comes from the request URL property when set, else from the server's default
		// port.
		String base = System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:" + BackendServer.PORT);
		server = BackendServer.start(URI.create(base).getPort());
		Constants.REQUEST_URL = base; // Constants may have been loaded by an earlier test
		Constants.SERVER_URLS.put("downloadAppUrl", base + "/app/download");
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private BoxCommandBodyForValidQRCode command(int type, String requestId, String code) {
		// Every command names group g1, guid guid1 and this test's device; only type, request id
		// and code vary.
		return new Gson().fromJson("{\"type\":" + type + ",\"requestId\":\"" + requestId + "\",\"QRCode\":\"" + code
				+ "\",\"groupId\":\"g1\",\"groupGuid\":\"guid1\",\"deviceId\":\"" + dev + "\"}", BoxCommandBodyForValidQRCode.class);
	}

	private void awaitVerification(BackendServer.Verification v) throws InterruptedException {
		// Waits up to 100 × 50 ms = 5 s for the server to leave pending, then idles the looper
		// five times over about 250 ms.
		for (int i = 0; i < 100 && v.status.equals("pending"); i++) {
			Thread.sleep(50);
		}
		for (int i = 0; i < 5; i++) { // the task's answer reaches the listener on the main thread
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String boundGroup() {
		return server.device(dev) == null ? null : server.device(dev).groupId;
	}

	@Test
	public void aScannedCodeThatIsNotTheRoomsIsReportedAsAMismatchAndStoresNothing() throws Exception {
		BackendServer.Verification v = server.bindGroup(dev, "g1", "friends", "guid1", null, "o1", true);
		// "another room" is not the room's encoded code, so the verification fails and nothing is
		// stored on the box or the server.
		ValidateQRCodeController.getInstance().bind(ctx, command(1, v.requestId, "another room"), roomCode, listener);
		awaitVerification(v);
		assertEquals("failed", v.status);
		assertNull(prefs.getString("group_id", null));
		assertNull(boundGroup());
	}

	@Test
	public void bindingAnotherGroupThanTheStoredOneAsksForAReset() throws Exception {
		// The stored guid0 and g0 differ from the incoming guid1 and g1, which is what makes
		// needReinit true.
		prefs.edit().putString("group_guid", "guid0").putString("last_group_id", "g0").commit();
		BackendServer.Verification v = server.bindGroup(dev, "g1", "friends", "guid1", null, "o1", true);
		ValidateQRCodeController.getInstance().bind(ctx, command(1, v.requestId, roomCode.getStringFromQRCode()), roomCode, listener);
		awaitVerification(v);
		assertTrue(result[0]);
		assertTrue("reset for a new group", result[1]);
		assertEquals("g1", prefs.getString("group_id", null));
		assertEquals("g1", server.device(dev).groupId);
	}

	@Test
	public void aScanOnlyChecksTheCode() throws Exception {
		BackendServer.Verification v = server.bindGroup(dev, "g1", "friends", "guid1", null, "o1", false);
		// A scan with the right code tells the listener success without a reset, yet neither the
		// prefs nor the server record a group.
		ValidateQRCodeController.getInstance().scan(ctx, command(2, v.requestId, roomCode.getStringFromQRCode()), roomCode, listener);
		awaitVerification(v);
		assertEquals("ok", v.status);
		assertTrue(result[0]);
		assertFalse(result[1]);
		assertNull(prefs.getString("group_id", null));
		assertNull(boundGroup());
	}
}
