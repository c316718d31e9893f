/*
 * Binds a started app to group g1 and then to group g2, both in VIDEO_AND_VOD mode, and checks
 * that the rebind wipes the recordings. Between the two bindings the test adds a second file to
 * the records directory and sets vodCount to 1. The rebind must then empty Recordings.rows(),
 * delete both that file and the take in progress, and reset vodCount to 0.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Binding the box to another group wipes its recordings. */
@RunWith(RobolectricTestRunner.class)
public class ClearRecordingsJobTest {

	@Test
	public void bindingToAnotherGroupDeletesTakesRowsAndTheNumbering() throws Exception {
		StartedApp app = new StartedApp();
		try {
			Recordings.settle(app);
			LiveJobs.bind(app, "g1", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			// Polls for up to 20 s until RecordController is saving to a file and a latest record
			// exists, so running.path below names a real take.
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && Recordings.latest() != null, 20000));
			Record running = Recordings.latest();
			// a take announced earlier stays on the box for the phones
			File earlier = new File(RecordController.getRecordsDir(), "录像120260101_100000-.mp4");
			assertTrue(earlier.createNewFile());
			// Set to 1 so that reading 0 after the rebind shows a reset rather than an untouched
			// default (the read's fallback is -1).
			PreferencesUtil.writeInt("vodCount", 1);

			LiveJobs.bind(app, "g2", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			assertTrue(app.host.runUntil(() -> Recordings.rows().isEmpty() && !earlier.exists(), 15000));
			assertFalse(new File(running.path).exists());
			assertEquals(0, PreferencesUtil.readInt("vodCount", -1));
		} finally {
			app.close();
		}
	}
}
