/*
 * Runs SearchKtvListActivity against a local HttpServer on a free port, pointing
 * Constants.REQUEST_URL at it for the test and restoring it afterwards. Every path gets a
 * three-store list, except paths ending in /box/getStoresListByPinyin, which get only store s2 and
 * have their query recorded. The test waits for the full list, types "b", waits for one row, then
 * clicks it and checks the result handed back.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The KTV store search BindActivity opens: whole list, pinyin search, the pick handed back. */
@RunWith(RobolectricTestRunner.class)
public class SearchKtvListActivityTest {
	/**
	 * The URL is saved when the test instance is created so that tearDown can restore it;
	 * REQUEST_URL is static and shared with other tests.
	 */
	private final String requestUrl = Constants.REQUEST_URL;
	private HttpServer server;
	/**
	 * The field is volatile because the server's handler thread writes it and the test thread
	 * reads it.
	 */
	private volatile String pinyinQuery;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress() below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String stores = "{\"uid\":\"s1\",\"name\":\"A KTV\"},{\"uid\":\"s2\",\"name\":\"B KTV\"},{\"uid\":\"s3\",\"name\":\"C KTV\"}";
			if (exchange.getRequestURI().getPath().endsWith("/box/getStoresListByPinyin")) {
				pinyinQuery = exchange.getRequestURI().getQuery();
				stores = "{\"uid\":\"s2\",\"name\":\"B KTV\"}";
			}
			byte[] body = ("{\"result\":\"success\",\"items\":{\"storesList\":[" + stores + "]}}").getBytes(StandardCharsets.UTF_8);
			// The declared length must equal the byte count of the UTF-8 body, not the character
			// count.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Constants.REQUEST_URL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		Constants.REQUEST_URL = requestUrl;
	}

	@Test
	public void searchesByPinyinAndReturnsThePickedStore() throws Exception {
		SearchKtvListActivity activity = Robolectric.buildActivity(SearchKtvListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_ktvNameList);
		// Header views are subtracted, so the count compares data rows only.
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 3);

		((EditText) activity.findViewById(R.id.et_ktvId)).setText("b");
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 1);
		assertTrue(pinyinQuery, pinyinQuery.contains("pinyin=b"));

		// Item positions include the headers, so getHeaderViewsCount() is the index of the first
		// store row, here s2.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("s2", ((KtvInfo) shadow.getResultIntent().getSerializableExtra("ktvInfo")).getUid());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Polls up to 1000 times with a 10 ms sleep, idling the main looper each time so that
	 * callbacks posted from the network work can run. The final assert fails if the condition
	 * still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
