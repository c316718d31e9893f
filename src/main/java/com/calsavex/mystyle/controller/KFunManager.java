/*
 * Queues karaoke-box commands from the UI and sends them one at a time on a background thread,
 * while relaying the box's TCP events to one listener. init stores the box address, replaces any
 * TcpConnector and starts an ActionThread; the public command methods only enqueue a Tuple. The
 * thread takes each Tuple, builds a PannelAction, PselectSongAction, DeleteSongAction or
 * SelectSongAction for the address and calls play() on it, pausing 200 ms between commands.
 * Song-position commands rely on songList, which only the curSong callback fills, and the mute
 * commands rely on mMuted, which only onMute updates.
 */
package com.calsavex.mystyle.controller;

import android.text.TextUtils;

import com.fenteria.DeleteSongAction;
import com.fenteria.PannelAction;
import com.fenteria.PselectSongAction;
import com.fenteria.SelectSongAction;
import com.fenteria.SimpleTcpListener;
import com.fenteria.TcpConnector;
import com.fenteria.model.Song;
import com.calsavex.mystyle.utils.Logger;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class KFunManager implements SimpleTcpListener{
    private static final String TAG = KFunManager.class.getSimpleName();
	/**
	 * Returned by findSongIndexBySongid when an id has no position in songList; TOP and DEL
	 * commands carrying such an id are dropped.
	 */
	private static final int ILLEGAL_INDEX = -1;

	/**
	 * Command codes stored in Tuple.action and compared one by one in ActionThread.
	 */
	public static final int NEXT = 1;
    public static final int RESING = 2;
    public static final int MUTE = 3;
    public static final int TOP = 4;
    public static final int DEL = 5;
	public static final int START = 6;
	public static final int RESUME_PAUSE = 7;
	public static final int REPLAY = 8;
	public static final int CLOSE = 9;
    public static final int ADD = 10;
	public static final int VOLUME_UP = 11;
	public static final int VOLUME_DOWN = 12;

	/**
	 * Set by onMute from mCurVolume only when that is non-zero, so it holds the last audible
	 * level; unMute only logs it.
	 */
	private int mLastVolume = 0;  //  上一次的音量
	/**
	 * Last volume reported by onVolumeUp or onVolumeDown, parsed from text; a value that fails to
	 * parse leaves it unchanged.
	 */
	private int mCurVolume = 0;
	/**
	 * Mute state as last reported by the box through onMute; mute and unMute read it to decide
	 * whether to enqueue anything.
	 */
	private boolean mMuted = false;
	// 操作队列
	private BlockingQueue<Tuple> actions = new ArrayBlockingQueue<>(150);

	/**
	 * Sole receiver of the relayed callbacks; each forwarding method checks it for null, so events
	 * arriving before setSongChangeListener are dropped.
	 */
	private SimpleTcpListener mSongChangeListener;
	/**
	 * Queue as last reported by curSong; the index found in it is what TOP and DEL send to the
	 * box.
	 */
	private List<Song> songList;
	private boolean isConnected;

    /**
     * One queued command: an action code plus the song id it targets, with "0" or "" where the
     * command needs none.
     */
    private class Tuple {
		public int action;
		public String songId;

		public Tuple(int action, String songId) {
			this.action = action;
			this.songId = songId;
		}

        @Override
        public String toString() {
            return "Tuple{" +
                    "action=" + action +
                    ", songId='" + songId + '\'' +
                    '}';
        }
    }

	private String ip;
	/**
	 * Checked at the top of each ActionThread loop; stopTcp sets it together with the interrupt.
	 */
	private boolean stopAction = false;

	/**
	 * Ignored for an empty address. A repeated call stops the old connector before replacing it
	 * but keeps a running ActionThread, which reads ip afresh for every command; a new thread
	 * starts only after stopTcp has cleared the old one.
	 */
	public void init(String ip) {
		if(TextUtils.isEmpty(ip)) return;
		this.ip = ip;
		if(tcpConnector!=null) {
			tcpConnector.stopTcp();
		}
		tcpConnector = new TcpConnector(ip);
		tcpConnector.setSimpleTcpListener(this);
		if(actionThread == null) {
			stopAction = false;
			actionThread = new ActionThread();
			actionThread.start();
		}
	}

	public void setSongChangeListener(SimpleTcpListener listener) {
		mSongChangeListener = listener;
	}
	
	/**
	 * Needs a prior init with a non-empty address, since tcpConnector is created only there.
	 */
	public void connectToKfunIfNeed() {
		tcpConnector.start();
	}

	/**
	 * A fresh PannelAction per command; null when no address is set, which ActionThread avoids by
	 * checking isIpSet first.
	 */
	public PannelAction getPannelAction() {
		if(TextUtils.isEmpty(ip)) return null;
		return new PannelAction(ip);
	}

	public boolean isIpSet() {
		return !TextUtils.isEmpty(ip);
	}

	/**
	 * The action thread is interrupted and leaves its loop at its next wait for a command or
	 * pause between commands.
	 */
	public void stopTcp() {
		if(tcpConnector!=null) {
			tcpConnector.stopTcp();
		}
		stopAction = true;
		if(actionThread!=null) {
			actionThread.interrupt();
			// Clearing the reference lets the next init start a new thread.
			actionThread = null;
		}
	}
	
	private ActionThread actionThread;
	private TcpConnector tcpConnector;
	
	private class ActionThread extends Thread {
		@Override
		public void run() {
			super.run();
			while(!stopAction) {
				try {
					// Blocks until a command is queued; commands run in the order they were
					// enqueued.
					Tuple tuple = actions.take();
					Logger.e(TAG, "action -->" + tuple);
					// Commands taken while no address is set are discarded, not kept for later.
					if(!isIpSet()) {
						continue;
					}
					if(tuple.action == NEXT) {
						PannelAction action = getPannelAction();
						action.nextSong();
						action.play();
					} else if(tuple.action == RESING) {
					} else if(tuple.action == MUTE) {
						PannelAction action = getPannelAction();
						action.mute();
						action.play();
					} else if(tuple.action == TOP) {
						String songid = tuple.songId;
						// The song is sent by position, so the id is mapped to its index in the
						// latest songList; an unknown id skips the command with continue, which
						// also skips the 200 ms pause below.
						int index = findSongIndexBySongid(songid);
						if(index==ILLEGAL_INDEX) {
							continue;
						}
						new PselectSongAction(ip, index).play();
					} else if(tuple.action == DEL) {
						String songid = tuple.songId;
						int index = findSongIndexBySongid(songid);
						if(index==ILLEGAL_INDEX) {
							continue;
						}
						Logger.e(TAG, "delete song:" + songid);
						new DeleteSongAction(ip, index).play();
					} else if(tuple.action == START) {
					} else if(tuple.action == RESUME_PAUSE) {
						PannelAction action = getPannelAction();
						action.pause();
						action.play();
					} else if(tuple.action == REPLAY) {
						PannelAction action = getPannelAction();
						action.replay();
						action.play();
					} else if(tuple.action == CLOSE) {
                    } else if (tuple.action == ADD) {
						// Adding sends the song id directly, so it does not depend on songList.
						new SelectSongAction(ip, tuple.songId, SelectSongAction.MODE.append, SelectSongAction.TYPE.song).play();
                    } else if (tuple.action == VOLUME_DOWN) {
						PannelAction action = getPannelAction();
						action.setMusicVolumeDown();
						action.play();
					} else if (tuple.action == VOLUME_UP) {
						PannelAction action = getPannelAction();
						action.setMusicVolumeUp();
						action.play();
					}
				} catch (InterruptedException e) {
					// An interrupt comes from stopTcp and ends the loop.
					e.printStackTrace();
					break;
				}

				try {
					// Spaces consecutive commands at least 200 ms apart; an interrupt during the
					// pause also ends the thread.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Chooses by the last reported state, not by any MUTE still waiting in the queue.
	 */
	public synchronized void toggleMute() {
		Logger.e(TAG, "toogleMute:" + mMuted);
		if(!mMuted) {
			mute();
		}else {
			unMute();
		}
	}

	public synchronized void mute() {
		Logger.e(TAG, "mute:" + mMuted);
		if(!mMuted) {
			// mute and unMute enqueue the same MUTE code and differ only in the mMuted guard,
			// which changes only when onMute is called back.
			actions.add(new Tuple(MUTE, "0"));
		}
	}

	public synchronized void unMute() {
		Logger.e(TAG, "unMute -->" + mLastVolume);
		if(mMuted) {
			actions.add(new Tuple(MUTE, "0"));
		}
	}

	public synchronized void volumeDown() {
		// ArrayBlockingQueue.add throws IllegalStateException once all 150 slots are taken; the
		// command methods do not catch it.
		actions.add(new Tuple(VOLUME_DOWN, "0"));
	}

	public synchronized void volumeUp() {
		actions.add(new Tuple(VOLUME_UP, "0"));
	}

	public synchronized void next() {
		Logger.e(TAG, "next");
		actions.add(new Tuple(NEXT, "0"));
	}
	public synchronized void replay() {
		Logger.e(TAG, "replay");
		actions.add(new Tuple(REPLAY, "0"));
	}

	public synchronized void resumeOrPause() {
		Logger.e(TAG, "resumeOrPause");
		actions.add(new Tuple(RESUME_PAUSE, "0"));
	}
	
	public synchronized void top(String songid) {
        actions.add(new Tuple(TOP, songid));
    }
	
	/**
	 * Because every enqueuing method is synchronized on this manager, no other command can land
	 * between TOP and NEXT, so NEXT runs right after the chosen song is moved.
	 */
	public synchronized void topAndNext(String songid) {
		Logger.e(TAG, "top and next start ! songid" + songid);
		actions.add(new Tuple(TOP, songid));
		actions.add(new Tuple(NEXT, ""));
	}

    public synchronized void addSong(String songId) {
        actions.add(new Tuple(ADD, songId));
    }

	public synchronized void deleteSong(String songid) {
        actions.add(new Tuple(DEL, songid));
    }
	
	/**
	 * Linear search for the first Song whose id equals the given one; with entries a, b, c and id
	 * "b" it returns 1, and for a null or empty list or no match it returns ILLEGAL_INDEX.
	 */
	private int findSongIndexBySongid(String id) {
		int result = ILLEGAL_INDEX;
		if(songList == null || songList.size()==0) {
    		Logger.e(TAG, "can not find the song id ---> " + id);
    		return result;
    	}else {
    		for (int i = 0; i < songList.size(); i++) {
    			Song song = songList.get(i);
    			if(song.id.equals(id)) {
					Logger.e(TAG, "find song ---> " + song.name);
    				return i;
    			}
    		}
    		Logger.e(TAG, "can not find the song id ---> " + id);
    	}
		return result;
	}

	@Override
	public void reSingSong(Song song) {
		Logger.e(TAG, "发送消息:reSingsong");
		if(mSongChangeListener!=null) {
			mSongChangeListener.reSingSong(song);
		}
	}

	@Override
	public void addSong(Song song) {
		Logger.e(TAG, "发送消息:addSong");
		if(mSongChangeListener!=null) {
			mSongChangeListener.addSong(song);
		}
	}

	@Override
	public void nextSong(Song song) {
		Logger.e(TAG, "发送消息:nextSong");
		if(mSongChangeListener!=null) {
			mSongChangeListener.nextSong(song);
		}
	}

	@Override
	public void topSong(Song song) {
		Logger.e(TAG, "发送消息:topSong");
		if(mSongChangeListener!=null) {
			mSongChangeListener.topSong(song);
		}
	}

	@Override
	public void curSong(List<Song> list) {
		Logger.e(TAG, "发送消息:curSong" + list.size());
		printSongList(list);
		// Keeps the caller's list itself, so later TOP and DEL lookups use exactly this list.
		songList = list;
		if(mSongChangeListener!=null) {
			mSongChangeListener.curSong(list);
		}
	}

	private void printSongList(List<Song> songs) {
		if(songs!=null) {
			for (Song song : songs) {
				System.out.println(song.name);
			}
		}else {
			System.out.println("song list is null");
		}
	}

	public List<Song> getSongList() {
		return songList;
	}

	@Override
	public void onTcpDisconnected() {
		// isConnected is changed only by the two connection callbacks.
		isConnected = false;
		if(mSongChangeListener!=null) {
			mSongChangeListener.onTcpDisconnected();
		}
	}

	@Override
	public void onVolumeUp(String volume) {
		Logger.e(TAG, "发送消息:onvolumeUp");
		if(mSongChangeListener!=null) {
			mSongChangeListener.onVolumeUp(volume);
		}
		try {
			// Parsed after forwarding; a non-numeric value is printed as a stack trace and leaves
			// mCurVolume as it was.
			mCurVolume = Integer.parseInt(volume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVolumeDown(String volume) {
		Logger.e(TAG, "发送消息:onVolumeDown");
		if(mSongChangeListener!=null) {
			mSongChangeListener.onVolumeDown(volume);
		}
		try {
			mCurVolume = Integer.parseInt(volume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMute(boolean muted) {
		Logger.e(TAG, "on mute:" + muted);
		// Assigned before forwarding, so a listener that calls toggleMute from this callback sees
		// the new state.
		mMuted = muted;
		if(mSongChangeListener!=null) {
			mSongChangeListener.onMute(muted);
		}
		if(mCurVolume != 0) {  // 0表示静音的状态 引起的调用 忽略
			mLastVolume = mCurVolume;
		}
	}

	@Override
	public void onTcpConnected() {
		isConnected = true;
		if(mSongChangeListener!=null) {
			mSongChangeListener.onTcpConnected();
		}
	}

	@Override
	public void onStartNewSong(Song currentSong, Song newSong) {
		if(mSongChangeListener!=null) {
			mSongChangeListener.onStartNewSong(currentSong, newSong);
		}
	}

	@Override
	public void onEmptyList() {
		if(mSongChangeListener!=null) {
			mSongChangeListener.onEmptyList();
		}
	}

	@Override
	public void onDelSong(Song song) {
		if(mSongChangeListener!=null) {
			mSongChangeListener.onDelSong(song);
		}
	}

	@Override
	public void onSingSong(Song song) {
		if(mSongChangeListener!=null) {
			mSongChangeListener.onSingSong(song);
		}
	}
}
