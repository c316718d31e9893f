/*
 * Saves three songs through SongDbHelper and checks three things: one record reads back field by
 * field, query lists the last save first, and queryIsDown checks each downloaded song against its
 * local file. updateAllIsDown is checked last, and it clears the download flag of a song that
 * still has its file.
 */
package com.calsavex.mystyle.dbhelper;

import static org.junit.Assert.assertEquals;

import com.calsavex.mystyle.bean.SongsEntity;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local song-request list kept in table_song. */
@RunWith(RobolectricTestRunner.class)
public class SongDbHelperTest {

	@Test
	public void songsRoundTripNewestFirstAndOnlyDownloadedFilesCount() throws Exception {
		SongDbHelper db = new SongDbHelper();
		// Clearing the table first keeps rows from earlier runs out of the order and the counts.
		db.deleteAll();
		SongsEntity kept = song("r1", "1");
		SongsEntity lost = song("r2", "1");
		db.saveOrUpdateSong(song("r0", "0"), false);
		// The short sleeps spread the saves over time, so r2, saved last, must come first in
		// query.
		Thread.sleep(2);
		db.saveOrUpdateSong(kept, false);
		Thread.sleep(2);
		db.saveOrUpdateSong(lost, false);
		// Only r1 gets a file, at the path urlToFilename derives from its URL; r2 is marked
		// downloaded but has no file.
		File file = new File(FileUtil.urlToFilename(kept.getFilePath(), false));
		file.getParentFile().mkdirs();
		file.createNewFile();

		SongsEntity read = db.queryOne("r1");
		assertEquals("song r1", read.getSongName());
		assertEquals("bob", read.getNickName());
		assertEquals(42, read.popular);
		assertEquals(kept.getFilePath(), read.getFilePath());
		assertEquals("r2", db.query().get(0).getUid());

		// a song marked downloaded whose file is gone is marked not downloaded and left out
		List<SongsEntity> down = db.queryIsDown();
		assertEquals(1, down.size());
		assertEquals("r1", down.get(0).getUid());
		assertEquals("0", db.queryOne("r2").getIsDown());

		db.updateAllIsDown();
		assertEquals("0", db.queryOne("r1").getIsDown());
		db.close();
	}

	/**
	 * Builds a song whose uid also seeds its id, name and media URL. isDown carries the download
	 * flag as text, "1" or "0".
	 */
	private static SongsEntity song(String uid, String isDown) {
		SongsEntity song = new SongsEntity();
		song.uid = uid;
		song.songId = "s-" + uid;
		song.songName = "song " + uid;
		song.nickName = "bob";
		song.popular = 42;
		song.filePath = "http://127.0.0.1/media/" + uid + ".mp3";
		song.lyricPath = "";
		song.isDown = isDown;
		return song;
	}
}
