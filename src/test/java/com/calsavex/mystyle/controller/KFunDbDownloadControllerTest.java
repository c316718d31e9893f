/*
 * Checks KFunDbDownloadController's age rule for the cached shinektv.db. A file just written is
 * left as it is, and one aged past TWENTY_FOUR_HOURS is replaced by the console's DB. download
 * starts the controller and then sleeps and drains the main looper 40 times, about 2 s, so work
 * posted back to the main thread finishes.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsavex.mystyle.dbhelper.KfunDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.kfun.KFunConsoleStandIn;

/** The song DB is fetched from the console only when the copy held is missing or a day old. */
@RunWith(RobolectricTestRunner.class)
public class KFunDbDownloadControllerTest {
	private KFunConsoleStandIn console;
	private File db;

	@Before
	public void setUp() throws Exception {
		console = new KFunConsoleStandIn(new File("src/test/resources/kfun-songs.tsv"));
		console.start();
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.kfun), "127.0.0.1");
		db = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shinektv.db");
	}

	@After
	public void tearDown() {
		console.stop();
	}

	private void download() throws InterruptedException {
		new KFunDbDownloadController(RuntimeEnvironment.getApplication()).download();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aCopyUnderADayOldIsKeptAnOlderOneReplaced() throws Exception {
		byte[] old = "old".getBytes();
		// The bytes are not a database, and only the file's age decides, so the first download
		// must leave them unchanged.
		Files.write(db.toPath(), old);
		download();
		assertArrayEquals(old, Files.readAllBytes(db.toPath()));
		// Backdated one minute past the limit so the age is clearly over a day and not on the
		// boundary.
		db.setLastModified(System.currentTimeMillis() - KFunDbDownloadController.TWENTY_FOUR_HOURS - 60000);
		download();
		// The replacement is read through KfunDbHelper and must carry the console's DB_VERSION.
		assertEquals(KFunConsoleStandIn.DB_VERSION, new KfunDbHelper().getVersion());
	}
}
