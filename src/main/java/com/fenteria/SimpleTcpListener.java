/*
 * Callback interface with one method per song-queue change, volume or mute change and connection
 * state change. Song events carry the parsed Song objects, and curSong carries the whole current
 * list.
 */
package com.fenteria;

import com.fenteria.model.Song;

import java.util.List;

/**
 * Events TcpConnector reads from the KFun console's lines.
 */
public interface SimpleTcpListener {
	void reSingSong(Song song);
	void addSong(Song song);
	void nextSong(Song song);
	void topSong(Song song);
	void curSong(List<Song> songs);
	void onTcpDisconnected();
	void onVolumeUp(String volume);
	void onVolumeDown(String volume);
	void onMute(boolean muted);
	void onTcpConnected();
	void onStartNewSong(Song newSong, Song oldSong);
	void onEmptyList();
	void onDelSong(Song song);
	void onSingSong(Song song);
}
