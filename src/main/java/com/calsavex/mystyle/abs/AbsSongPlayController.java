/*
 * Base for a song player: subclasses do the playback through the onStart, onPause, onResume,
 * onStop and onDestory hooks, while this class drives a LyricController that feeds one
 * LyricRender. play stores the song and calls onStart, and startLrcDisplay attaches the render
 * only when a lyric file loads, otherwise detaching it and clearing the lyric. The LyricController
 * calls back onGetCurrentTime and onUpdateTime. onUpdateTime posts this Runnable once per song,
 * near the end, so run can call the listener's onShowNextNotice. isPause and isRunning are only
 * read here; subclasses must set them.
 */
package com.calsavex.mystyle.abs;

import android.util.Log;

import com.fenteria.lyric.LyricController;
import com.fenteria.lyric.LyricRender;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.listener.SongControlListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;

public abstract class AbsSongPlayController implements LyricController.LyricControllerListener, Runnable {
    /**
     * Milliseconds before getMaxTime at which the next-song notice fires; with a max time of
     * 180000 it fires once an update arrives with a time above 160000.
     */
    public final static int SHOW_NEXT_NOTICE_BEFORE_MS = 20000;
    private final LyricController lyricController;
    private final LyricRender lyricRender;
    protected SongsEntity songsEntity;
    protected boolean isPause;
    protected boolean isRunning;
    private SongControlListener songControlListener;
    /**
     * Reset on every successful play, so the notice fires at most once per song.
     */
    private boolean isShowedNextSongNotice;

    public AbsSongPlayController(LyricRender lyricRender) {
        // Passing this makes the controller call back onGetCurrentTime and onUpdateTime.
        lyricController = new LyricController(this);
        this.lyricRender = lyricRender;
    }

    public LyricRender getLyricRender() {
        return lyricRender;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isPause() {
        return isPause;
    }

    public void resume() {
        // Playback is resumed before the lyric clock restarts; pause below does the reverse,
        // stopping lyrics before playback.
        onResume();
        setIsLyricStop(false);
    }

    public void pause() {
        setIsLyricStop(true);
        onPause();
    }

    /**
     * Stops and detaches the lyrics before the subclass releases its player.
     */
    public void destory() {
        setIsLyricStop(true);
        startLrcDisplay(null);
        onDestory();
    }

    protected abstract boolean onStart(SongsEntity songsEntity);

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract boolean onStop(boolean isEnd);

    protected abstract void onDestory();

    public boolean stop() {
        return stop(true);
    }

    public boolean stop(boolean isEnd) {
        // Lyrics are torn down only when the subclass reports that it really stopped.
        boolean stop = onStop(isEnd);
        if (stop) {
            setIsLyricStop(true);
            startLrcDisplay(null);
        }
        return stop;
    }

    public void startLrcDisplay() {
        // Requires a prior play, because songsEntity is read here.
        startLrcDisplay(FileUtil.urlToFilename(songsEntity.getLyricPath()));
    }

    public void startLrcDisplay(String defaultLrcPath) {
        // A null path or a lyric file that fails to load detaches the render and clears the
        // current lyric.
        if (defaultLrcPath != null && lyricController.setCurrentLyric(new File(defaultLrcPath))) {
            lyricController.addRender(lyricRender);
            // Renders from time zero so the first line shows at once.
            lyricController.updateByTime(0);
        } else {
            lyricController.removeRender(lyricRender);
            lyricController.setCurrentLyric(null);
        }
    }

    public boolean play(final SongsEntity songsEntity) {
        this.songsEntity = songsEntity;
        boolean play = onStart(songsEntity);
        if (play) {
            // Songs without music get their lyrics cleared; otherwise lyrics are left for the
            // caller to start with startLrcDisplay().
            if (songsEntity.isNoMusic()) {
                startLrcDisplay(null);
            }
            isShowedNextSongNotice = false;
        }
        return play;
    }

    protected void error() {
        if (songControlListener != null) {
            songControlListener.onError();
        }
    }

    protected void complete() {
        // Lyrics are stopped and cleared before the listener learns of completion.
        setIsLyricStop(true);
        startLrcDisplay(null);
        if (songControlListener != null) {
            songControlListener.onComplete();
        }
    }

    public void setIsLyricStop(boolean isLyricStop) {
        lyricController.setIsStop(isLyricStop);
    }

    @Override
    public long onGetCurrentTime() {
        return getCurrentTime();
    }

    @Override
    public boolean onUpdateTime(long time) {
        boolean result = true;
        // An update at time 0 passes even when not running; any later time while stopped returns
        // false.
        if (time > 0 && !isRunning()) {
            Log.i("nero", time + ": not running");
            result = false;
        } else {
            if (!isShowedNextSongNotice) {
                long maxTime = getMaxTime();
                // With a max time of 200000 and a time of 185000, the remaining 15000 is under
                // 20000, so the notice triggers.
                if (maxTime > 0 && (maxTime - time) < SHOW_NEXT_NOTICE_BEFORE_MS) {
                    // The flag is set even when no listener is registered, so a listener added
                    // later in the same song gets no notice.
                    isShowedNextSongNotice = true;
                    if (songControlListener != null) {
                        MainHandlerUtil.post(this);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        // Runs from the posted Runnable, not from inside the lyric update callback.
        if (songControlListener != null) {
            songControlListener.onShowNextNotice();
        }
    }

    public void setSongControlListener(SongControlListener songControlListener) {
        this.songControlListener = songControlListener;
    }

    protected abstract long getMaxTime();

    protected abstract long getCurrentTime();
}
