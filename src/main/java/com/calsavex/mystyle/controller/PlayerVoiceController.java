/*
 * Plays queued voice clips one at a time through a single MediaPlayer on the music stream.
 * addVoice appends a clip and tries to play it. playVoice starts the first queued clip that exists
 * locally, starts downloads for clips that are missing, and drops entries that fail to play. When
 * a clip completes, the playing flag is cleared and the next clip is tried, so the queue drains in
 * order. A download finishing also calls playVoice again, which is how a clip that was downloaded
 * later gets played.
 */
package com.calsavex.mystyle.controller;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.manager.FileDownLoadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PlayerVoiceController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "PlayerController";
    /**
     * Pending clips in order. An entry is removed only once it has started playing or failed to
     * play; entries still downloading stay queued.
     */
    public List<VoiceInfo> urls = Collections
            .synchronizedList(new ArrayList<VoiceInfo>());
    /**
     * Guards against starting a second clip. It is set just before start() and cleared in
     * onCompletion and onError.
     */
    public boolean voicePlaying = false;
    public MediaPlayer mediaplayer = new MediaPlayer();
    private OnVoicePlayListener mPlayListener;

    public PlayerVoiceController() {
        mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaplayer.setOnCompletionListener(this);
        mediaplayer.setOnErrorListener(this);
    }

    public void setPlayListener(OnVoicePlayListener listener) {
        this.mPlayListener = listener;
    }

    /**
     * If a clip is already playing, playVoice only logs, and the new entry waits until the current
     * clip completes.
     */
    public void addVoice(String path, String nickName) {
        urls.add(new VoiceInfo(path, nickName));
        playVoice();
    }

    public synchronized void playVoice() {
        if (!voicePlaying) {
            // Walks the queue from the front and stops at the first clip that starts playing.
            Iterator<VoiceInfo> i = urls.iterator();
            while (i.hasNext()) {
                VoiceInfo vi = i.next();
                String url = vi.url;
                url = FileUtils.getMediaUrl(url);
                Log.e(TAG, " media url --> " + url);
                File file = new File(FileUtils.urlToFilename(url));
                // A missing file is downloaded and skipped for now. Its entry stays in the queue,
                // and onDownloadFinish calls playVoice again so that it can be played once the
                // current clip is done.
                if (!file.exists()) {
                    Log.e(TAG, "file not exist");
                    FileDownLoadManager.download(url, new FileDownLoadManager.DownloadObserver() {
                        @Override
                        public void onDownloadFinish(String url, File file) {
                            Log.e(TAG, "onDownloadFinish");
                            playVoice();
                        }
                    });

                    continue;
                }

                // reset() comes first so that the same player can be given a new data source after
                // an earlier clip.
                try {
                    mediaplayer.reset();
                    mediaplayer.setDataSource(file.getAbsolutePath());
                    mediaplayer.prepare();
                    voicePlaying = true;
                    mediaplayer.start();
                    Log.e(TAG, Thread.currentThread() + " start play voice");
                    if(mPlayListener != null) {
                        mPlayListener.who(vi.nickName);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If the failure happened before voicePlaying was set, the entry is dropped
                    // and the next queued clip is tried. If it happened after, the code falls
                    // through to remove the entry and stop looping.
                    if (!voicePlaying) {
                        i.remove();
                        continue;
                    }
                }
                // The entry that started is removed, and the loop ends so that only one clip plays
                // at a time.
                i.remove();
                break;
            }
        } else {
            Log.e(TAG, Thread.currentThread() + " is playing voice");
        }
    }

    /**
     * Chains to the next queued clip as soon as one finishes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "play complete");
        voicePlaying = false;
        playVoice();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion as well, which then moves playback on to
     * the next clip.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        voicePlaying = false;
        return false;
    }

    /**
     * One queued clip: its source url, and the nickname passed to the listener when the clip
     * starts.
     */
    public static class VoiceInfo {

        public String url;
        public String nickName;

        public VoiceInfo(String url, String nickName) {
            this.url = url;
            this.nickName = nickName;
        }
    }

    /**
     * Tells the UI whose voice clip has just started playing.
     */
    public interface OnVoicePlayListener {

        void who(String nickName);
    }

}
