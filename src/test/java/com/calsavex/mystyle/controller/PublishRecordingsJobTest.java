package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finished takes of 30 s or more are announced to the server and served to the phones; shorter ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class PublishRecordingsJobTest {

	@Test
	public void aLongTakeIsNamedAnnouncedAndServedAShortOneDroppedAndTheBoxBeacons() throws Exception {
		StartedApp app = new StartedApp();
		// The socket is bound before the group is bound, so beacons sent right after binding have
		// a listener. try-with-resources closes it even when an assertion fails.
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 10000))) {
			Recordings.settle(app);
			LiveJobs.bind(app, "rec-g19", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());

			// the beacon names this box's address, web server port and group
			udp.setSoTimeout(100);
			String beacon = null;
			byte[] buf = new byte[256];
			// Reads until the expected beacon arrives or 30 s pass; any other text is overwritten
			// by the next packet. The 100 ms receive timeout keeps each read short, and runFor(20)
			// lets the app advance between reads.
			for (long end = System.currentTimeMillis() + 30000; !"127.0.0.1:8080@rec-g19".equals(beacon) && System.currentTimeMillis() < end;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(p);
					beacon = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				} catch (SocketTimeoutException e) {
					// none yet
				}
				app.host.runFor(20);
			}
			assertEquals("127.0.0.1:8080@rec-g19", beacon);

			// a take of over 30 s, then one of about 1 s
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && Recordings.latest() != null, 20000));
			Record take = Recordings.latest();
			// 34 s of running puts the first take over the 30 s floor before the switch stops it.
			app.host.runFor(34000);
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");
			assertTrue(app.host.runUntil(() -> !RecordController.isSavingToFile(), 10000));
			app.host.runFor(1100);
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");
			// The new take is recognised by a latest uid that differs from the first take's.
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && !take.uid.equals(Recordings.latestUid()), 10000));
			Record shortTake = Recordings.latest();
			// About 1 s, so this take falls under the floor and is dropped with its file.
			app.host.runFor(1000);
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");

			// the long take is numbered and announced, its row then goes; the short one goes with its file
			assertTrue(app.host.runUntil(() -> Recordings.rows().isEmpty() && !app.backend.device(app.deviceId()).videos.isEmpty(), 30000));
			assertFalse(new File(shortTake.path).exists());
			assertEquals(1, app.backend.device(app.deviceId()).videos.size());
			JsonObject video = app.backend.device(app.deviceId()).videos.get(0);
			// The long take is the first unnamed take to be numbered, so its announced name
			// inserts a 1 after the prefix: "录像<stamp>-.mp4" becomes "录像1<stamp>-.mp4".
			String name = take.name.replace("录像", "录像1");
			assertEquals(name, video.get("name").getAsString());
			// The path is the name with a leading '/', relative to the box's web server root.
			assertEquals("/" + name, video.get("path").getAsString());
			assertEquals("", video.get("author").getAsString());
			// The renamed file in the records folder; the announced size must match its length.
			File file = new File(RecordController.getRecordsDir(), name);
			assertEquals(file.length(), video.get("size").getAsLong());
			long ms = video.get("time").getAsLong();
			// The announced time is in milliseconds, so a take of more than 30 s gives a value of
			// 30000 or more.
			assertTrue("duration " + ms, ms >= 30000);

			// and a phone fetches it from the box's web server
			URL url = new URL("http://127.0.0.1:" + System.getProperty("ktvbox.httpPort", "8080") + "/" + URLEncoder.encode(name, "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				// InputStream.readAllBytes needs Java 9 or later.
				assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
			}
		} finally {
			app.close();
		}
	}
}
