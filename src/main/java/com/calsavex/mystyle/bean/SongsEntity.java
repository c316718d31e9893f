package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.abs.FenteriaModel;
import com.calsavex.mystyle.common.Constants;

/**
 * A song on the room's request list (uid = the request entry, songId = the catalog song). Also a
 * row of SongDbHelper's table: every public field is a column.
 */
public class SongsEntity extends FenteriaModel {
	private static final long serialVersionUID = -1650219458024290227L;

	public String songId;
	public String songName;
	public String singerName;
	public String nickName; // 点歌人
	public String headPath; // 点歌人头像, relative to mediaUrl
	public String filePath;
	public String lyricPath;
	public String videoPath; // 录像, relative to the records dir
	public String isDown; // "1" 已下载
	public int popular;
	public long currentTime;

	public String getUid() {
		return uid;
	}

	public String getSongName() {
		return songName;
	}

	public String getSingerName() {
		return singerName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadPath() {
		return headPath;
	}

	/**
	 * The song file's URL; a relative path is taken under the server's mp3Url.
	 */
	public String getFilePath() {
		return toUrl(filePath, Constants.MP3_URL);
	}

	/**
	 * The lyric's URL, "" when the song has none; a relative path is taken under lrcUrl.
	 */
	public String getLyricPath() {
		return lyricPath == null ? "" : toUrl(lyricPath, Constants.LRC_URL);
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getIsDown() {
		return isDown;
	}

	public void setIsDown(String isDown) {
		this.isDown = isDown;
	}

	/**
	 * 无伴奏: nothing to download or play, only the recording runs.
	 */
	public boolean isNoMusic() {
		return Constants.NO_ACCOMPANIMENT_UID.equals(songId);
	}

	private static String toUrl(String path, String baseKey) {
		String base = Constants.SERVER_URLS.get(baseKey);
		if (path == null || path.isEmpty() || path.startsWith("http") || base == null) {
			return path;
		}
		return base + path;
	}
}
