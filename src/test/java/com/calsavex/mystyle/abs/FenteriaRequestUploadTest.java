/*
 * Checks that an upload-carrying request posts each file-map entry as multipart form data with its
 * token to a local server. It also checks that the request keeps the reply's status and leaves the
 * file map out of the name-value pairs it returns. The body is built on a worker thread while the
 * test idles the main looper, because the upload runs there.
 */
package com.calsavex.mystyle.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calsavex.mystyle.ktvbox.task.UpdateGroupLiveFrontCoverTask.UpdateGroupLiveFrontCoverRequest;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FenteriaRequestUploadTest {

	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared after each test so an upload URL pointing at this stopped server does not leak
		// into other tests in the same JVM.
		System.clearProperty("ktvbox.uploadUrl");
	}

	@Test
	public void fileMapEntriesAreUploadedWithTheirTokenAndStatusesKept() throws Exception {
		final AtomicReference<String> posted = new AtomicReference<String>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			posted.set(body.toString("UTF-8"));
			byte[] reply = "{\"key\":\"cover.jpg\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.setProperty("ktvbox.uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File cover = new File(activity.getCacheDir(), "cover.jpg");
		FileOutputStream out = new FileOutputStream(cover);
		out.write("jpeg-bytes".getBytes("UTF-8"));
		out.close();
		// The single map entry pairs the token tok-123 with the cached file, which the server
		// should receive as a form field plus the file's bytes.
		final UpdateGroupLiveFrontCoverRequest request = new UpdateGroupLiveFrontCoverRequest("r1", "cover.jpg",
				"live1", "uid1", Collections.singletonMap("tok-123", cover));
		final AtomicReference<List<NameValuePair>> pairs = new AtomicReference<List<NameValuePair>>();

		// getBody blocks its thread until the upload, started on the main thread, reports back.
		Thread worker = new Thread(() -> pairs.set(request.getBody(activity)));
		worker.start();
		// Up to 500 rounds of an idle and a 10 ms join, about five seconds, before the worker is
		// asserted finished.
		for (int i = 0; i < 500 && worker.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			worker.join(10);
		}

		assertFalse(worker.isAlive());
		// Matches the multipart layout of a part: the field name, a blank line, then the value,
		// each line ending in CRLF.
		assertTrue(posted.get().contains("name=\"token\"\r\n\r\ntok-123\r\n"));
		assertTrue(posted.get().contains("jpeg-bytes"));
		assertEquals("200", request.status);
		assertTrue(pairs.get().toString().contains("liveId=live1"));
		assertFalse(pairs.get().toString().contains("fileMap"));
	}
}
