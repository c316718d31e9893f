/*
 * Exercises RecordController's static checks directly, on files and database rows the test makes
 * itself, against a backend started on the port taken from ktvbox.requestUrl. checkRecords is
 * called by hand, and the test then polls the record table, the backend's video list and the
 * files. The free-space test calls the private checkFreeSpace through reflection on a File whose
 * getFreeSpace is overridden. It uses sparse files of set sizes and modification times as the
 * takes.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.google.gson.JsonObject;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.backend.BackendServer;

/** The rules recording rests on: the 30 s floor, numbering of unnamed takes, the retry, the space rule. */
@RunWith(RobolectricTestRunner.class)
public class RecordControllerTest {
	/**
	 * 1048576 bytes. The product is computed in int, which it fits, and is then widened to long.
	 */
	private static final long MB = 1024 * 1024;
	/**
	 * URI.getPort returns -1 when the URL names no port. The default URL names 18000.
	 */
	private static final int PORT = URI.create(System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:18000")).getPort();

	private File dir;
	private String box;

	@Before
	public void setUp() throws Exception {
		// Fixes ANDROID_ID before the device id is read, so box is the id the backend files this
		// device's videos under.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "rec-box");
		box = MApplication.getDeviceId_2();
		// clearDir can remove the folder itself, which is why the folder is made first and again
		// after the wait.
		dir = RecordController.getRecordsDir();
		dir.mkdirs();
		RecordController.clearDir();
		// the records folder lies in the cache folder here (no SD card), which clearDir empties too
		waitFor(() -> !dir.exists());
		dir.mkdirs();
	}

	@Test
	public void takesUnder30sGoTheFirstLongOneIsNumberedAndAnnouncedThenTheNext() throws Exception {
		BackendServer.start(PORT).stop();
		// The backend that receives this test's announcements.
		BackendServer backend = BackendServer.start(PORT);
		// 29999 ms is one below the floor and is deleted. 30000 ms exactly is kept, so the floor
		// is inclusive.
		Record shortTake = take("录像20260101_100000-.mp4", null, 29999);
		Record unnamed = take("录像20260101_100100-.mp4", null, 30000);
		Record sung = take("晴天20260101_100200-.mp4", "小明", 45000);

		// The first pass deletes the short take, then renames the unnamed one with number 1 and
		// announces it. That leaves one row, the sung take's.
		RecordController.checkRecords();
		waitFor(() -> rows() == 1 && backend.device(box) != null && backend.device(box).videos.size() == 1);
		assertFalse(new File(shortTake.path).exists());
		JsonObject first = backend.device(box).videos.get(0);
		assertEquals("录像1" + "20260101_100100-.mp4", first.get("name").getAsString());
		assertEquals("/录像120260101_100100-.mp4", first.get("path").getAsString());
		// The duration is sent as the metadata value, 30000.
		assertEquals("30000", first.get("time").getAsString());
		assertTrue(new File(dir, "录像120260101_100100-.mp4").exists());
		assertFalse(new File(unnamed.path).exists());
		// The count behind the number given to unnamed takes; it is 1 after the first.
		assertEquals(1, PreferencesUtil.readInt("vodCount", 0));

		// one take per pass: the song's goes next, under its own name and singer
		RecordController.checkRecords();
		waitFor(() -> rows() == 0 && backend.device(box).videos.size() == 2);
		JsonObject second = backend.device(box).videos.get(1);
		// A take with a singer keeps its song name, its author and its original file.
		assertEquals("晴天", second.get("name").getAsString());
		assertEquals("小明", second.get("author").getAsString());
		assertEquals("/" + new File(sung.path).getName(), second.get("path").getAsString());
		assertTrue(new File(sung.path).exists());
	}

	@Test
	public void aTakeTheServerNeverGotIsSentAgainFromItsNewName() throws Exception {
		// Started and stopped at once, so the first pass finds no backend and every announcement
		// fails.
		BackendServer.start(PORT).stop();
		take("录像20260101_110000-.mp4", null, 31000);
		// what a media reader finds in the file under its new name
		ShadowMediaMetadataRetriever.addMetadata(new File(dir, "录像120260101_110000-.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "31000");

		RecordController.checkRecords();
		// three retries 3 s apart, then the failure
		for (int i = 0; i < 40 && !Boolean.FALSE.equals(first().isSending); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// After the failure, the row stays with isSending false and the numbered path, and the
		// file is kept.
		Record kept = first();
		assertEquals(Boolean.FALSE, kept.isSending);
		assertEquals(new File(dir, "录像120260101_110000-.mp4").getPath(), kept.path);
		assertTrue(new File(kept.path).exists());

		BackendServer backend = BackendServer.start(PORT);
		// With the backend up, this pass sends the kept row again from its renamed file.
		RecordController.checkRecords();
		waitFor(() -> rows() == 0 && backend.device(box) != null && !backend.device(box).videos.isEmpty());
		JsonObject video = backend.device(box).videos.get(0);
		assertTrue(new File(dir, video.get("path").getAsString()).exists());
		assertEquals(video.get("path").getAsString(), "/" + video.get("name").getAsString());
	}

	@Test
	public void belowFreeSpaceOf500MbTheOldestTakesGoUntilOver800MbAreFreed() throws Exception {
		// A folder of its own that stands for the records folder handed to checkFreeSpace.
		File records = new File(RuntimeEnvironment.getApplication().getFilesDir(), "space");
		records.mkdirs();
		File[] takes = new File[4];
		// 1000 MB in all.
		long[] sizes = {300, 400, 200, 100};
		for (int i = 0; i < takes.length; i++) {
			takes[i] = new File(records, "t" + i + ".mp4");
			try (RandomAccessFile f = new RandomAccessFile(takes[i], "rw")) {
				f.setLength(sizes[i] * MB); // sparse
			}
			// One minute apart, so t0 is the oldest and t3 the newest.
			takes[i].setLastModified(1_000_000_000_000L + i * 60_000L);
		}
		// An empty file in the cache folder, which the low-space check is expected to delete as
		// well.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.cache");
		cached.createNewFile();

		// 600 MB free is above the 500 MB threshold. The 200 ms sleep gives any deletion time to
		// happen before the files are checked.
		freeSpaceCheck(records, 600 * MB);
		Thread.sleep(200);
		for (File t : takes) {
			assertTrue(t.exists());
		}

		// 499 MB is below the threshold, so the oldest takes go first: t0 (300 MB) and t1 (400 MB)
		// free 700 MB, which is not over 800. Then t2 (200 MB) brings the total to 900 MB, so
		// deletion stops and t3 stays. The wait is on t2 because it goes last.
		freeSpaceCheck(records, 499 * MB);
		waitFor(() -> !takes[2].exists());
		assertFalse(takes[0].exists());
		assertFalse(takes[1].exists());
		assertTrue("freed 900 MB, more than 800", takes[3].exists());
		assertFalse(cached.exists());
	}

	/** RecordController's check before each take, on a folder that reports the given free space. */
	private static void freeSpaceCheck(File records, long free) throws Exception {
		// checkFreeSpace is private and static, hence setAccessible and invoke with a null target.
		Method m = RecordController.class.getDeclaredMethod("checkFreeSpace", File.class);
		m.setAccessible(true);
		// The subclass has the folder's own path, so only getFreeSpace reports the made-up value.
		m.invoke(null, new File(records.getPath()) {
			@Override
			public long getFreeSpace() {
				return free;
			}
		});
	}

	/** A finished take in the records folder, of the given duration, with its row as startSaveToFile writes it. */
	private Record take(String fileName, String author, long ms) throws Exception {
		File file = new File(dir, fileName);
		// The file is empty. Its duration comes only from the metadata registered for its path.
		file.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		Record r = new Record();
		r.author = author == null ? "" : author;
		// An unnamed take's name is the whole file name. A sung take's name is the text before the
		// first '2', which in the names used here is where the stamp begins.
		r.name = author == null ? fileName : fileName.substring(0, fileName.indexOf('2'));
		r.path = file.getPath();
		// The id that saveDBModel returns becomes the row's uid.
		r.uid = String.valueOf(AbsDbHelper.saveDBModel(r, true));
		return r;
	}

	private static Record first() {
		RecordDbHelper db = new RecordDbHelper();
		// Throws IndexOutOfBoundsException when the table is empty. The helper is closed after the
		// read.
		Record r = db.query().get(0);
		db.close();
		return r;
	}

	private static int rows() {
		RecordDbHelper db = new RecordDbHelper();
		int n = db.query().size();
		db.close();
		return n;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms, each idling the main looper, which is about 10 s. The
		// assertion after the loop fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
