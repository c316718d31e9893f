/*
 * Builds the /selectsong query from the song id, URL-encoded as UTF-8, and the enum names: id "a
 * b" gives "/selectsong?id=a+b&mode=append&type=song".
 */
package com.fenteria;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Orders a song on the console.
 */
public class SelectSongAction extends KFunAction {
	public enum MODE {
		append
	}

	public enum TYPE {
		song
	}

	private final String mSongId;
	private final MODE mMode;
	private final TYPE mType;

	public SelectSongAction(String ip, String songId, MODE mode, TYPE type) {
		super(ip);
		mSongId = songId;
		mMode = mode;
		mType = type;
	}

	@Override
	protected String getCommand() {
		try {
			return "/selectsong?id=" + URLEncoder.encode(mSongId, "UTF-8") + "&mode=" + mMode + "&type=" + mType;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
