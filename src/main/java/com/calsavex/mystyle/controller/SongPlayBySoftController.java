/*
 * Plays a song file through FlySoxPlayer and turns the player's engine callbacks into the base
 * controller's lyric, completion and error handling. The constructor registers this object as the
 * status callback before initPlayer, so engine events reach it from the start. engineStart begins
 * lyric display and arms needcomplete. engineStop reports completion only while needcomplete is
 * armed, and stopWithoutListener disarms it before stopping.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.util.Log;

import com.fenteria.lyric.LyricRender;
import com.calsavex.mystyle.abs.AbsSongPlayController;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.utils.FileUtils;
import com.lorvalio.ysmplayer.FlySoxPlayer;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

public final class SongPlayBySoftController extends AbsSongPlayController implements IFlyMediaCallback {

    public SongPlayBySoftController(Activity activity, LyricRender lyricRender) {
        super(lyricRender);
        mediaPlayer = new FlySoxPlayer(activity);
        mediaPlayer.setStatusCallback(this);
        mediaPlayer.initPlayer();
    }

    /**
     * Cleared by stopWithoutListener, so a stop that SongPlayController forces when starting a new
     * song does not report the old song as complete.
     */
    private boolean needcomplete;

    private final FlySoxPlayer mediaPlayer;

    @Override
    public synchronized void onResume() {

        mediaPlayer.resume();
    }

    @Override
    public synchronized void onPause() {
        mediaPlayer.pause();
    }

    public boolean isPause() {
        return mediaPlayer.isPaused();
    }

    public boolean isRunning() {
        return mediaPlayer.isRunning();
    }

    @Override
    protected synchronized boolean onStop(boolean needSave) {
        return mediaPlayer.stop();
    }

    @Override
    public synchronized void onDestory() {
        mediaPlayer.destroyPlayer();
    }

    @Override
    public synchronized boolean onStart(SongsEntity songsEntity) {
        String path = FileUtils.urlToFilename(songsEntity.getFilePath());
        boolean success = mediaPlayer.start(path, 1);
        return success;
    }

    @Override
    protected long getCurrentTime() {
        // Returns -1 when the engine is not running or the timestamp query throws.
        try {
            if (mediaPlayer.isRunning())
                return mediaPlayer.getAudioTimestamp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    protected long getMaxTime() {
        return mediaPlayer.getPlayingFileDuration();
    }

    @Override
    public void engineError(int arg0, String arg1) {
        // Engine errors are logged and passed to the base class's error handling.
        Log.i("nero", "engineError:" + arg0 + ":" + arg1);
        error();
    }

    @Override
    public void engineFirstDataArrived() {

    }

    @Override
    public void enginePause() {

    }

    @Override
    public void engineResume() {

    }

    @Override
    public void engineStart() {
        Log.i("nero", "engineStart");
        startLrcDisplay();
        setIsLyricStop(false);
        needcomplete = true;
    }

    @Override
    public void engineStop() {
        Log.i("nero", "engineStop");
        if (needcomplete) {
            complete();
        }
    }

    void stopWithoutListener() {
        needcomplete = false;
        mediaPlayer.stop();
    }
}
