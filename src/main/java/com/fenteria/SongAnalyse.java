/*
 * Infers what a user did on a song-queue console by comparing consecutive snapshots of two inputs
 * that arrive separately: the queued song list and the button state. Each setter moves the current
 * snapshot and its arrival time into the previous slot, so the detectors compare old and new after
 * the setter has run at least twice. Detectors compare list sizes, heads and ids, record the
 * recognized action in mLastAction, and the getters then return the song involved; next-song
 * detection also weighs the arrival times of both inputs and the last action.
 */
package com.fenteria;

import com.fenteria.model.ButtonState;
import com.fenteria.model.Song;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SongAnalyse {
	private List<Song> mPreviousSongs;
	private List<Song> mCurSongs;
	private ButtonState mPreviousButtonState;
	private ButtonState mCurButtonState;
	
	/**
	 * Wall-clock arrival times in milliseconds of the latest and previous button state and song
	 * list; comparing them tells which input updated first.
	 */
	private long mCurButtonStateTime;
	private long mPreviousButtonStateTime;
	private long mPreviousSongTime;
	private long mCurSongTime;
	private String mPlayingSongName;
	private Song mPlayingSong;
	/**
	 * Window in milliseconds (5.5 s) within which a list change is tied to a preceding button
	 * state or list update.
	 */
	private long NORMAL_INTERVAL = 5500;
	
	private enum Action {
		noaction, del, next, top, add, volUp, volDown, reSing, mute
	}
	
	/**
	 * Last action recognized by a detector; isChangeingToNextSong relies on it to accept a head
	 * removal as a song change.
	 */
	private Action mLastAction = Action.noaction;
	
	/**
	 * 得到当前selectsong
	 */
	public void setCurrentSongs(List<Song> lastSong) {
		// Shifted before the new time is taken, so mPreviousSongTime stays 0 until the second
		// call.
		this.mPreviousSongTime = this.mCurSongTime;
		this.mCurSongTime = System.currentTimeMillis();
		if(mCurSongs != null) {
			mPreviousSongs = new ArrayList<>(mCurSongs);
		}
		mCurSongs = new ArrayList<>(lastSong);
	}
	
	/**
	 * 得到当前状态
	 */
	public void setButtonState(ButtonState buttonState) {
		this.mPlayingSongName = buttonState.getPlayingsong();
		// Resolved against the list held before this call; if the name is not queued the
		// previously resolved song is kept, so this can stay null.
		this.mPlayingSong = findSongBySongName(mPlayingSongName);
		this.mPreviousButtonStateTime = this.mCurButtonStateTime;
		this.mCurButtonStateTime = System.currentTimeMillis();
		
		// On the first call the previous state stays null, so every button-state comparison
		// returns false until a second state arrives.
		if(mCurButtonState != null) {
			mPreviousButtonState = new ButtonState(mCurButtonState);
		}
		mCurButtonState = new ButtonState(buttonState);
	}
	
	/**
	 * 查找某首歌
	 */
	private Song findSongBySongName(String songName) {
		if(mCurSongs != null) {
			for(Song song : mCurSongs) {
				if(song.name.equals(songName)) {
					return song;
				}
			}
			
			//列表中找不到时沿用上一次的播放歌曲
			return mPlayingSong;
		}
		
		return mPlayingSong;
	}
	
	public Song getPlayingSong() {
		return mPlayingSong;
	}

	/**
	 * A shrink by exactly one where some current song differs from the previous song one position
	 * later is a removal from inside the queue, recorded as del. A plain head removal counts only
	 * when the latest button state predates both list updates: lists at 1000 and 2000 with a
	 * button state at 900 give true, at 1500 false.
	 */
	public boolean isDeleteSong() {
		boolean result = true;
		if(mPreviousSongs != null) {
			if(mPreviousSongs.size() - mCurSongs.size() == 1) {
				for(int i = 0; i < mCurSongs.size(); i++) {
					Song curSong = mCurSongs.get(i);
					Song preSong = mPreviousSongs.get(i + 1);
					
					if(!curSong.id.equals(preSong.id)) {
						System.out.println("id not equal is delete song!");
						mLastAction = Action.del;
						return true;
					}
				}
				
				if(mCurButtonStateTime >= mCurSongTime) {
					return false;
				} else if(mCurButtonStateTime >= mPreviousSongTime) {
					return false;
				}
				
				return result;
			}
			
		} 
		
		result = false;
		return result;
	}
	
	/**
	 * Decides whether the list lost its head because playback moved on; every accepting path needs
	 * the list to shrink by one with the rest unchanged (current index i matches previous index
	 * i+1). The second path covers a button state between the two list updates and under 5.5 s
	 * before the current one: lists at 10000 and 15000 with a state at 12000 give 3000 < 5500. The
	 * third covers two list updates under 5.5 s apart.
	 */
	public boolean isChangeingToNextSong() {
		if(mPreviousSongs != null) { 
			System.out.println("curbuttonstatetime:" + mCurButtonStateTime);
			System.out.println("previoussongtime:" + mPreviousSongTime);
			System.out.println("curSongTime:" + mCurSongTime);
			
			System.out.println("interval one --> " + (mCurSongTime - mCurButtonStateTime));
			System.out.println("interval two --> " + (mCurButtonStateTime - mPreviousSongTime));
			
			System.out.println("action:" + mLastAction);
			
			// After a re-sing, a list update that follows the previous button state and comes
			// within 5.5 s of the current one is a change only if the announced next song is now
			// playing.
			if(mLastAction == Action.reSing && mCurSongTime > mPreviousButtonStateTime && mCurSongTime - mCurButtonStateTime < NORMAL_INTERVAL
					&& mPreviousSongs.size() - mCurSongs.size() == 1) {
				for(int i = 0; i < mCurSongs.size(); i++) {
					Song curSong = mCurSongs.get(i);
					Song preSong = mPreviousSongs.get(i + 1);
					
					if(!curSong.id.equals(preSong.id)) {
						System.out.println("!curSong.id.equals(preSong.id))");
						return false;
					}
				}
				
				if(mLastAction == Action.top) {
					return true;
				} else {
					if(mPreviousButtonState != null && mCurButtonState != null) {
						if(mPreviousButtonState.nextsong.equals(mCurButtonState.playingsong)) {
							return true;
						}
					}
				}
			}
			
			//如果间隔事件已经很短了, 就直接判断是否切换了歌曲
			if(mCurButtonStateTime > mPreviousSongTime && mCurButtonStateTime < mCurSongTime && mCurSongTime - mCurButtonStateTime < NORMAL_INTERVAL) {
				//如果数组大小相差一, 并且每首歌id一样, 大概率就是下一首了
				if(mPreviousSongs.size() - mCurSongs.size() == 1) {
					// Previous [A,B,C] with current [B,C] passes; current [C,B] fails.
					for(int i = 0; i < mCurSongs.size(); i++) {
						Song curSong = mCurSongs.get(i);
						Song preSong = mPreviousSongs.get(i + 1);
						
						if(!curSong.id.equals(preSong.id)) {
							System.out.println("!curSong.id.equals(preSong.id)");
							return false;
						}
					}
					
					// After a top or delete, a head removal is accepted without consulting the
					// button state.
					if(mLastAction == Action.top || mLastAction == Action.del) {
						mLastAction = Action.next;
						return true;
					} else {
						if(mPreviousButtonState != null && mCurButtonState != null) {
							if(mPreviousButtonState.nextsong.equals(mCurButtonState.playingsong)) {
								mLastAction = Action.next;
								return true;
							}
						}
						
						// The last queued song leaving an empty list counts only when it is the
						// song now playing.
						if (mCurSongs.size() == 0 && mPreviousSongs.size() == 1) {
							if(mPreviousSongs.get(0).name.equals(mPlayingSongName)) {
								return true;
							}
						}
					}
				} else {
					System.out.println("mPreviousSongs.size() - mCurSongs.size() != 1");
				}
				
				return false;
			}
			
			//如果在很短的时间, 而间隔时间不在区间里(预留了5.5秒的切换时间), 也是切歌了
			if(mCurSongTime - mPreviousSongTime < NORMAL_INTERVAL) {
				if(mPreviousSongs.size() - mCurSongs.size() == 1) {
					for(int i = 0; i < mCurSongs.size(); i++) {
						Song curSong = mCurSongs.get(i);
						Song preSong = mPreviousSongs.get(i + 1);
						
						if(!curSong.id.equals(preSong.id)) {
							return false;
						}
					}
					
					// Unlike the path above, a preceding delete is not enough here.
					if(mLastAction == Action.top) {
						mLastAction = Action.next;
						return true;
					} else {
						if(mPreviousButtonState != null && mCurButtonState != null) {
							if(mPreviousButtonState.nextsong.equals(mCurButtonState.playingsong)) {
								mLastAction = Action.next;
								return true;
							}
						}
						
						if (mCurSongs.size() == 0 && mPreviousSongs.size() == 1) {
							if (mPreviousSongs.get(0).name.equals(mPlayingSongName)) {
								return true;
							}
						}
					}
					
				} else {
					System.out.println("mPreviousSongs.size() - mCurSongs.size() != 1");
				}
				
				return false;
			}
			
			
			return false;  
			
		} else {
			return false;
		}
	}

	/**
	 * The first non-empty list counts as an addition; afterwards only growth by exactly one does,
	 * and getAddedSong takes the last element.
	 */
	public boolean isAddingSong() {
		if(mCurSongs != null && mCurSongs.size() != 0) {
			if(mPreviousSongs == null) {
				if(mCurSongs != null && mCurSongs.size() > 0) {
					mLastAction = Action.add;
					return true;
				} else {
					return false;
				}
			} else {
				if(mCurSongs.size() - mPreviousSongs.size() == 1) {
					mLastAction = Action.add;
					return true;
				}
				
				return false;
			}
		} 
		
		return false;
	}

	/**
	 * True before any list arrives and when two consecutive lists are empty. From one song to
	 * none, the queue is empty only if that song is not playing; otherwise it simply started.
	 */
	public boolean isButtonStateEmpty() {
		if(mCurSongs == null) {
			return true;
		} else {
			if(mPreviousSongs == null) {
				return false;
			}
			
			if(mCurSongs.size() == 0) {
				if(mPreviousSongs.size() == 1) {
					return !mPreviousSongs.get(0).name.equals(mPlayingSongName);
				} else if(mPreviousSongs.size() == 0) {
					return true;
				}
			}
		}
		
		
		return false;
	}
	
	/**
	 * Equal size, equal head id and an unchanged button state are read as restarting the current
	 * song.
	 */
	public boolean isReSingSong() {
		if(mPreviousSongs == null) {
			return false;
		}
		
		if(mCurSongs.size() == 0 ) {
			return false;
		}
		
		if(mPreviousSongs.size() == mCurSongs.size() && mPreviousSongs.get(0).id.equals(mCurSongs.get(0).id)) {
			if(mPreviousButtonState != null && mCurButtonState != null) {
				if(mCurButtonState.equals(mPreviousButtonState)) {
					mLastAction = Action.reSing;
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Volumes are compared as integers; a value that does not parse yields false instead of
	 * throwing.
	 */
	public boolean isVolumeUp() {
		boolean result = false;
		if(mPreviousButtonState != null && mCurButtonState != null) {
			if(!mCurButtonState.equals(mPreviousButtonState)) {
				
				try {
					int curVolume = Integer.parseInt(mCurButtonState.getMusicvolume());
					int previousVolume = Integer.parseInt(mPreviousButtonState.getMusicvolume());
					
					if(curVolume > previousVolume) {
						mLastAction = Action.volUp;
						return true;
					}
				} catch (Exception e) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	public boolean isVolumeDown() {
		boolean result = false;
		if(mPreviousButtonState != null && mCurButtonState != null) {
			if(!mCurButtonState.equals(mPreviousButtonState)) {
				
				try {
					int curVolume = Integer.parseInt(mCurButtonState.getMusicvolume());
					int previousVolume = Integer.parseInt(mPreviousButtonState.getMusicvolume());
					
					if(curVolume < previousVolume) {
						mLastAction = Action.volDown;
						return true;
					}
				} catch (Exception e) {
					result = false;
				}
			}
		}
		
		return result;
	}

	/**
	 * True whenever two button states are known; the caller then reads getIsMuted.
	 */
	public boolean isMuteAction() {
		if(mPreviousButtonState == null) {
			return false;
		}
		
		if(mCurButtonState == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Equal size with a different head id means a queued song was moved to the front.
	 */
	public boolean isTopSong() {
		if(mPreviousSongs == null) {
			return false;
		}
		
		if(mPreviousSongs.size() == 0 || mCurSongs.size() == 0) {
			return false;
		}
		
		if(mPreviousSongs.size() == mCurSongs.size() && !mPreviousSongs.get(0).id.equals(mCurSongs.get(0).id)) {
			mLastAction = Action.top;
			return true;
		}
		
		return false;
	}

	public Song getAddedSong() {
		return mCurSongs.get(mCurSongs.size() - 1);
	}

	public Song getTopSong() {
		return mCurSongs.get(0);
	}

	public String getReSingSongName() {
		return mCurButtonState.playingsong;
	}

	/**
	 * The former head, the song that left the queue to play.
	 */
	public Song getChangedSong() {
		return mPreviousSongs.get(0);
	}

	public String getVolume() {
		return mCurButtonState.getMusicvolume();
	}

	/**
	 * Only the string "1" reads as muted.
	 */
	public boolean getIsMuted() {
		return mCurButtonState.getMute().equals("1");
	}

	public boolean isListEmpty() {
		if(mCurSongs.size() == 0 && mPreviousSongs != null && mPreviousSongs.size() == 1) {
			return !mPreviousSongs.get(0).name.equals(mPlayingSongName);
		}
		
		return false;
	}

	/**
	 * Removes from a copy of the previous list each song whose id is still queued; exactly one
	 * leftover is returned, otherwise null. Previous [A,B,C] with current [A,C] leaves [B].
	 */
	public Song getDeletedSong() {
		List<Song> remaining = new ArrayList<Song>(mPreviousSongs);
		List<Song> cur = new ArrayList<Song>(mCurSongs);
		
		Iterator<Song> deleteRest = remaining.iterator(); 
		
		Song iterSong;
		while(deleteRest.hasNext()) {
			iterSong = deleteRest.next();
			
			for(Song curSong : cur) {
				if(iterSong.id.equals(curSong.id)) {
					deleteRest.remove();
					break;
				}
			}
		}
		
		if(remaining.size() == 1) {
			return remaining.get(0);
		} else {
			System.out.println("song size is not 1 something is error here");
		}
		
		return null;
	}
	
}
