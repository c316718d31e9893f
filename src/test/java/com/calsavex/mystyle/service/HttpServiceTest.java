/*
 * Starts the HTTP service on a free port passed through the ktvbox.httpPort system property. It
 * checks that a file written into the recordings folder is served over HTTP, and that the port
 * stops answering once the service is destroyed. tearDown clears the property so later tests are
 * not pointed at this port.
 */
package com.calsavex.mystyle.service;

import static org.junit.Assert.assertEquals;

import com.calsavex.mystyle.controller.RecordController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

	@After
	public void tearDown() {
		System.clearProperty("ktvbox.httpPort");
	}

	/**
	 * Reads the whole response body as UTF-8 text. A refused connection or an error status
	 * surfaces as an IOException from getInputStream.
	 */
	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		in.close();
		return body.toString("UTF-8");
	}

	@Test
	public void servesTheRecordingsFolderOverHttpUntilDestroyed() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket closes at once so the
		// service can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("ktvbox.httpPort", String.valueOf(port));
		File records = RecordController.getRecordsDir();
		records.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(records, "song20240101-.mp4"));
		out.write("recorded".getBytes("UTF-8"));
		out.close();
		// startCommand passes no flags and start id 1.
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class).create().startCommand(0, 1);

		String base = "http://127.0.0.1:" + port + "/";
		String body = null;
		// The service begins listening some time after startCommand, so the request is retried up
		// to 100 times with 50 ms pauses, about five seconds in all. If it never answers, body
		// stays null and the assertEquals below fails.
		for (int i = 0; i < 100 && body == null; i++) {
			try {
				body = get(base + "song20240101-.mp4");
			} catch (IOException notYetListening) {
				Thread.sleep(50);
			}
		}

		assertEquals("recorded", body);
		service.destroy();
		// After destroy the request must fail with an IOException; reaching the AssertionError
		// means the server still answered.
		try {
			get(base);
			throw new AssertionError("still serving after onDestroy");
		} catch (IOException expected) {
		}
	}
}
