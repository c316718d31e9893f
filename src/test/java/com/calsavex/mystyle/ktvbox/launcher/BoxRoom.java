package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.QRCode;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

/** For the box management job tests: binding from the phone, the main menu, the process exit. */
final class BoxRoom {
	private BoxRoom() {
	}

	static MainActivity main(StartedApp app) {
		return (MainActivity) app.host.current();
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** The box's QR text as the main screen shows it, null before the screen has made it. */
	static String qr(MainActivity main) throws Exception {
		Field f = MainActivity.class.getDeclaredField("initQRCode");
		f.setAccessible(true);
		QRCode code = (QRCode) f.get(main);
		return code == null ? null : code.getStringFromQRCode();
	}

	/** The main screen now shown, once it has set itself up (its QR code made). */
	static MainActivity settled(StartedApp app) throws Exception {
		assertTrue("main screen set up", app.host.runUntil(() -> {
			try {
				return app.host.current() instanceof MainActivity && qr((MainActivity) app.host.current()) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 20000));
		return (MainActivity) app.host.current();
	}

	/** A phone user (at the backend, then by VALID_QR_CODE) binds the box to a group whose mode is the one given. */
	static void sendBind(StartedApp app, String groupId, int mode) throws Exception {
		app.backend.setMode(app.deviceId(), mode);
		BackendServer.Verification v = app.backend.bindGroup(app.deviceId(), groupId, "房间群" + groupId, groupId, null, "owner1", true);
		JsonObject body = new JsonObject();
		body.addProperty("type", 1);
		body.addProperty("requestId", v.requestId);
		body.addProperty("QRCode", qr(main(app)));
		body.addProperty("groupId", groupId);
		body.addProperty("groupGuid", groupId);
		body.addProperty("groupName", "房间群" + groupId);
		body.addProperty("deviceId", app.deviceId());
		app.command(TVBoxMessageType.VALID_QR_CODE, body.toString());
	}

	static void bind(StartedApp app, String groupId, int mode) throws Exception {
		sendBind(app, groupId, mode);
		assertTrue("bound to " + groupId, app.host.runUntil(() -> groupId.equals(pref("group_id"))
				&& main(app).getBoxMode() != null && main(app).getBoxMode().getValue() == mode, 45000));
	}

	/** MENU on the remote, then a click on the menu entry (its id name). */
	static void menu(StartedApp app, String entry) {
		app.host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(entry, app.host.click(entry));
	}
}
