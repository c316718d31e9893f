/*
 * Drives two screens directly through Robolectric. The web screen's title, history and download
 * handling are exercised by calling the WebView's client callbacks by hand. The image viewer is
 * fed by a local HTTP server that serves the same generated PNG for every path. The first test
 * runs straight through on the main thread. The second polls the main looper while the viewer's
 * loads run, waiting for its content view to swap the small image for the big one.
 */
package com.calsavex.mystyle.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.QRCodeUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's web page screen and image viewer, which no screen of the app opens. The test plays the
 * browser engine's part itself: Robolectric's plain WebView, not the host's loading one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWebView.class)
public class AppScreensTest {

	/**
	 * Gives the test an activity class of its own to build on ImageActivity; it adds no members.
	 */
	public static class PhotoActivity extends ImageActivity {
	}

	@Test
	public void webScreenShowsTitlesAlongItsHistoryAndHandsDownloadsOn() {
		// The shadow WebView only records this address; nothing is fetched from it.
		String url = "http://127.0.0.1:1/page1.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AbsWebActivity.class).putExtra("title", "Help").putExtra("url", url);
		AbsWebActivity web = Robolectric.buildActivity(AbsWebActivity.class, intent).setup().get();
		TextView title = (TextView) web.findViewById(R.id.txtTitle);
		assertEquals("Help", title.getText().toString());
		ShadowWebView shadow = shadowOf(web.webView);
		assertEquals(url, shadow.getLastLoadedUrl());

		// Two pages with their titles; back shows the first title again
		WebChromeClient chrome = shadow.getWebChromeClient();
		chrome.onReceivedTitle(web.webView, "Page 1");
		// Calling the client's override by hand stands in for following a link, and the test
		// expects the screen to load the new URL itself.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web.webView, "http://127.0.0.1:1/page2.html");
		assertEquals("http://127.0.0.1:1/page2.html", shadow.getLastLoadedUrl());
		chrome.onReceivedTitle(web.webView, "Page 2");
		assertEquals("Page 2", title.getText().toString());
		// The shadow keeps no real history, so it is told there is a page to go back to.
		shadow.setCanGoBack(true);
		web.onBackPressed();
		assertEquals("Page 1", title.getText().toString());

		// Downloading the page the screen was opened for hands it to a viewer and closes
		web.onDownloadStart(url, "", "", "application/pdf", 10);
		Intent viewer = shadowOf(web).getNextStartedActivity();
		// Other activities may be started before the viewer, so started intents are skipped until
		// the first ACTION_VIEW one.
		while (viewer != null && !Intent.ACTION_VIEW.equals(viewer.getAction())) {
			viewer = shadowOf(web).getNextStartedActivity();
		}
		assertEquals(url, viewer.getDataString());
		assertTrue(web.isFinishing());
	}

	@Test
	public void imageViewerShowsTheSmallImageUntilTheBigOneArrives() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One QR image compressed to PNG is the reply for every path, small and big alike.
		QRCodeUtil.createImage("x", 200, 200).compress(Bitmap.CompressFormat.PNG, 100, png);
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			if (exchange.getRequestURI().getPath().startsWith("/big")) {
				try {
					// Delaying only paths under /big makes the small image arrive first, so the
					// test can watch it being replaced.
					Thread.sleep(500); // the big image takes longer
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.sendResponseHeaders(200, png.size());
			OutputStream os = exchange.getResponseBody();
			os.write(png.toByteArray());
			os.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
					.putExtra(ImageActivity.KEY_IMAGE, base + "/small.png").putExtra(ImageActivity.KEY_IMAGE_BIG, base + "/big.png");
			PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
			ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
			ImageView small = (ImageView) content.getChildAt(0);
			// Polls up to 500 times, about five seconds, idling the main looper so the viewer's
			// load callbacks run, until the content view's first child is no longer the small
			// image.
			for (int i = 0; i < 500 && content.getChildAt(0) == small; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			ImageView big = (ImageView) content.getChildAt(0);
			assertTrue(big != small && big.getDrawable() != null);
			// Sorting in descending order puts /small.png before /big.png whatever order the
			// requests reached the server in, and it checks that each was requested exactly once.
			assertEquals(List.of("/small.png", "/big.png"), requests.stream().sorted((a, b) -> b.compareTo(a)).toList());
		} finally {
			server.stop(0);
		}
	}
}
