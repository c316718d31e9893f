/*
 * Runs AbsTask subclasses against a local HttpServer on a free port. Its /room handler records the
 * raw query and the URL-decoded body, sleeps for the current delay, and answers with the current
 * status and reply. RoomTask follows the app's task shape: it sends the request through HttpManger
 * and turns the reply's result envelope into a Room or a failed call. Result records which
 * listener method fired, with its values and thread, and releases a latch. run starts a task and
 * alternately sleeps and drains the main looper, so callbacks posted to the main thread are
 * delivered.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obtazo.library.TestApp;
import com.obtazo.library.entity.CustomMultipartEntity;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileUploadManager;
import com.obtazo.library.manager.HttpManger;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AbsTaskTest {

	/**
	 * The default reply sends size as the string "12" and open as 1, and the tests expect them to
	 * arrive as 12 and true.
	 */
	public static final class Room extends AbsModel {
		public String name;
		public int size;
		public boolean open;

		public Room(JSONObject json) {
			super(json);
		}
	}

	public static class RoomRequest extends AbsRequest {
		public String name = "大 房";
		public int size = 8;
		public Boolean open = true;
		public String nothing;
		@NotRequestValue
		public String secret = "x";
		@NotRequestValue
		public static final int CONSTANT = 1;
	}

	/** The shape of the app's tasks: send the request, read the envelope, fill the model. */
	static class RoomTask extends AbsTask<Room> {
		final String url;

		RoomTask(Context context, String url, AbsRequest request, OnTaskCompleteListener<Room> l) {
			super(context, request, l);
			this.url = url;
		}

		@Override
		protected String getApiMethodName() {
			return url;
		}

		@Override
		protected Room doInBackground(MyThread<Room> t) throws Throwable {
			// The request's public fields go into the body; the GET test switches method_type to
			// send them in the query instead.
			HttpResponse r = HttpManger.getResponse(hashCode(), url, headers, request.getBody(getContext()), method_type);
			String body = EntityUtils.toString(r.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(body);
			// Any result other than "success" is reported through failed with errMsg and
			// errorCode, and no model is returned.
			if (!"success".equals(json.optString("result"))) {
				failed(json.optString("errMsg"), json.optInt("errorCode"));
				return null;
			}
			// The raw body is kept only after a successful reply, so a later failure can be
			// answered from it.
			if (needLast) {
				saveLast(body);
			}
			return praseJson(json);
		}

		@Override
		protected Room praseJson(JSONObject json) throws Throwable {
			return new Room(json.getJSONObject("items"));
		}
	}

	/** Records how and on which thread a run ended. */
	static class Result implements OnTaskCompleteListener<Room> {
		/**
		 * Whichever callback fires first releases the latch.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		Room room;
		String error;
		int code;
		boolean cancelled;
		Thread thread;

		public void onTaskComplete(Room r) {
			room = r;
			end();
		}

		public void onTaskLoadMoreComplete(Room r) {
			end();
		}

		public void onTaskFailed(String e, int c) {
			error = e;
			code = c;
			end();
		}

		public void onTaskCancel() {
			cancelled = true;
			end();
		}

		private void end() {
			thread = Thread.currentThread();
			done.countDown();
		}
	}

	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them
	 * between runs.
	 */
	private volatile String lastQuery, lastBody, reply;
	private volatile int status = 200;
	private volatile long delay;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/room", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			// Decoding the body lets assertions compare readable text, including the multipart
			// body.
			lastBody = URLDecoder.decode(bytes.toString("UTF-8"), "UTF-8");
			try {
				// The delay keeps a request open so the cancel test can cancel it in mid-flight.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			byte[] out = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/room";
		reply = "{\"result\":\"success\",\"items\":{\"name\":\"A1\",\"size\":\"12\",\"open\":1}}";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Result run(RoomTask task, Result r) throws Exception {
		task.start();
		// Polls up to 200 * 25 ms = 5 s. Each pass idles the main looper, because callbacks posted
		// to the main thread run only when it is idled.
		for (int i = 0; i < 200 && r.done.getCount() > 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("task ended", r.done.await(1, TimeUnit.SECONDS));
		return r;
	}

	@Test
	public void postSendsPublicFieldsAndFillsTheModelOnTheMainThread() throws Exception {
		Result main = new Result();
		Result worker = new Result();
		RoomTask task = new RoomTask(RuntimeEnvironment.getApplication(), base, new RoomRequest(), main);
		// A listener added without posting is called on the worker thread, while the one given to
		// the constructor is posted to the main thread.
		task.addListenerWithOutPost(worker);
		run(task, main);

		// nothing (null), secret and CONSTANT are absent, and the Boolean true is sent as 1.
		assertEquals("name=大 房&size=8&open=1", lastBody); // null and @NotRequestValue fields left out
		assertSame(Looper.getMainLooper().getThread(), main.thread);
		assertFalse(Looper.getMainLooper().getThread() == worker.thread);
		assertEquals("A1", main.room.name);
		assertEquals(12, main.room.size);
		assertTrue(main.room.open);
		// Both listeners receive the same Room instance.
		assertSame(main.room, worker.room);
	}

	@Test
	public void getEncodesTheQueryAndServerErrorsReachOnTaskFailed() throws Exception {
		RoomTask task = new RoomTask(RuntimeEnvironment.getApplication(), base, new RoomRequest(), null);
		task.method_type = HttpManger.MethodType.get;
		reply = "{\"result\":\"fail\",\"errorCode\":12,\"errMsg\":\"unbound\"}";
		Result r = new Result();
		task.addListener(r);
		run(task, r);
		// The query is UTF-8 percent-encoded, with + for the space, and ends with a trailing &.
		assertEquals("name=%E5%A4%A7+%E6%88%BF&size=8&open=1&", lastQuery);
		assertEquals("unbound", r.error);
		assertEquals(12, r.code);

		status = 500;
		Result r2 = new Result();
		task.addListener(r2);
		run(task, r2);
		assertEquals("网络异常", r2.error); // any status but 200 is a network failure
		assertEquals(0, r2.code);
		assertNull(r2.room);
	}

	@Test
	public void needLastAnswersFromTheKeptReplyWhenTheServerFails() throws Exception {
		RoomTask task = new RoomTask(RuntimeEnvironment.getApplication(), base, new RoomRequest(), null);
		task.needLast = true;
		Result r = new Result();
		task.addListener(r);
		run(task, r);
		assertEquals("A1", r.room.name);

		// With needLast, the 500 reply is answered from the kept A1 reply and no error is
		// reported.
		status = 500;
		Result r2 = new Result();
		task.addListener(r2);
		run(task, r2);
		assertNull(r2.error);
		assertEquals("A1", r2.room.name);

		status = 200;
		reply = "{\"result\":\"success\",\"items\":{\"name\":\"B2\"}}";
		// The server would answer B2, but the kept A1 reply is returned.
		task.needOnlyLast = true; // the kept reply, without asking the server
		Result r3 = new Result();
		task.addListener(r3);
		run(task, r3);
		assertEquals("A1", r3.room.name);
	}

	@Test
	public void cancelReportsOnTaskCancelAndDropsTheReply() throws Exception {
		// The server holds the reply for 500 ms, so the cancel at 100 ms lands while the request
		// is still open. The 700 ms wait then outlasts the reply.
		delay = 500;
		Result r = new Result();
		RoomTask task = new RoomTask(RuntimeEnvironment.getApplication(), base, new RoomRequest(), r);
		task.start();
		Thread.sleep(100);
		task.cancel();
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(r.cancelled);
		assertNull(r.room);
		// thread is set only by a callback, so this shows onTaskCancel was actually delivered.
		assertNotNull(r.thread);
	}

	public static class UploadRequest extends AbsRequest {
		public String boxId = "box1";
		/**
		 * A File field makes the request build a multipart entity.
		 */
		public File file;
	}

	@Test
	public void multipartUploadSendsFileAndFieldsWithProgress() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 'x');
		Files.write(file.toPath(), data);
		UploadRequest request = new UploadRequest();
		request.file = file;
		final List<Integer> percents = new ArrayList<Integer>();
		request.listener = new CustomMultipartEntity.OnFileUploadProgressListener() {
			public void transferred(long total, long transferred, int percent) {
				percents.add(percent);
			}
		};
		reply = "{\"result\":\"success\"}";
		// Building the entity registers it with FileUploadManager under the file's path until
		// finish() removes it.
		HttpEntity entity = request.getMultipartEntity(null);
		assertSame(entity, FileUploadManager.getEntity(file.getPath()));
		HttpManger.getResponse(1, base, null, entity);
		request.finish();

		// Each form field is a part whose name header is followed by a blank line and then the
		// value.
		assertTrue(lastBody.contains("name=\"boxId\"\r\n\r\nbox1"));
		assertTrue(lastBody.contains("filename=\"song.mp3\"") && lastBody.contains(new String(data, "UTF-8")));
		// The last progress report is 100 percent once the whole entity has been written.
		assertEquals(100, (int) percents.get(percents.size() - 1));
		assertNull(FileUploadManager.getEntity(file.getPath()));
	}
}
