package com.calsavex.mystyle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import audiomixer.ShadowFlyRtmpPublisher2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.Deflater;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the app under Robolectric, as Android would: runs the main looper as real
 * time passes, brings up each activity and service the app starts, stops and finishes them, hands
 * activity results back to the caller, shows each window and gives the top one the focus and the
 * remote control's keys. The devices are the box's (boxDevices, HostCamera); web pages load
 * (LoadingWebView), sounds load from several threads (HostSoundPool), a TextureView, which no frames
 * reach, isn't opaque (HostTextureView); the media player knows each sound file's and each of the
 * engine stand-in's recordings' length. HostCamera, LoadingWebView, HostSoundPool and HostTextureView
 * are registered in robolectric.properties.
 */
public class AppHost {
	/**
	 * The box's cameras: once previewing, each delivers NV21 frames at its preview size and rate,
	 * in real time, to the preview callback the app set, on the main looper, as a camera does; with
	 * a callback buffer queue, into the buffers the app queued (none queued: the frame is dropped).
	 */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		private final Handler main = new Handler(Looper.getMainLooper());
		private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
		private final Runnable frame = this::frame;
		private boolean withBuffer;
		private boolean stalled;

		/** The camera hangs: it delivers no more frames (the app has to reopen it). */
		public void stall() {
			stalled = true;
		}

		@Implementation
		protected void startPreview() {
			super.startPreview();
			main.removeCallbacks(frame);
			main.post(frame);
		}

		@Implementation
		protected void setPreviewCallback(Camera.PreviewCallback cb) {
			withBuffer = false;
			super.setPreviewCallback(cb);
		}

