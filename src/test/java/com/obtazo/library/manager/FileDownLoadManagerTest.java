/*
 * Exercises FileDownLoadManager against a loopback HttpServer that serves a fixed 3000-byte
 * pattern. When the client sends a Range header of the form "bytes=N-", the server answers with
 * the tail from N and status 206. It records each request's Range value, or "null" when there is
 * none, so tests can count fetches and see where a resumed download started. The await helper
 * starts a download and polls until the observer holds a file, draining the main looper so
 * callbacks posted there run.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.library.TestApp;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FileDownLoadManagerTest {
	private HttpServer server;
	private String base;
	/**
	 * Each byte i holds i*7 truncated to a byte, so a chunk written at the wrong offset shows up
	 * as a mismatch in assertArrayEquals.
	 */
	private final byte[] data = new byte[3000];
	/**
	 * String.valueOf stores the text "null" for a request with no Range header, so every request
	 * adds one entry.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("RANGE");
			ranges.add(String.valueOf(range));
			// The regex captures the start offset and ignores any end: "bytes=1000-" gives from =
			// 1000, and the reply is the remaining 2000 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			OutputStream os = exchange.getResponseBody();
			os.write(data, from, data.length - from);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static class Observer extends FileDownLoadManager.DownloadObserver {
		final List<String> events = new CopyOnWriteArrayList<String>();
		/**
		 * Whichever callback fires sets this volatile field, and await uses it as the signal that
		 * the download has finished.
		 */
		volatile File file;

		@Override
		public void onFileExists(String url, File file) {
			events.add("exists");
			this.file = file;
		}

		@Override
		public void onDownloadFinish(String url, File file) {
			events.add("finish");
			this.file = file;
		}
	}

	private Observer await(String url) throws Exception {
		Observer o = new Observer();
		FileDownLoadManager.download(url, o); // from the main thread: runs on the download pool
		// Polls up to 200 times at 25 ms, about five seconds, and returns the observer even if
		// nothing arrived, so the caller's assertions report the failure.
		for (int i = 0; i < 200 && o.file == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return o;
	}

	@Test
	public void aUrlIsFetchedOnceIntoItsCacheFile() throws Exception {
		String url = base + "/lyric/a.lrc";
		Observer first = await(url);
		assertEquals(Collections.singletonList("finish"), first.events);
		// The finished file sits exactly at the path urlToFilename gives and keeps the URL's .lrc
		// extension.
		assertEquals(FileUtil.urlToFilename(url), first.file.getPath());
		assertTrue(first.file.getName().endsWith(".lrc"));
		assertArrayEquals(data, Files.readAllBytes(first.file.toPath()));

		Observer second = await(url);
		assertEquals(Collections.singletonList("exists"), second.events);
		// A single recorded request shows the second call was answered from the existing file
		// without going to the network.
		assertEquals(1, ranges.size());
	}

	@Test
	public void anInterruptedDownloadResumesFromItsKeptProgress() throws Exception {
		String url = base + "/lyric/b.lrc";
		String path = FileUtil.urlToFilename(url);
		// Seeds a half-done download: the first 1000 bytes go to the temp path, and a DownloadInfo
		// row records read = 1000.
		File temp = new File(FileUtil.getTempUrl(path));
		temp.getParentFile().mkdirs();
		Files.write(temp.toPath(), Arrays.copyOf(data, 1000));
		DownloadInfo info = new DownloadInfo(url);
		info.read = 1000;
		DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
		helper.saveOrUpdate(info, false);
		helper.close();

		Observer o = await(url);
		// The resumed fetch is the second request the server sees, and it asks for everything from
		// byte 1000 on.
		assertEquals("bytes=1000-", ranges.get(1));
		// The final file equals all 3000 bytes: the kept 1000-byte prefix followed by the
		// 2000-byte tail.
		assertArrayEquals(data, Files.readAllBytes(o.file.toPath()));
		helper = new DownloadInfoDbHelper();
		assertEquals(null, helper.queryOne(url)); // progress row dropped once complete
		helper.close();
	}
}
