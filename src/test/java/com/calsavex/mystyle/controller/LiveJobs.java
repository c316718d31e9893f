package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.QRCode;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.JsonObject;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** What the live video job tests share: a bound group, the publisher's camera, the toasts. */
final class LiveJobs {

	private LiveJobs() {
	}

	/** Runs the started app until its main screen has set itself up (its QR code made). */
	static void mainUp(StartedApp app) throws InterruptedException {
		assertTrue("main screen up", app.host.runUntil(() -> get(app.main, "initQRCode") != null, 20000));
	}

	/** A phone user binds the box to a group (its QR code scanned); the box then takes the mode the server holds. */
	static void bind(StartedApp app, String groupId, int mode) throws Exception {
		mainUp(app);
		app.backend.setMode(app.deviceId(), mode);
		BackendServer.Verification v = app.backend.bindGroup(app.deviceId(), groupId, "Group " + groupId, null, null, null, true);
		JsonObject body = new JsonObject();
		body.addProperty("type", 1);
		body.addProperty("requestId", v.requestId);
		body.addProperty("groupId", groupId);
		body.addProperty("groupGuid", groupId);
		body.addProperty("groupName", "Group " + groupId);
		body.addProperty("QRCode", ((QRCode) field(app.main, "initQRCode")).getStringFromQRCode());
		body.addProperty("deviceId", app.deviceId());
		body.addProperty("placeType", 3);
		app.command(TVBoxMessageType.VALID_QR_CODE, body.toString());
		assertTrue("bound", app.host.runUntil(() -> groupId.equals(PreferenceManager
				.getDefaultSharedPreferences(app.main).getString("group_id", "")) && "ok".equals(v.status), 15000));
	}

	/** The camera the publish engine has open, or null. */
	static Camera camera(BoxCommandLivePublishController publish) {
		FlyRtmpRecorder2 recorder = publish.getLivePublisherViewController() == null ? null
				: publish.getLivePublisherViewController().getRtmpRecorder();
		return recorder == null ? null : (Camera) get(get(recorder, "videoRecorder"), "mCamera");
	}

	/** The texts of the toasts shown so far (ToastUtil's layout). */
	static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(com.obtazo.library.R.id.toast_text);
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	/** The field's value, unchecked. */
	static Object get(Object o, String name) {
		try {
			return field(o, name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
