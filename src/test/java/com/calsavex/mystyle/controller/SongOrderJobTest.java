/*
 * Orders two songs from the phone in VIDEO_AND_VOD mode and follows the second through the box.
 * The backend must learn both are downloaded, and the song table must hold the second with its
 * audio and lyric files at the paths FileUtil maps their URLs to. The list header must show it
 * with the download-finished icon, its name and the orderer's nickname.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SongOrderJobTest {

	@Test
	public void orderedSongsAreStoredDownloadedReportedAndListed() throws Exception {
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.VIDEO_AND_VOD);
			BackendServer.Entry first = VodRoom.put(app, "first", 30, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, first);
			BackendServer.Entry second = VodRoom.put(app, "second", 30, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, second);
			// isDown reads "1" only after the box reports the download finished.
			assertTrue("server told DOWNLOAD_COMPLETE", app.host.runUntil(() -> "1".equals(first.isDown) && "1".equals(second.isDown), 30000));
			SongDbHelper db = new SongDbHelper();
			assertNotNull("in the song DB", db.queryOne(second.uid));
			db.close();
			assertTrue(new File(FileUtil.urlToFilename(second.lyricPath)).isFile());
			assertTrue(new File(FileUtil.urlToFilename(second.filePath)).isFile());

			ListView list = (ListView) app.main.findViewById(R.id.song_listView);
			// Adapter position 0 is the header view; its rl2 row is expected to hold the second
			// song.
			View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
			View row = header.findViewById(R.id.rl2);
			ImageView status = (ImageView) row.findViewById(R.id.iv_song_status);
			assertTrue("second row shown", app.host.runUntil(() -> row.getVisibility() == View.VISIBLE && status.getDrawable() != null
					&& R.drawable.ic_song_download_finished == shadowOf(status.getDrawable()).getCreatedFromResId(), 20000));
			assertEquals("second", ((TextView) row.findViewById(R.id.tv_song_name)).getText().toString());
			// VodRoom.put orders every song under this nickname.
			assertEquals("小明", ((TextView) row.findViewById(R.id.tv_player_name)).getText().toString());
		} finally {
			app.close();
		}
	}
}
