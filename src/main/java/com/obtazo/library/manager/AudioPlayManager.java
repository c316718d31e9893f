/*
 * Plays audio through one lazily created MediaPlayer that is reused for every clip. When external
 * storage is present, the media string is mapped to a local file. If that file is missing, a
 * download is started and nothing plays. playingAudio records what is playing, and playOrStop uses
 * it to toggle or switch. Completion, stop and failure all reset the player and report to the
 * stored listener.
 */
package com.obtazo.library.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public final class AudioPlayManager implements MediaPlayer.OnCompletionListener{
    private MediaPlayer mediaPlayer;

    /**
     * Holds the media string as passed to play, not the resolved file path, because playOrStop
     * compares it with the caller's argument.
     */
    public volatile String playingAudio;

    /**
     * Kept across plays, so the one-argument play and playOrStop report to the last listener that
     * was set.
     */
    private AudioPlayListener audioPlayListener;

    public void playOrStop(final String audio, AudioPlayListener audioPlayListener){
        // Repeating the playing audio stops it. Different audio first stops the current one,
        // before the listener is replaced, so the old listener gets onPlayComplete.
        if(null != playingAudio){
            if(playingAudio.equals(audio)){
                stop();
                return;
            }else{
                stop();
            }
        }

        this.audioPlayListener = audioPlayListener;

        play(audio);
    }

    public void playOrStop(final String audio){
        if(null != playingAudio){
            if(playingAudio.equals(audio)){
                stop();
                return;
            }else{
                stop();
            }
        }

        play(audio);
    }

    public void play(final String media, AudioPlayListener audioPlayListener){
        this.audioPlayListener = audioPlayListener;
        play(media);
    }

    public void play(final String media){
        String target = media;

        // Without external storage, the media string goes to setDataSource unchanged.
        if(AbsApplication.hasSdCard()){
            target = getFileFullName(media);

            // A missing file starts a download and returns with playingAudio still null, so the
            // caller must call play again later.
            if(!new File(target).exists()){
                FileDownLoadManager.download(media);
                ToastUtil.showErrorToast("音频文件下载中，请稍候");
                return;
            }
        }

        // Set before playback starts so the failure path can clear it.
        playingAudio = media;

        // The player is created once and registers this class for completion, which routes the end
        // of playback into stop.
        if(null == mediaPlayer){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }

        try {
            // reset returns the player to idle, so setDataSource is accepted while another audio plays.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(target);
            // prepare is the synchronous MediaPlayer call and blocks the calling thread until the
            // source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // On failure the listener gets onFailed. playingAudio is cleared and the player is
            // reset, so the next play starts from idle.
            e.printStackTrace();

            if(null != audioPlayListener){
                audioPlayListener.onFailed("出错啦~~");
            }

            playingAudio = null;
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // stop is not valid in idle, initialized or error state
            }
            mediaPlayer.reset();
            return;
        }

        if(null != audioPlayListener){
            audioPlayListener.onPlayStart();
        }
    }

    private static String getFileFullName(String url) {

        if(url == null) {
            return null;
        }

        // Any string not starting with "http" (which also covers https) is treated as a local path
        // already.
        if(!url.startsWith("http")){
            return url;
        }else{
            return FileUtil.urlToFilename(url);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    public void stop(){
        // The null check makes repeated stop calls, such as completion followed by an explicit
        // stop, report onPlayComplete only once.
        if(null != playingAudio){
            playingAudio = null;
            mediaPlayer.stop();
            mediaPlayer.reset();

            if(null != audioPlayListener){
                audioPlayListener.onPlayComplete();
            }
        }
    }

    public interface AudioPlayListener {
        void onPlayStart();
        void onPlayComplete();
        void onFailed(String msg);
    }
}