		@Implementation
		protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
			withBuffer = true;
			super.setPreviewCallbackWithBuffer(cb);
		}

		@Implementation
		protected void addCallbackBuffer(byte[] buffer) {
			buffers.add(buffer);
		}

		private void frame() {
			if (!isPreviewing() || isReleased() || stalled) {
				return;
			}
			Camera.Parameters params = getParameters();
			Camera.Size size = params.getPreviewSize();
			int length = size.width * size.height * 3 / 2;
			byte[] data = withBuffer ? buffers.poll() : new byte[length];
			if (data != null && data.length >= length) {
				Arrays.fill(data, 0, length, (byte) 0x80);
				invokePreviewCallback(data);
			}
			int[] fps = new int[2];
			params.getPreviewFpsRange(fps);
			main.postDelayed(frame, 1000 / Math.max(fps[1] >= 1000 ? fps[1] / 1000 : fps[1], 1));
		}
	}

	/** A WebView whose pages finish loading, as the browser engine reports them. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url);
		}
	}

	/** A SoundPool that loads sounds from several threads at once, as Android's does. */
	@Implements(SoundPool.class)
	public static class HostSoundPool extends ShadowSoundPool {
		@Implementation
		@Override
		protected synchronized int load(String path, int priority) {
			return super.load(path, priority);
		}
	}

	/**
	 * No frames reach a TextureView here: it shows nothing, so it isn't opaque. Taken as opaque, its
	 * empty picture cleared what lies below it (a panel's ground) from a screenshot.
	 */
	@Implements(TextureView.class)
	public static class HostTextureView extends ShadowTextureView {
		@Implementation
		protected boolean isOpaque() {
			return false;
		}
	}

	/** The app's System.exit ends no JVM here: it is noted and turned into a SecurityException. */
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			exited = true;
			throw new SecurityException("exit " + status);
		}
	}

	private static volatile boolean exited;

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
	private final Set<View> windows = Collections.newSetFromMap(new WeakHashMap<>());
	private View focused;

	/**
	 * The box's display and microphone keep real time: frames come every 16 ms of the looper's clock
	 * (Robolectric otherwise pushes the clock on at each frame the app asks for, racing the app's
	 * timers), the microphone returns 44.1 kHz mono 16-bit silence, each read taking as long as the
	 * sound it returns, and the speaker plays in real time: each write takes as long as its sound.
	 */
	public AppHost() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				lasting(size * 1000L / 88200);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, sound, format) -> lasting(sound.length * 1000L / (format.getSampleRate() * format.getFrameSizeInBytes())));
		boxDevices();
		// the box has a remote control and no touch screen
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String path = (String) ReflectionHelpers.getField(source, "dataSource");
			try (AudioInputStream sound = AudioSystem.getAudioInputStream(new File(path))) {
				return new ShadowMediaPlayer.MediaInfo((int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate()), 0);
			} catch (Exception notSound) {
				long recording = ShadowFlyRtmpPublisher2.savedDuration(path); // the engine stand-in's recordings
				return recording < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) recording, 0);
			}
		});
	}

	private static void lasting(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** While on, the app's System.exit ends no JVM (the host stays up; processEnded tells it was called). */
	public static void guardExit(boolean on) {
		System.setSecurityManager(on ? new NoExit() : null);
	}

	/** The app ended its process (System.exit or killProcess). */
	public static boolean processEnded() {
		return exited || ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/**
	 * The box's devices Robolectric lacks, before the app starts: a hardware H.264 encoder (it
	 * compresses each frame with Deflate: no H.264 encoder is to be had), camera 0 (the HDMI-in
	 * bridge) and camera 1 (the USB camera).
	 */
	public static void boxDevices() {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("box.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
		ShadowMediaCodec.CodecConfig deflate = new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> {
			Deflater frame = new Deflater(Deflater.BEST_SPEED);
			frame.setInput(in);
			frame.finish();
			frame.deflate(out);
			frame.end();
		});
		// the encoder is made by its type, or by its name as AvcEncoder makes the one it chose
		ShadowMediaCodec.addEncoder("video/avc", deflate);
		ShadowMediaCodec.addEncoder("box.avc.encoder", deflate);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** Starts the manifest's launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		androidId();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		startActivity(intent, -1);
		dispatch();
		return current();
	}

	/** Starts the app's process for a broadcast sent to it while it didn't run (the restart it asked for as its process ended). */
	public void broadcast(Intent intent) {
		androidId();
		app.sendBroadcast(intent);
		dispatch();
	}

	private void androidId() {
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("ktvbox.androidId", "a1b2c3d4e5f60718"));
		}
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

	/** A key of the remote control, down and up, to the window that has the focus. */
	public void key(int keyCode) {
		// a window just shown gets the focus at its first frame, before the key comes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		dispatch();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			if (focused != null) {
				focused.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0, 0, -1, 0, 0,
						InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
			}
			shadowOf(Looper.getMainLooper()).idle();
			dispatch();
		}
	}

	/** Clicks the shown view of that id name, in the focused window or else the topmost that has one; false when none. */
	public boolean click(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		if (focused != null) {
			roots.add(focused);
		}
		for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				view.performClick();
				dispatch();
				return true;
			}
		}
		return false;
	}

	/** Writes a PNG of the current screen: the activity's window and the dialogs and popups over it. */
	public void screenshot(File png) throws Exception {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (View root : roots.subList(Math.max(0, roots.indexOf(screen)), roots.size())) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			Rect frame = new Rect();
			Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, frame);
			canvas.save();
			canvas.translate(frame.left, frame.top);
			root.draw(canvas);
			canvas.restore();
		}
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** As the window manager does: each new window is shown, and the top focusable one has the focus. */
	private void windows() {
		View top = null;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.getViewRootImpl() == null) {
				continue;
			}
			if (windows.add(root)) {
				root.getViewRootImpl().dispatchAppVisibility(true);
			}
			if (root.getVisibility() == View.VISIBLE && root.getLayoutParams() instanceof WindowManager.LayoutParams
					&& (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				top = root;
			}
		}
		if (top != focused) {
			if (focused != null && focused.getViewRootImpl() != null) {
				focused.getViewRootImpl().windowFocusChanged(false);
			}
			if (top != null) {
				top.getViewRootImpl().windowFocusChanged(true);
			}
			focused = top;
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
		windows();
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
