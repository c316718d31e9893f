/*
 * Plays a recorded video file inside a TextureView that sits in a full-height 4:3 frame, with a
 * title label. init must run first: it sizes the frame, creates the MediaPlayer, and registers
 * this class so the player gets a Surface once the texture is available. start, pause, resume and
 * destory do their player work on new threads that take this object's lock, so calls are applied
 * one after another. A pause counter lets a later pause cancel a resume that has not yet run.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.Utils;

public class RecordedVideoController implements TextureView.SurfaceTextureListener {

    public static final String TAG = "RecordedVideoController";

    private Activity activity = null;
    private FrameLayout frameLayout = null;
    private TextureView textureView = null;
    private TextView titleView = null;
    private MediaPlayer mediaPlayer = null;
    private boolean isRunning = false;
    private boolean isPause = false;
    /**
     * Counts pause calls. resume compares it to the value it captured in order to detect a pause
     * requested after it.
     */
    private int pauseCount;
    private String videoPath;

    public String getVideoPath() {
        return videoPath;
    }

    public RecordedVideoController(Activity activity, View frameLayout) {
        this.activity = activity;
        this.frameLayout = (FrameLayout) frameLayout;
        this.textureView = (TextureView) frameLayout.findViewById(R.id.vv_recorded);
        titleView = (TextView) frameLayout.findViewById(R.id.tv_recorded_title_view);
    }

    public void init() {
        // full screen height with a 4:3 width
        ViewGroup.LayoutParams viewGroupParams = frameLayout.getLayoutParams();
        // Uses the screen's real height. For example, a height of 1080 gives a width of 1080*4/3 =
        // 1440.
        viewGroupParams.height = Utils.getRealSize(activity).y;
        viewGroupParams.width = viewGroupParams.height * 4 / 3;
        Log.i("jitx", "viewGroupParams:height," + viewGroupParams.height + " width," + viewGroupParams.width);
        // The player is created only once. Repeated init calls keep the existing player and its
        // listeners.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Video is shown only after onSurfaceTextureAvailable hands the player a Surface.
        textureView.setSurfaceTextureListener(this);
    }

    public void start(final String videoPath) {
        this.videoPath = videoPath;
        frameLayout.setVisibility(View.VISIBLE);
        // Preparation runs on a new thread so prepare() does not block the caller. isRunning
        // becomes true only after start succeeds, and on failure it stays unchanged. The player is
        // used under this controller's lock, so one start, pause, resume, stop or release runs
        // at a time.
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    try {
                        if (isRunning()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(videoPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        isRunning = true;
                        isPause = false;
                    } catch (Exception e) {
                        Log.i(TAG, "打开回放文件失败:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread, unlike start and pause. It hides the frame immediately.
     */
    public synchronized void stop() {
        frameLayout.setVisibility(View.INVISIBLE);
        mediaPlayer.stop();
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * The counter increases on the caller's thread under the lock, so a resume created after this
     * call captures the new value. The pause itself, and the isPause flag, take effect later on a
     * background thread.
     */
    public synchronized void pause() {
        pauseCount++;
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    mediaPlayer.pause();
                    isPause = true;
                }
            }
        }.start();
    }

    /**
     * For example, pause (counter 1), resume (captures 1), pause (counter 2): when the resume
     * thread runs, it sees 2, not 1, and returns without restarting playback.
     */
    public synchronized void resume() {
        final int expectedPauseCount = pauseCount;
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    // A pause that came after this resume wins.
                    if (expectedPauseCount != pauseCount) {
                        return;
                    }
                    mediaPlayer.start();
                    isPause = false;
                }
            }
        }.start();
    }

    /**
     * May still report the previous state until the background pause or resume thread has run.
     */
    public boolean isPause() {
        return isPause;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Wraps the texture in a Surface so that MediaPlayer can draw video frames onto the
     * TextureView.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);
        mediaPlayer.setSurface(s);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Releases the texture here and returns false, which tells TextureView that the listener has
     * taken care of releasing it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surface.release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Clears isRunning, stops the player and releases it on a background thread under the lock.
     */
    public void destory() {
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    isRunning = false;
                    // stop() throws IllegalStateException when the player is not in a state that
                    // can be stopped. This is only logged, so release() still runs.
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        Log.i(TAG, "destory -->" + e.getMessage());
                    }
                    mediaPlayer.release();
                }
            }
        }.start();
    }
}
