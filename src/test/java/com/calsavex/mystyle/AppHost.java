package com.calsavex.mystyle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Does the host's part for the app under Robolectric, as Android would: runs the main looper as real
 * time passes, brings up each activity and service the app starts, stops and finishes them, and
 * hands activity results back to the caller.
 */
public class AppHost {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Screen caller;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Intent, Integer> forResult = new IdentityHashMap<>();
	private int startId;

	/**
	 * The box's display and microphone keep real time: frames come every 16 ms of the looper's clock
	 * (Robolectric otherwise pushes the clock on at each frame the app asks for, racing the app's
	 * timers), and the microphone returns 44.1 kHz mono 16-bit silence, each read taking as long as
	 * the sound it returns.
	 */
	public AppHost() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		boxDevices();
	}

	/**
	 * The box's devices Robolectric lacks, before the app starts: a hardware H.264 encoder, camera 0
	 * (the HDMI-in bridge) and camera 1 (the USB camera).
	 */
	public static void boxDevices() {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("box.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("ktvbox.androidId", "a1b2c3d4e5f60718"));
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		startActivity(intent, -1);
		dispatch();
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : controller.get();
	}

	/** Lets the app run for the given real time, the looper's clock keeping pace with it. */
	public void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			dispatch();
		}
	}

	/** Runs the app until the condition holds; false when it didn't within the time given. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			runFor(50);
		}
		return true;
	}

	/** Writes a PNG of the current screen. */
	public void screenshot(File png) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void dispatch() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean busy = true;
		while (busy) {
			busy = false;
			ShadowActivity.IntentForResult withResult;
			while ((withResult = shadowApp.getNextStartedActivityForResult()) != null) {
				forResult.put(withResult.intent, withResult.requestCode);
			}
			Intent intent;
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				Integer requestCode = forResult.remove(intent);
				startActivity(intent, requestCode == null ? -1 : requestCode);
				busy = true;
			}
			while ((intent = shadowApp.getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				stopService(intent.getComponent());
				busy = true;
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					stopService(new ComponentName(app, controller.get().getClass()));
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
					finish(stack.get(i));
					busy = true;
				}
			}
		}
	}

	private Class<?> componentClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("AppHost: no activity of this app for " + intent);
			return null;
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, int requestCode) {
		Class<?> type = componentClass(intent);
		if (type == null) {
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == type) {
					while (stack.size() > i + 1) {
						stack.get(stack.size() - 1).controller.get().finish();
						finish(stack.get(stack.size() - 1));
					}
					stack.get(i).controller.newIntent(intent);
					return;
				}
			}
		}
		Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (caller != null) {
			caller.controller.pause();
		}
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.caller = caller;
		screen.controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent);
		stack.add(screen);
		screen.controller.setup();
		if (caller != null && stack.contains(caller)) {
			caller.controller.stop();
		}
	}

	private void finish(Screen screen) {
		boolean top = stack.indexOf(screen) == stack.size() - 1;
		stack.remove(screen);
		if (top) {
			screen.controller.pause();
		}
		screen.controller.stop().destroy();
		if (screen.requestCode >= 0 && stack.contains(screen.caller)) {
			ShadowActivity result = shadowOf(screen.controller.get());
			shadowOf(screen.caller.controller.get()).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
		}
		// Android brings back the screen below only when it is not finishing too
		if (top && !stack.isEmpty() && !stack.get(stack.size() - 1).controller.get().isFinishing()) {
			stack.get(stack.size() - 1).controller.restart().resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void stopService(ComponentName component) {
		ServiceController<? extends Service> controller = services.remove(component.getClassName());
		if (controller != null) {
			controller.destroy();
		}
	}
}
