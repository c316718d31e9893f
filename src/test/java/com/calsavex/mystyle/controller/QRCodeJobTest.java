/*
 * Checks QR binding from end to end. The QR bitmap on the main screen is decoded, a group binding
 * is registered at the backend, and a VALID_QR_CODE command is sent carrying the scanned text and
 * the binding's requestId. The test then waits for the backend to mark the verification ok and the
 * device bound to g7. It also checks that the group id is stored in preferences, and that the code
 * is redrawn with the group's guid and a different last field.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.JsonObject;
import com.obtazo.library.util.QRCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeJobTest {

	/**
	 * Decodes whatever iv_ktvBoxCode shows at the moment of the call. The NATIVE graphics mode
	 * gives the bitmap real pixels for the decoder to read.
	 */
	static String scan(StartedApp app) {
		ImageView code = app.main.findViewById(R.id.ll_qr_code_info).findViewById(R.id.iv_ktvBoxCode);
		Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
		return QRCodeUtil.scanningImage(bitmap);
	}

	@Test
	public void aPhoneScanningTheRoomsCodeBindsItsGroupAndTheCodeChanges() throws Exception {
		StartedApp app = new StartedApp();
		try {
			// The expected start of the code: the backend's media URL with "/media/" replaced by
			// "/app/download", a query whose fields are separated by "@#@", and the device id.
			String prefix = app.backend.mediaUrl().replace("/media/", "/app/download") + "?ych=100@#@" + app.deviceId() + "@#@";
			String unbound = scan(app);
			// Pattern.quote keeps the '?', '.' and '#' of the prefix literal. Before binding, the
			// guid field is "null" or empty, and the last field is four word characters.
			assertTrue(unbound, unbound.matches(java.util.regex.Pattern.quote(prefix) + "(null|)@#@\\w{4}"));

			// The returned Verification is the object whose requestId goes into the command and
			// whose status the test polls.
			BackendServer.Verification v = app.backend.bindGroup(app.deviceId(), "g7", "friends", "guid7", null, "owner7", true);
			JsonObject body = new JsonObject();
			body.addProperty("type", 1);
			body.addProperty("requestId", v.requestId);
			// The command carries the code as scanned before binding.
			body.addProperty("QRCode", unbound);
			body.addProperty("deviceId", app.deviceId());
			body.addProperty("groupId", "g7");
			body.addProperty("groupGuid", "guid7");
			body.addProperty("groupName", "friends");
			body.addProperty("groupOwnerId", "owner7");
			app.command(TVBoxMessageType.VALID_QR_CODE, body.toString());

			assertTrue("verified and bound at the server", app.host.runUntil(() -> "ok".equals(v.status)
					&& "g7".equals(app.backend.device(app.deviceId()).groupId), 15000));
			assertEquals("g7", PreferenceManager.getDefaultSharedPreferences(app.main).getString("group_id", null));
			assertTrue(app.host.runUntil(() -> scan(app).startsWith(prefix + "guid7@#@"), 5000));
			// The last four characters must change after binding. scan is called twice here, and
			// each call decodes the current bitmap.
			assertNotEquals(unbound.substring(unbound.length() - 4), scan(app).substring(scan(app).length() - 4));
		} finally {
			app.close();
		}
	}
}
