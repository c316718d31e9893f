/*
 * Runs on its own thread a client that connects to the given host on port 9999, reads
 * newline-terminated text and reconnects after the link drops. Every non-empty line goes raw to
 * the TcpListener; when a SimpleTcpListener is set the line is also parsed as JSON, and its
 * buttonstate and selectsong members are fed to a SongAnalyse whose detectors choose which
 * callbacks fire. Within one message the button state is handled before the song list, and each
 * setter runs before the detectors that compare new and previous snapshots.
 */
package com.fenteria;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.fenteria.model.ButtonState;
import com.fenteria.model.Song;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpConnector extends Thread {
	private static int PORT = 9999;
	private int mRetry = 0;
	private int MAX_RETRY = 200;

	/**
	 * Written by stopTcp from another thread and polled by both loops, hence volatile.
	 */
	private volatile boolean mStop = false;
	private String mIp;

	private Socket client = null;
	private TcpListener mListener;
	private SimpleTcpListener mSimpleTcpListener;
	private SongAnalyse mSongAnalyse;
	/**
	 * Song last reported as started; passed as the earlier song to onStartNewSong and to
	 * reSingSong.
	 */
	private Song mLastPlayingSong = null;
	/**
	 * Set at the first detected song change; until then an emptied list is not reported from
	 * selectsong.
	 */
	private boolean isStarted = false;
	
	public TcpConnector(String ip) {
		mIp = ip;
		mSongAnalyse = new SongAnalyse();
	}

	public void setListener(TcpListener listener) {
		mListener = listener;
	}
	
	public void setSimpleTcpListener(SimpleTcpListener simpleTcpListener) {
		mSimpleTcpListener = simpleTcpListener;
	}

	@Override
	public void run() {
		connect();
	}

	private void connect() {
		BufferedReader buf;
		
		while (!mStop) {
			try {
				client = new Socket(mIp, PORT);
				mRetry = 0;
				// Six minutes (360000 ms) without a line ends this connection and leads to a
				// reconnect.
				client.setSoTimeout(6 * 60 * 1000);
				client.setKeepAlive(true);

				buf = new BufferedReader(new InputStreamReader(client.getInputStream()));
				boolean alive = true;
				
				while (alive && !mStop) {
					try {
						String echo = buf.readLine();
						// readLine returns null at end of stream; throwing joins the IOException
						// path that ends the inner loop.
						if (echo == null) {
							throw new IOException("closed by the console");
						}
						
						if (!Utils.isEmpty(echo)) {
							if (mListener != null) {
								mListener.onTcpResponse(echo);
							}
							
							if (mSimpleTcpListener != null) {
								// Fired for every non-empty line, not only the first.
								mSimpleTcpListener.onTcpConnected();
								
								//开始解析JSON
								try {
									JSONObject obj = new JSONObject(echo);
									Gson gson = new Gson();
									String strButtonState = obj.optString("buttonstate");
									if(!TextUtils.isEmpty(strButtonState)) {
										ButtonState buttonstate = gson.fromJson(strButtonState, ButtonState.class);
										mSongAnalyse.setButtonState(buttonstate);
										
										// Reported on every button state; null until a playing
										// name has matched a queued song.
										mSimpleTcpListener.onSingSong(mSongAnalyse.getPlayingSong());
										// At most one of re-sing, empty, volume up or down is
										// reported per state, in that priority; mute is checked
										// separately and fires whenever two states are known.
										if(mSongAnalyse.isReSingSong()) {
											mSimpleTcpListener.reSingSong(mLastPlayingSong);
											mSimpleTcpListener.onStartNewSong(mLastPlayingSong, mLastPlayingSong);
										} else if(mSongAnalyse.isButtonStateEmpty()) {
											System.out.println("button state empty");
											mSimpleTcpListener.onEmptyList();
										}
										else if(mSongAnalyse.isVolumeUp()) {
											mSimpleTcpListener.onVolumeUp(mSongAnalyse.getVolume());
										} else if(mSongAnalyse.isVolumeDown()) {
											mSimpleTcpListener.onVolumeDown(mSongAnalyse.getVolume());
										}
										
										if(mSongAnalyse.isMuteAction()) {
											mSimpleTcpListener.onMute(mSongAnalyse.getIsMuted());
										}
									}
									
									String strCurSongs = obj.optString("selectsong");
									System.out.println("select song string --> " + strCurSongs);
									if(!TextUtils.isEmpty(strCurSongs)) {
										List<Song> songs = gson.fromJson(strCurSongs, new TypeToken<List<Song>>() {}.getType());
										mSongAnalyse.setCurrentSongs(songs);
										mSimpleTcpListener.curSong(songs);
										
										if(mSongAnalyse.isAddingSong()) {
											mSimpleTcpListener.addSong(mSongAnalyse.getAddedSong());
										}
										
										// Checked before deletion so a head removal taken as a
										// song change is not also reported as a deletion.
										if(mSongAnalyse.isChangeingToNextSong()) {
											isStarted = true;
											mSimpleTcpListener.nextSong(mSongAnalyse.getChangedSong());
											mSimpleTcpListener.onStartNewSong(mSongAnalyse.getChangedSong(), mLastPlayingSong);
											// Updated after both callbacks so onStartNewSong
											// receives the song played before.
											mLastPlayingSong = mSongAnalyse.getChangedSong();
										} else  if(mSongAnalyse.isDeleteSong()) {
											Song deletedSong = mSongAnalyse.getDeletedSong();
											System.out.println("is delete song");
											if(deletedSong != null) {
												mSimpleTcpListener.onDelSong(deletedSong);
											} else {
												System.out.println("can not find deleted song!");
											}
										} else if(mSongAnalyse.isTopSong()) {
											mSimpleTcpListener.topSong(mSongAnalyse.getTopSong());
										} else if(mSongAnalyse.isListEmpty() && isStarted) {
											mSimpleTcpListener.onEmptyList();
										}
									} else {
										System.out.println("select song is empty");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (JsonParseException e) {
									e.printStackTrace();
								}
							}
							
							
						}
						
						System.out.println(Thread.currentThread() + " : " + echo);
					}  catch(SocketTimeoutException e) {
						System.out.println("Time out, No response");
						alive = false;
					} catch (IOException e) {
						alive = false;
						System.out.println("end socket!!~");
					}
				}

				if (buf != null) {
					buf.close();
				}

				if (client != null) {
					client.close();
				}
				// Skipped after stopTcp, which has already notified.
				if (!mStop && mSimpleTcpListener != null) {
					mSimpleTcpListener.onTcpDisconnected(); // the link dropped; it is tried again
				}
			} catch (SocketException e) {
				e.printStackTrace();

				// The count resets on each successful connect; after socket or unknown-host
				// errors, 201 three-second pauses pass before the next failure stops the thread
				// and notifies only the TcpListener.
				if (mRetry > MAX_RETRY) {
					mStop = true;
					if (mListener != null) {
						mListener.onTcpDisconnected();
					}
				} else {
					try {
						Thread.sleep(3 * 1000);
						mRetry++;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();

				if (mRetry > MAX_RETRY) {
					mStop = true;
					if (mListener != null) {
						mListener.onTcpDisconnected();
					}
				} else {
					try {
						Thread.sleep(3 * 1000);
						mRetry++;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Closing the socket makes a blocked readLine throw, so the thread leaves both loops promptly.
	 */
	public void stopTcp() {
		mStop = true;

		if (mListener != null) {
			mListener.onTcpDisconnected();
		}
		
		if(mSimpleTcpListener != null) {
			mSimpleTcpListener.onTcpDisconnected();
		}

		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
