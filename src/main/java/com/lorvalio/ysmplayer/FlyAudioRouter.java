/*
 * Captures mono 16-bit PCM from the microphone at 44.1 kHz and plays it straight back through an
 * AudioTrack on a worker thread. Output goes to the voice-call stream when Bluetooth is connected
 * and to the music stream otherwise. start() builds the recorder and then the player, and launches
 * the thread only if both succeed and no earlier loop is still alive. stop() only clears
 * recorderRunning; the worker then stops and releases both objects and clears threadRunning last,
 * so isRunning() stays true until that cleanup ends.
 */
package com.lorvalio.ysmplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class FlyAudioRouter implements Runnable{
	private static final String TAG = "FlyAudioRouter";
	/**
	 * Bytes per read and write, and the floor for both buffer sizes; 512 bytes of 16-bit mono is
	 * 256 samples, about 5.8 ms at 44.1 kHz.
	 */
	private static final int AUDIO_BUFFER_SIZE = 512;

	/**
	 * Loop condition that stop() clears, while threadRunning holds until the worker has released
	 * everything; both are read across threads, hence volatile.
	 */
	private volatile boolean recorderRunning = false;
	private volatile boolean threadRunning = false;
	private AudioRecord audioRecorder = null;
	private AudioTrack audioTrack = null;
	private int sampleRate = 44100;// 44.1kHz

	/**
	 * True while the loop is asked to run or the worker is still cleaning up, which keeps start()
	 * from launching a second loop.
	 */
	public boolean isRunning() {
		return (recorderRunning || threadRunning);
	}

	public void start() {
		// Short-circuit order: a running router skips setup entirely, and initPlayer runs only
		// after initRecorder succeeded; the flags are set before the thread starts so isRunning()
		// is true at once.
		if (!isRunning() && initRecorder() && initPlayer()) {
			recorderRunning = true;
			threadRunning = true;
			new Thread(this).start();
		}
	}

	public void stop() {
		if (recorderRunning) {
			recorderRunning = false;
		}
	}

	private boolean initRecorder() {
		boolean success = true;
		try {
			int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns a negative code on error, which max turns into 512, and the
			// buffer always holds at least one chunk.
			minSize = Math.max(AUDIO_BUFFER_SIZE, minSize);
			audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
			// The constructor can return an uninitialised object instead of throwing, so the state
			// is checked and the object released before reporting failure.
			if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "create AudioRecord failed: " + audioRecorder.getState());
				audioRecorder.release();
				audioRecorder = null;
				success = false;
			} else {
				Log.i(TAG, "initRecorder: " + String.format("minSize=%d", minSize));
			}
		} catch (IllegalArgumentException e) {
			success = false;
			Log.e(TAG, "initRecorder failed: " + e.getMessage());
		}
		return success;
	}

	private boolean initPlayer() {
		boolean success = true;
		try {
			int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			minSize = Math.max(AUDIO_BUFFER_SIZE, minSize);
			// The stream type picks the output path: voice-call for Bluetooth, music for the
			// speaker.
			if (FlyMediaUtils.isBluetoothConnected()) {
				// 如果蓝牙已经连接，则走蓝牙通道，否则走外放
				audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			}
			Log.i(TAG, "initPlayer: " + String.format("minSize=%d", minSize));
		} catch (IllegalArgumentException e) {
			success = false;
			Log.e(TAG, "initPlayer failed: " + e.getMessage());
		}
		return success;
	}

	@Override
	public void run() {
		byte[] dataBuf = new byte[AUDIO_BUFFER_SIZE];
		threadRunning = true;
		try {
			audioRecorder.startRecording();
			audioTrack.play();
		} catch (IllegalStateException e) {
			Log.e(TAG, "start exception: " + e.getMessage());
		}

		while (recorderRunning) {
			// count is the number of bytes read, or a negative error code.
			int count = audioRecorder.read(dataBuf, 0, AUDIO_BUFFER_SIZE);
			if (AudioRecord.ERROR_INVALID_OPERATION == count ||
					AudioRecord.ERROR_BAD_VALUE == count) {
				Log.e(TAG, "Audio recorder read error: " + count);
				try {
					// Waits 100 ms after a read error instead of spinning on a failing recorder.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} else {
				// Writes only the bytes actually read, which can be fewer than 512.
				int res = audioTrack.write(dataBuf, 0, count);
				if (AudioTrack.ERROR_INVALID_OPERATION == res ||
						AudioTrack.ERROR_BAD_VALUE == res) {
					Log.e(TAG, "write data failed: " + res);
				}
			}
		}

		try {
			audioRecorder.stop();
			audioTrack.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "stop exception: " + e.getMessage());
		}

		// Fields are nulled and threadRunning cleared only after release, so a new start() cannot
		// begin while these objects are still in use.
		audioRecorder.release();
		audioRecorder = null;

		audioTrack.release();
		audioTrack = null;

		threadRunning = false;
		Log.i(TAG, "thread exit.");
	}
}
