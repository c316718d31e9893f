/*
 * Persists SongsEntity rows in table_song, sorted newest first by currentTime. saveOrUpdateSong
 * stamps the current time before saving, which drives that order. queryIsDown returns songs
 * flagged as downloaded whose audio file exists. Along the way it renames files from the older
 * naming, clears the flag for songs whose file is gone, and starts lyric downloads for missing
 * lyric files.
 */
package com.calsavex.mystyle.dbhelper;

import com.calsavex.mystyle.abs.FenteriaDbHelper;
import com.calsavex.mystyle.bean.SongsEntity;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SongDbHelper extends FenteriaDbHelper<SongsEntity> {

	public SongDbHelper() {

	}

	public SongDbHelper(String byUser) {
		super(byUser);
	}

	@Override
	protected String getTabName() {
		return "table_song";
	}

	@Override
	protected String getDefaultOrderBy() {
		return "currentTime desc";
	}

	public boolean saveOrUpdateSong(SongsEntity t, boolean saveChildren) {
		// The fresh timestamp puts this song first under the default order "currentTime desc".
		t.currentTime = System.currentTimeMillis();
		return super.saveOrUpdate(t, saveChildren);
	}

	/**
	 * 返回已经下载的歌曲信息
	 */
	public ArrayList<SongsEntity> queryIsDown() {
		Map<String, Object> equal = new HashMap<String, Object>();
		// The downloaded flag is stored as the string "1", not a number.
		equal.put("isDown", "1");
		List<SongsEntity> list_song = search(equal, null, null);

		ArrayList<SongsEntity> list = new ArrayList<SongsEntity>();

		if ((list_song != null) && (list_song.isEmpty() == false)) {

			for (SongsEntity song : list_song) {
				String mp3File = FileUtil.urlToFilename(song.getFilePath(), false);

				File file = new File(mp3File);

				// The file is first looked up by urlToFilename(path, false). If it is absent, the
				// one-argument name is tried and renamed to the new name.
				if (!file.exists()) { // 老的修改到新规则
					File file_old = new File(FileUtil.urlToFilename(song.getFilePath()));

					if (file_old.exists()) {
						FileUtil.renameTo(file_old, file);
						list.add(song);
					} else {
						// The song is left out of the result, and its flag is saved as "0" so
						// later queries skip it.
						song.isDown = "0";
						super.saveOrUpdate(song, false);
					}

				} else {
					list.add(song);
				}

				// Only lyric paths longer than 10 characters are checked. The download starts even
				// when the song's audio file was missing.
				if (song.getLyricPath().length() > 10) {
					File filelrc = new File(FileUtil.urlToFilename(song.getLyricPath(), false));
					if (!filelrc.exists()) {
						FileDownLoadManager.download(song.getLyricPath(), false);
					}
				}

			}
		}

		return list;
	}

	public boolean updateAllIsDown() {
		return update("isDown", "1", "0");
	}
}
