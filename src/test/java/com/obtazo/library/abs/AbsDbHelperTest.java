/*
 * Tests AbsDbHelper's storage under Robolectric, with TestApp booted as the application. One test
 * saves a DownloadInfo twice through its own helper, then closes that helper and reads the entry
 * back through a new one. The other registers the local Note model with NoteDbHelper and goes
 * through the static save, update and delete calls. It then checks ordering, filtering and column
 * updates through a helper instance.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.library.TestApp;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AbsDbHelperTest {

	/** A model of its own, stored with an autoincremented uid. */
	public static final class Note extends AbsDBModel {
		/**
		 * sent is a boxed Boolean, so it can hold true, false or null, and the test checks all
		 * three.
		 */
		public String text;
		public Boolean sent;
		public int count;

		public Note() {
		}

		/**
		 * Fields missing from the JSON keep their defaults: for b, sent stays null until it is set
		 * to false.
		 */
		public Note(JSONObject json) {
			super(json);
		}
	}

	/**
	 * query() without an explicit order uses count desc, so b (count 2) comes before a (count 1).
	 */
	public static final class NoteDbHelper extends AbsDbHelper<Note> {
		@Override
		protected String getTabName() {
			return "table_note";
		}

		@Override
		protected boolean needAutoincrement() {
			return true;
		}

		@Override
		protected String getDefaultOrderBy() {
			return "count desc";
		}
	}

	@Test
	public void downloadProgressSurvivesInTheStoreTheApplicationOpened() {
		// AbsApplication.onCreate registered DownloadInfo and created its table.
		DownloadInfo info = new DownloadInfo("http://127.0.0.1/a.mp3");
		info.read = 4096;
		info.end = 524288;
		info.percent = 7;
		DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
		assertTrue(helper.saveOrUpdate(info, false));
		info.read = 8192;
		// The second save with the same URL updates the row instead of adding one, which the
		// single result below confirms.
		assertTrue(helper.saveOrUpdate(info, false));
		helper.close();

		// A new helper instance shows the data outlived the closed one.
		helper = new DownloadInfoDbHelper();
		DownloadInfo back = helper.queryOne("http://127.0.0.1/a.mp3");
		assertEquals(8192, back.read);
		assertEquals(524288, back.end);
		assertEquals(7, back.percent);
		assertEquals(1, helper.query().size());
		assertTrue(helper.delete(back));
		assertNull(helper.queryOne("http://127.0.0.1/a.mp3"));
		helper.close();
	}

	@Test
	public void staticCallsFindTheRegisteredHelperAndAutoincrementGivesTheUid() throws Exception {
		// Static calls like saveDBModel find the helper through this registration, so it has to
		// come first.
		AbsDbHelper.registerDB(Note.class, NoteDbHelper.class);
		Note a = new Note(new JSONObject("{\"text\":\"a\",\"sent\":true,\"count\":1}"));
		Note b = new Note(new JSONObject("{\"text\":\"b\",\"count\":2}"));
		// The returned autoincrement id is also written into a.uid as a string.
		long id = AbsDbHelper.saveDBModel(a, true);
		assertEquals(String.valueOf(id), a.uid);
		AbsDbHelper.saveOrUpdateDBModel(b, true);
		b.sent = false;
		AbsDbHelper.updateDBModel(b, true);

		NoteDbHelper helper = new NoteDbHelper();
		List<Note> all = helper.query();
		assertEquals("b", all.get(0).text); // default order: count desc
		assertEquals(Boolean.FALSE, all.get(0).sent);
		assertEquals(Boolean.TRUE, all.get(1).sent);
		assertEquals("a", helper.search(Collections.<String, Object>singletonMap("sent", true), null, null).get(0).text);

		// Called without match values, this sets sent to null, and a then reads back null.
		assertTrue(helper.update("sent", null));
		assertNull(helper.queryOne(a.uid).sent); // Boolean keeps its third state
		// Only rows whose text is "a" change, so b keeps "b".
		assertTrue(helper.update("text", "a", "c"));
		assertEquals("c", helper.queryOne(a.uid).text);
		assertEquals("b", helper.queryOne(b.uid).text);

		AbsDbHelper.deleteDBModel(a);
		assertEquals(1, helper.query().size());
		helper.deleteAll();
		assertTrue(helper.query().isEmpty());
		helper.close();
	}
}
