package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.QRCode;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.JsonObject;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** What the live video job tests share: the box's devices, a bound group, the camera's frames. */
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

	/**
	 * What the publisher's camera sees: NV21 frames at its preview size every 40 ms, delivered on the
	 * main looper as the camera delivers them, until the returned thread is interrupted.
	 */
	static Thread frames(BoxCommandLivePublishController publish) {
		Handler main = new Handler(Looper.getMainLooper());
		Thread t = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(40);
					main.post(() -> {
						Camera camera = camera(publish);
						if (camera != null) {
							Camera.Size size = camera.getParameters().getPreviewSize();
							shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
						}
					});
				}
			} catch (InterruptedException e) {
				// the camera goes dark
			}
		}, "camera-frames");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Tells a chronometer that its window is shown, as Android does once the activity is on screen
	 * (Robolectric leaves the window GONE, so it would never tick).
	 */
	static void shown(Chronometer chronometer) {
		chronometer.dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	/** Gives the live tag its blinking start drawable, which layout_live_publisher.xml does not give it yet. */
	static void tagDrawable(BoxCommandLivePublishController publish) {
		((TextView) publish.getRlPublisher().findViewById(com.calsavex.mystyle.ktvbox.R.id.tv_publish_play_tag))
				.setCompoundDrawablesRelativeWithIntrinsicBounds(com.calsavex.mystyle.ktvbox.R.drawable.animation_live_recording, 0, 0, 0);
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
