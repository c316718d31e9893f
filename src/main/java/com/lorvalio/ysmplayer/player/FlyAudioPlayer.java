/*
 * Plays 16-bit PCM audio pulled from an IFlyMediaDataProvider through an Android AudioTrack on its
 * own worker thread. initPlayer sizes the track buffer and the read chunk from the sample rate and
 * channel count. startPlay then starts the thread: run creates the track, primes it with silence,
 * and loops calling fillBuffer to pull one chunk and write it. The loop sleeps 20 ms whenever
 * nothing was written or the track is not playing. stopPlay only clears a flag; the worker sees
 * it, releases the track and posts a stop status through the Handler.
 */
package com.lorvalio.ysmplayer.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.FlyMediaUtils;

public class FlyAudioPlayer implements
        Runnable,
        OnPlaybackPositionUpdateListener {

    private static final int AUDIO_BUFFER_SIZE      = 8192;
    private static final int AUDIO_BUFFER_READ_SIZE = 8192;
    /**
     * Upper bound on the read chunk: 8192 * 4 = 32768 bytes, however large the platform minimum
     * buffer is.
     */
    private static final int MAX_AUDIO_BUFFER_READ_SIZE = AUDIO_BUFFER_READ_SIZE * 4;

    /**
     * playerRunning is the request flag that stopPlay clears. threadRunning stays true until the
     * worker has released the track, so isRunning reports true through shutdown as well.
     */
    private volatile boolean    playerRunning;
    private volatile boolean    threadRunning;
    private AudioTrack          audioTrack;
    private int                 sampleRate;
    private int                 channelFormat;
    private int                 bufSize;
    private int                 readSize;
    private Handler             messageHandler;
    private IFlyMediaDataProvider   dataProvider;

    public FlyAudioPlayer(Handler handler,
            IFlyMediaDataProvider provider) {
        playerRunning   = false;
        threadRunning   = false;
        audioTrack      = null;
        sampleRate      = 11025;
        channelFormat   = AudioFormat.CHANNEL_OUT_MONO;
        bufSize         = AUDIO_BUFFER_SIZE;
        readSize        = 4096;
        messageHandler  = null;
        dataProvider    = null;
        messageHandler  = handler;
        dataProvider    = provider;
    }

    /**
     * Must run before startPlay, because run builds the track from these fields. Without it the
     * defaults are 11025 Hz mono, an 8192-byte buffer and a 4096-byte read chunk.
     */
    public boolean initPlayer(int _sampleRate, int _channelCount) {
        // we assume default format on Android is 16 bit signed
        sampleRate = _sampleRate;
        if (_channelCount > 1) {
            channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelFormat = AudioFormat.CHANNEL_OUT_MONO;
        }

        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelFormat,
                AudioFormat.ENCODING_PCM_16BIT);
        // Example for 44100 Hz stereo: bufSize = 8192 * 2 = 16384, raised to minSize if that is
        // larger. readSize = max(8192, minSize), capped at 32768.
        bufSize = AUDIO_BUFFER_SIZE * _channelCount;
        bufSize = Math.max(bufSize, minSize);
        readSize = Math.max(AUDIO_BUFFER_READ_SIZE, minSize);
        if (readSize > MAX_AUDIO_BUFFER_READ_SIZE) {
            readSize = MAX_AUDIO_BUFFER_READ_SIZE;
        }
        Log.i("Init FlyAudioPlayer", String.format("minSize=%d, readSize=%d, bufSize=%d, sr=%d, ch=%d",
                minSize, readSize, bufSize, _sampleRate, _channelCount));
        return true;
    }

    /**
     * Milliseconds of audio the track buffer holds, at 2 bytes per sample per channel, truncated.
     * Example: 16384 bytes at 44100 Hz stereo gives bps = 176400 and 16384000 / 176400 = 92 ms.
     */
    public int getBufferTime() {
        int bps = sampleRate * 2;
        if (channelFormat == AudioFormat.CHANNEL_OUT_STEREO) {
            bps = bps * 2;
        }
        return bufSize * 1000 / bps;
    }

    public int getAudioBufferSize() {
        return bufSize;
    }

    /**
     * Starts from the whole buffer size and subtracts one read chunk when the first buffer is
     * filled, never going below 0. Example: bufSize 16384 and readSize 8192 give 8192 if filled,
     * otherwise 16384.
     */
    public int getBytesToIgnore(boolean bFirstBufferFilled) {
        int ret = bufSize;
        if (bFirstBufferFilled) {
            ret -= readSize;
        }
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }

    public boolean isRunning() {
        return playerRunning || threadRunning;
    }

    /**
     * A call made while the worker is still alive, including while it is shutting down after
     * stopPlay, does nothing, so only one worker runs at a time.
     */
    public void startPlay() {
        if (!isRunning()) {
            playerRunning = true;
            threadRunning = true;
            new Thread(this).start();
        }
    }

    /**
     * Returns at once without waiting. The worker leaves its loop after its current write or 20 ms
     * sleep, and then tears down the track.
     */
    public void stopPlay() {
        if (playerRunning) {
            playerRunning = false;
        }
    }

    public void pause() {
        // The worker creates the track: a pause or resume that comes before it has nothing to act on.
        if (playerRunning && audioTrack != null) {
            audioTrack.pause();
        }
    }

    public void resume() {
        if (playerRunning && audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
    }

    @Override
    public void run() {
        // The worker runs at maximum thread priority so that writes keep the track fed.
        threadRunning = true;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            // create the AudioTrack with a streamtype
            if (FlyMediaUtils.isBluetoothConnected()) {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                        channelFormat, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                        AudioTrack.MODE_STREAM);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelFormat, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                        AudioTrack.MODE_STREAM);
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Log.e("FlyAudioPlayer", iae.getMessage());
            playerRunning = false;
        }
        if (audioTrack == null) {
            threadRunning = false;
            return;
        }

        // Create a buffer to reduce the gap
        byte[] dummyBuffer = new byte[bufSize];

        // The start status is posted before play is called on the track.
        notifyStatusChange(1);

        // start the audiotrack
        audioTrack.play();
        audioTrack.flush();
        audioTrack.write(dummyBuffer, 0, dummyBuffer.length);

        while (playerRunning) {
            // While pause() holds the track out of the playing state, the loop only sleeps, so no
            // data is taken from the provider.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // After a successful write the loop repeats without sleeping. The blocking
                // streaming write paces it.
                if (fillBuffer(audioTrack)) {
                    continue;
                }
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps going until playerRunning is false.
                Log.w("FlyAudioPlayer", e.getMessage());
            }
        }

        // The reference is cleared after release so that later pause or resume calls skip the
        // track. threadRunning drops before the stop message is posted.
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        threadRunning = false;

        notifyStatusChange(2);
    }

    /**
     * The do-while(false) body runs exactly once, and break skips marking the write. Returns true
     * only for a non-empty chunk whose write did not return one of the two error codes. A null or
     * empty chunk, or a failed write, returns false, and the caller then sleeps.
     */
    private boolean fillBuffer(AudioTrack track) {
        boolean written = false;
        do {
            byte[] buf = dataProvider.getAudioData(readSize);
            if (buf != null && buf.length > 0) {
                // A chunk shorter or longer than requested is only logged and is still written in
                // full.
                if (readSize != buf.length) {
                    Log.w("FlyAudioPlayer", "Wanted size: " + readSize + " not equal return: " + buf.length);
                }

                int ret = track.write(buf, 0, buf.length);
                if (ret == AudioTrack.ERROR_INVALID_OPERATION || ret == AudioTrack.ERROR_BAD_VALUE) {
                    Log.e("FlyAudioPlayer", "write data failed: " + ret);
                    break;
                }
                written = true;
            }
            else {
                Log.w("FlyAudioPlayer", "getAudioData return 0");
            }
        }
        while (false);
        return written;
    }

    // status codes: 1 start, 2 stop
    private void notifyStatusChange(int messageType) {
        // Does nothing without a handler. Otherwise the message is queued to the handler's thread,
        // so the audio worker never runs the receiver's code.
        if (messageHandler != null) {
            FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(12);
            stMessage.setMessageType(messageType);
            Message msg = messageHandler.obtainMessage();
            msg.obj = stMessage;
            messageHandler.sendMessage(msg);
        }
    }
}
