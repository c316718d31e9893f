/*
 * Plays songs through Android's MediaPlayer and falls back to a SongPlayBySoftController when
 * loading or playing a file fails. onStart tries MediaPlayer first and calls trySoftPlay on
 * failure; onError does the same for errors reported during playback. Most control and query
 * methods check whether the fallback is running and route to it, otherwise acting on MediaPlayer.
 * isRunning and isPause report true if either player does, and playback control is synchronized on
 * this object, which the resume thread also locks.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.fenteria.lyric.LyricRender;
import com.calsavex.mystyle.abs.AbsSongPlayController;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.listener.SongControlListener;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public final class SongPlayController extends AbsSongPlayController implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public SongPlayController(Activity activity, LyricRender lyricRender) {
        super(lyricRender);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        songPlayBySoftController = new SongPlayBySoftController(activity, lyricRender);
    }

    private final MediaPlayer mediaPlayer;
    private final SongPlayBySoftController songPlayBySoftController;
    /**
     * Bumped by every onPause. onResume captures it so that a resume that has not yet run can tell
     * a pause came in after it.
     */
    private int pauseCount;

    @Override
    public synchronized void onResume() {
        if (songPlayBySoftController.isRunning() && songPlayBySoftController.isPause()) {
            songPlayBySoftController.resume();
        } else {
            // Example: onResume sees pauseCount 3 and starts the thread; if onPause raises it to 4
            // before the thread acquires the lock, the thread returns without restarting playback.
            final int expectedPauseCount = pauseCount;
            // MediaPlayer.start runs on a new thread, so onResume returns without waiting for it.
            new Thread() {
                public void run() {
                    synchronized (SongPlayController.this) {
                        if (expectedPauseCount != pauseCount) {
                            return;
                        }
                        try {
                            mediaPlayer.start();
                            isPause = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public synchronized void onPause() {
        pauseCount++;
        if (songPlayBySoftController.isRunning() && !songPlayBySoftController.isPause()) {
            songPlayBySoftController.pause();
        } else {
            try {
                mediaPlayer.pause();
                isPause = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected synchronized boolean onStop(boolean needSave) {
        // Delegates to the fallback when it is playing. Otherwise stops MediaPlayer, clears
        // isRunning and calls complete, returning false only if MediaPlayer.stop throws.
        if (songPlayBySoftController.isRunning()) {
            return songPlayBySoftController.stop(needSave);
        } else {
            Log.i("nero", "onStop");
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            isRunning = false;
            complete();
            return true;
        }

    }

    @Override
    public synchronized void onDestory() {
        isRunning = false;
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // release runs on a separate thread, so onDestory does not wait for it.
        new Thread() {
            public void run() {
                mediaPlayer.release();
            }
        }.start();

        songPlayBySoftController.destory();
    }

    @Override
    public synchronized boolean onStart(final SongsEntity songsEntity) {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // reset returns MediaPlayer to the idle state, the only state from which setDataSource is
        // allowed.
        mediaPlayer.reset();

        // Disarms the fallback's completion report, so stopping it here does not signal a
        // completion while the new song starts.
        songPlayBySoftController.stopWithoutListener();

        boolean success = true;

        // A song with no music plays no audio: lyrics are paused, yet the controller is still
        // marked running below.
        if (songsEntity.isNoMusic()) {

            setIsLyricStop(true);

        } else {
            String path = FileUtils.urlToFilename(songsEntity.getFilePath());
            Log.i("nero", "onStart:"+songsEntity.getSongName());
            try {
                mediaPlayer.setDataSource(path);

                // prepare blocks until the file is ready, so load failures it detects throw here
                // and take the fallback path.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("nero", "error:" + e.getMessage());
                MobclickAgent.reportError(MApplication.getInstance(), "音频加载失败(prepare):" + songsEntity.songId + ":" + songsEntity.songName + ":" + songsEntity.getFilePath() + ":"
                        + e.getClass().getName() + ":" + e.getMessage());

                // On this path isRunning and isPause are left unchanged; isRunning() and isPause()
                // then reflect the fallback's state through their OR.
                success = trySoftPlay(songsEntity);
                if (!success) {
                    ToastUtil.showErrorToast("音频加载失败:" + songsEntity.songName);
                }
                return success;

            }

            startLrcDisplay();
            setIsLyricStop(false);
        }
        isRunning = true;
        isPause = false;
        return success;
    }

    private boolean trySoftPlay(SongsEntity songsEntity) {
        Log.e("nero", "trySoftPlay");
        boolean success = songPlayBySoftController.play(songsEntity);
        return success;
    }

    @Override
    public boolean isRunning() {
        // True while either player runs, so callers see one controller whichever engine plays.
        return songPlayBySoftController.isRunning() || super.isRunning();
    }

    @Override
    public boolean isPause() {
        return songPlayBySoftController.isPause() || super.isPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        isRunning = false;
        Log.i("nero", "onCompletion");
        complete();
    }

    @Override
    public void startLrcDisplay() {
        if (songPlayBySoftController.isRunning()) {
            songPlayBySoftController.startLrcDisplay();
        } else {
            super.startLrcDisplay();
        }
    }

    @Override
    public void startLrcDisplay(String path) {
        if (songPlayBySoftController.isRunning()) {
            songPlayBySoftController.startLrcDisplay(path);
        } else {
            super.startLrcDisplay(path);
        }
    }

    @Override
    public void setIsLyricStop(boolean pause) {
        if (songPlayBySoftController.isRunning()) {
            songPlayBySoftController.setIsLyricStop(pause);
        } else {
            super.setIsLyricStop(pause);
        }
    }

    @Override
    protected long getCurrentTime() {
        // While the fallback plays, MediaPlayer is stopped and reset, the base lyric display is
        // paused, and -1 is returned so this controller's lyric does not advance; the fallback
        // drives its own.
        if (songPlayBySoftController.isRunning()) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.reset();
            super.setIsLyricStop(true);
        } else {
            // Returns the MediaPlayer position only while the controller is running and the player
            // is playing; otherwise -1.
            if (isRunning) {
                try {
                    if (mediaPlayer.isPlaying())
                        return mediaPlayer.getCurrentPosition();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
        return -1;
    }

    @Override
    protected long getMaxTime() {
        // Same handling as getCurrentTime when the fallback plays; 0 is returned in that case and
        // when getDuration throws.
        if (songPlayBySoftController.isRunning()) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.reset();
            super.setIsLyricStop(true);
        } else {
            try {
                return mediaPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("nero", "onInfo:" + what + ":" + extra);
        // Returning false leaves info events unhandled; they are only logged.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("nero", "onError:" + isRunning + ":" + songsEntity.songName + ":" + what + ":" + extra);
        boolean success = true;
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.reset();
        // An error while nothing is running only resets the player. During playback the error is
        // reported and the flags cleared. The fallback is then tried, unless it is already the one
        // playing, in which case error() is raised.
        if (isRunning) {
            MobclickAgent.reportError(MApplication.getInstance(), "音频加载失败(onError):" + songsEntity.songId + ":" + songsEntity.songName + ":" + songsEntity.getFilePath() + ":" + what + ":"
                    + extra);

            isRunning = false;
            isPause = false;
            if (songPlayBySoftController.isRunning()) {

                error();

            } else {
                success = trySoftPlay(songsEntity);

                if (!success) {
                    ToastUtil.showErrorToast("音频加载失败:" + songsEntity.songName);
                    error();
                }

            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void setSongControlListener(SongControlListener songControlListener) {
        super.setSongControlListener(songControlListener);
        // The fallback gets the same listener, so its completion and error callbacks reach the
        // same receiver.
        songPlayBySoftController.setSongControlListener(songControlListener);
    }
}
