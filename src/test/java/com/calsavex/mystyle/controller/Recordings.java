package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;

import java.util.List;


/** What the recording job tests share: the record table's rows. */
final class Recordings {

	private Recordings() {
	}

	/** Runs the started app until its main screen has set itself up (its QR code made). */
	static void settle(StartedApp app) throws Exception {
		assertTrue("main screen set up", app.host.runUntil(() -> {
			try {
				return LiveJobs.field(app.main, "initQRCode") != null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
	}

	static List<Record> rows() {
		RecordDbHelper db = new RecordDbHelper();
		List<Record> rows = db.query();
		db.close();
		return rows;
	}

	/** The newest row, null when there is none. */
	static Record latest() {
		Record latest = null;
		for (Record r : rows()) {
			if (latest == null || Long.parseLong(r.uid) > Long.parseLong(latest.uid)) {
				latest = r;
			}
		}
		return latest;
	}

	static String latestUid() {
		Record latest = latest();
		return latest == null ? "" : latest.uid;
	}
}
