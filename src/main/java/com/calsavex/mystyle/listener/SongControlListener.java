/*
 * Callbacks for when a song ends, when the next song is announced, and when an error occurs.
 */
package com.calsavex.mystyle.listener;

/**
 * 歌曲播放完成之后的接口
 * 
 */
public interface SongControlListener {
	public void onComplete();

	public void onShowNextNotice();

	public void onError();
}
