/*
 * Drives the image viewer, AsyncImageManager, AudioPlayManager and MyNotificationManager under
 * Robolectric, with every network fetch served by a JDK HttpServer on a free loopback port. setUp
 * encodes a QR code as PNG bytes. The server returns those bytes for any path ending in .png and
 * 2048 zero bytes for any other path, and it records each requested path so tests can count
 * network hits. Background work is awaited with waitFor, which alternates short sleeps with
 * draining the Robolectric main looper so that callbacks posted back to the UI thread get to run.
 */
package com.obtazo.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.TestApp;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.AudioPlayManager;
import com.obtazo.library.manager.MyNotificationManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.QRCodeUtil;
import com.obtazo.library.widget.TouchImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The image viewer (zoom, long-press menu, save, QR scan), image loading with its caches, and the
 * audio and notification managers, with images and audio from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerAndManagersTest {
	/**
	 * A new server is created in setUp and stopped in tearDown for each test, so no listener
	 * outlives a test.
	 */
	private HttpServer server;
	private String base;
	/**
	 * Copy-on-write because the server's handler thread appends while the test thread reads the
	 * size and compares the list; JUnit builds a fresh instance per test, so the list starts empty
	 * each time.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private byte[] qrPng;

	/** The viewer as an app screen uses it, keeping what the QR scan found. */
	public static class QrImageActivity extends ImageActivity {
		/**
		 * Volatile so a write from whatever thread delivers the scan result is visible to the
		 * waitFor loop polling on the test thread.
		 */
		volatile String qr;

		@Override
		protected void onGetQRCode(String result) {
			qr = result;
		}
	}

	@Before
	public void setUp() throws Exception {
		// A box with its SD card in: downloads are kept as files
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The PNG is 300 by 300, which is why the cache test later expects a full-size width of
		// 300; PNG is lossless, so the quality argument of 100 has no effect.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		QRCodeUtil.createImage("ktvbox://room/7", 300, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
		qrPng = png.toByteArray();
		// Port 0 lets the OS choose a free port and backlog 0 takes the system default; base is
		// then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// For example "/big/qr.png" gets the QR image, while "/voice/a.mp3" gets 2048 zero
			// bytes, which is enough for the audio test to find a file on disk.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? qrPng : new byte[2048];
			// The exact body length is sent as the content length, and closing the response stream
			// ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void viewerLoadsZoomsAndItsMenuSavesAndScansTheImage() {
		String url = base + "/big/qr.png";
		// The viewer gets only the big-image URL as an extra; setup() takes it through create,
		// start and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrImageActivity.class).putExtra(ImageActivity.KEY_IMAGE_BIG, url);
		QrImageActivity viewer = Robolectric.buildActivity(QrImageActivity.class, intent).setup().get();
		// Finds the zoomable view as the first child of the content frame, which requires the
		// viewer to set it directly as its content view.
		TouchImageView big = (TouchImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> big.getDrawable() != null);

		// Two fingers moving apart zoom in
		float before = scaleOf(big);
		pinch(big);
		// The pinch spreads the fingers from 200 px to 500 px apart, a 2.5 ratio, so requiring
		// only more than 1.5 times the starting scale leaves a margin.
		assertTrue(scaleOf(big) > before * 1.5f);

		// The long-press menu: save to the album, then scan the code
		viewer.onLongPress(null);
		clickMenuItem("保存到相册");
		// The save completes in the background, so the code waits for the confirmation toast
		// rather than checking it at once.
		waitFor(() -> "已保存到相册".equals(toastText()));
		viewer.onLongPress(null);
		clickMenuItem("识别二维码");
		// The scan result reaches the test only through the onGetQRCode override in
		// QrImageActivity.
		waitFor(() -> viewer.qr != null);
		assertEquals("ktvbox://room/7", viewer.qr);
		// Exactly one request shows that both the save and the scan reused the image already
		// loaded for display instead of fetching it again.
		assertEquals(Collections.singletonList("/big/qr.png"), requests);
	}

	@Test
	public void imagesComeFromTheNetworkOnceThenFromTheCaches() {
		String url = base + "/photo.png";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = new LinearLayout(activity);
		ImageView first = new ImageView(activity), second = new ImageView(activity);
		row.addView(first, new LinearLayout.LayoutParams(100, 100));
		row.addView(second, new LinearLayout.LayoutParams(100, 100));
		activity.setContentView(row);
		// Draining the looper runs the layout pass, so both views are measured at 100 by 100
		// before any load starts.
		shadowOf(Looper.getMainLooper()).idle();

		AsyncImageManager.downloadAsync(first, url);
		waitFor(() -> first.getDrawable() != null);
		assertEquals(1, requests.size());
		// The download is also written to the path FileUtil.urlToFilename derives from the URL,
		// which depends on the mounted-storage state set in setUp.
		assertTrue(new File(FileUtil.urlToFilename(url)).exists());
		// The same image at the same size comes from memory: the same bitmap, no request
		AsyncImageManager.downloadAsync(second, url);
		waitFor(() -> second.getDrawable() != null);
		// assertSame shows the second view received the very bitmap object held in memory, not a
		// second decode.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
		// Full size, from the file on disk
		Bitmap full = AsyncImageManager.loadImageFromCacheOrSdcard(url, 0, 0);
		// A width of 300 matches the size the QR image was created at, so passing 0, 0 returned
		// the image unscaled; the request count still at 1 shows it came from disk.
		assertEquals(300, full.getWidth());
		assertEquals(1, requests.size());
	}

	@Test
	public void audioIsDownloadedFirstThenPlayedAndStopped() {
		String url = base + "/voice/a.mp3";
		List<String> events = new ArrayList<>();
		AudioPlayManager.AudioPlayListener listener = new AudioPlayManager.AudioPlayListener() {
			public void onPlayStart() { events.add("start"); }
			public void onPlayComplete() { events.add("complete"); }
			public void onFailed(String msg) { events.add("failed"); }
		};
		AudioPlayManager audio = new AudioPlayManager();
		// With no local file yet, the first call starts a download and shows a waiting toast;
		// idling the looper lets that toast appear.
		audio.playOrStop(url, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("音频文件下载中，请稍候", toastText());
		String file = FileUtil.urlToFilename(url);
		waitFor(() -> new File(file).exists());
		// Robolectric's ShadowMediaPlayer must have media info registered for a data source before
		// it can play it; this one lasts 1000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));

		// With the file present, this call starts playback and sets playingAudio; the next call
		// with the same URL stops it and clears playingAudio back to null.
		audio.playOrStop(url, listener);
		assertEquals(url, audio.playingAudio);
		audio.playOrStop(url, listener);
		assertNull(audio.playingAudio);
		audio.play(url, listener);
		// Two seconds covers the 1000 ms track started by play(). The expected list holds two
		// start/complete pairs, so stopping through playOrStop also reports complete, and the
		// first call, which only downloaded, reported no event and no failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("start", "complete", "start", "complete"), events);
	}

	@Test
	public void notificationsShareOneIdPerTagAndRingOncePerThreeSeconds() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two sends use the tag "chat" and one uses "gift", all three in quick succession.
		MyNotificationManager.sendNotification(android.R.drawable.ic_dialog_info, "chat", null, "hello", new Intent(app, Activity.class));
		MyNotificationManager.sendNotification(android.R.drawable.ic_dialog_info, "chat", "Ann", "again", new Intent(app, Activity.class));
		MyNotificationManager.sendNotification(android.R.drawable.ic_dialog_info, "gift", "Bob", "rose", new Intent(app, Activity.class));
		// Only two notifications remain because the second "chat" send replaced the first under
		// the same tag and the shared notifyId.
		assertEquals(2, shadowOf(manager).size());
		Notification chat = shadowOf(manager).getNotification("chat", MyNotificationManager.notifyId);
		assertEquals("again", shadowOf(chat).getContentText());
		// The "gift" notification came right after the "chat" one, inside the three-second window,
		// so it carries no vibration pattern.
		assertNull("rang just before", shadowOf(manager).getNotification("gift", MyNotificationManager.notifyId).vibrate);
		MyNotificationManager.cancel("chat");
		assertNull(shadowOf(manager).getNotification("chat", MyNotificationManager.notifyId));
		// The Notification captured before cancel still holds its content intent; cancel only
		// removed it from the manager.
		assertNotNull(chat.contentIntent);
	}

	// Text of the library's toast (a view of its own)
	private static String toastText() {
		// The library's toast uses its own view, so the text is read from its toast_text TextView;
		// the method returns null when no toast has been shown yet.
		android.widget.Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(com.obtazo.library.R.id.toast_text)).getText().toString();
	}

	private static float scaleOf(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Index 0 of the matrix values is the horizontal scale term (Matrix.MSCALE_X), which is
		// the zoom factor as long as the image is not rotated.
		return values[0];
	}

	/**
	 * The first finger goes down at 100 px left of centre. At step 0 the second finger joins at
	 * 100 px right of centre, and each of the next 10 moves spreads both fingers 15 px further
	 * out, so d ends at 250 and the span at 500 px. Events are spaced 20 ms apart, and neither
	 * finger is lifted.
	 */
	private static void pinch(ImageView view) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[0].id = 0;
		p[1].id = 1;
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
		for (int step = 0; step <= 10; step++) {
			float d = 100 + step * 15;
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = cx - d;
			a.y = cy;
			b.x = cx + d;
			b.y = cy;
			// The second pointer's index, 1, is packed into the action bits with
			// ACTION_POINTER_INDEX_SHIFT, so the view sees which pointer went down.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			t += 20;
			// The arguments after the coordinates are metaState 0, buttonState 0, x and y
			// precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	// Taps the row of the shown context menu with that text
	private static void clickMenuItem(String text) {
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		ViewGroup rows = (ViewGroup) menu.findViewById(android.R.id.content);
		ArrayList<android.view.View> out = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches rows whose text contains the given text, ignoring case; the
		// check that follows requires exactly one match.
		rows.findViewsWithText(out, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, out.size());
		((TextView) out.get(0)).performClick();
		// A click on a row must dismiss the menu; otherwise the next long press would find this
		// dialog still showing.
		assertTrue(!menu.isShowing());
	}

	/**
	 * Runs at most 500 rounds. Each round advances Robolectric's clock 10 ms through
	 * SystemClock.sleep, sleeps 10 real ms so background threads can progress, then drains the
	 * main looper. The final assert fails the test if the condition never became true, and an
	 * interrupt is re-flagged rather than swallowed.
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			SystemClock.sleep(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
