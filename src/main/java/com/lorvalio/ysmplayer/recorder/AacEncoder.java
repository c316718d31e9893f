/*
 * Encodes 16-bit PCM to AAC-LC with the platform MediaCodec. open configures and starts the codec,
 * can open an output file, and starts a thread that runs run(). run() polls the codec every 10 ms
 * and passes each encoded frame to the listener; when a file is open, it also writes the frame
 * there behind a 7-byte ADTS header. Callers feed input from their own thread through offerEncoder
 * or offerEncoderWithTs. codecLock serialises feeding, draining and close, so the codec is never
 * stopped while a buffer is in use.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder (MediaCodec, 44100 Hz stereo, 128 kbit/s), the audio counterpart of AvcEncoder.
 * Encoded frames go to the frame listener; open(path) also writes them to path as ADTS.
 */
public class AacEncoder implements Runnable {
	private static final String TAG = "AacEncoder";
	private static final String MIME = "audio/mp4a-latm";
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 2;
	private static final int BITRATE = 128000;
	// ADTS sampling frequency index of 44100 Hz
	private static final int FREQ_INDEX = 4;

	private EncodedFrameListener frameListener = null;
	private final Object codecLock = new Object();
	private MediaCodec mediaCodec = null;
	private FileOutputStream output = null;
	/**
	 * Volatile because the drain thread tests it in its loop condition while close clears it from
	 * another thread.
	 */
	private volatile boolean opened = false;
	/**
	 * Wall-clock ms of the first offered buffer in this session; -1 until then, and reset by each
	 * successful open.
	 */
	private long startTimeMs = -1;

	public void setFrameListener(EncodedFrameListener listener) {
		this.frameListener = listener;
	}

	// True when the device has an AAC encoder
	public boolean initWriter() {
		// This only reads the codec list and creates nothing. It returns on the first encoder that
		// lists the MIME type, compared case-insensitively.
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder()) {
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(MIME)) {
						return true;
					}
				}
			}
		}
		Log.e(TAG, "No AAC encoder found");
		return false;
	}

	// null: encode only
	public boolean open(String outputPath) {
		if (opened) {
			Log.e(TAG, "Open already opened: " + outputPath);
			return false;
		}
		try {
			if (outputPath != null) {
				output = new FileOutputStream(outputPath);
			}
			MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
			mediaCodec = MediaCodec.createEncoderByType(MIME);
			mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
		} catch (Exception e) {
			Log.e(TAG, "Open failed: " + e.getMessage());
			// On failure the file and any created codec are released, opened stays false and no
			// thread starts.
			closeOutput();
			if (mediaCodec != null) {
				mediaCodec.release();
				mediaCodec = null;
			}
			return false;
		}
		startTimeMs = -1;
		opened = true;
		// opened is set before the thread starts, otherwise run() could read false and exit at
		// once.
		new Thread(this).start();
		return true;
	}

	public void close() {
		if (!opened) {
			return;
		}
		// This is cleared before the lock is taken so that the drain loop and later offers stop.
		// The lock then waits for any drain or feed in progress to finish before the codec is
		// stopped.
		opened = false;
		synchronized (codecLock) {
			try {
				try {
					// release sits in finally so it still runs when stop throws; an exception from
					// either call is only logged.
					mediaCodec.stop();
				} finally {
					mediaCodec.release();
				}
			} catch (Exception e) {
				Log.w(TAG, "close: " + e.getMessage());
			}
			mediaCodec = null;
			closeOutput();
		}
	}

	public void offerEncoder(byte[] pcm) {
		offerEncoderWithTs(pcm, -1);
	}

	// Timestamp in ms; a negative one takes the time since the first frame
	public void offerEncoderWithTs(byte[] pcm, long timestampMs) {
		synchronized (codecLock) {
			if (!opened || mediaCodec == null) {
				return;
			}
			try {
				long now = System.currentTimeMillis();
				// Example: a first frame at wall time 1000 ms sets the start, so a frame offered
				// at 1250 ms without a timestamp gets 250 ms.
				if (startTimeMs < 0) {
					startTimeMs = now;
				}
				long ts = timestampMs >= 0 ? timestampMs : now - startTimeMs;
				// Waits up to 10000 µs for a free input buffer; if none comes, this PCM is
				// dropped. Bytes beyond the buffer's remaining space are not queued.
				int index = mediaCodec.dequeueInputBuffer(10000);
				if (index >= 0) {
					ByteBuffer in = mediaCodec.getInputBuffers()[index];
					in.clear();
					int len = Math.min(pcm.length, in.remaining());
					in.put(pcm, 0, len);
					// MediaCodec takes microseconds, so 250 ms becomes 250000.
					mediaCodec.queueInputBuffer(index, 0, len, ts * 1000, 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "offerEncoder: " + e.getMessage());
				if (frameListener != null) {
					frameListener.encodeError(-1);
				}
			}
		}
	}

	@Override
	public void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (opened) {
			synchronized (codecLock) {
				if (mediaCodec == null) {
					break;
				}
				try {
					// A timeout of 0 makes this non-blocking, and the inner loop empties every
					// output buffer that is ready now.
					int index = mediaCodec.dequeueOutputBuffer(info, 0);
					while (index >= 0) {
						// The codec-specific data is the AudioSpecificConfig, not a frame
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
							byte[] frame = new byte[info.size];
							ByteBuffer out = mediaCodec.getOutputBuffers()[index];
							out.position(info.offset);
							out.get(frame);
							if (output != null) {
								output.write(adtsHeader(frame.length));
								output.write(frame);
							}
							if (frameListener != null) {
								// presentationTimeUs is converted back to ms, and audio frames are
								// always reported as key frames.
								frameListener.frameReceived(frame, frame.length, info.presentationTimeUs / 1000, true);
							}
						}
						// Every dequeued buffer, config data included, must be handed back or the
						// codec runs out of output buffers.
						mediaCodec.releaseOutputBuffer(index, false);
						index = mediaCodec.dequeueOutputBuffer(info, 0);
					}
				} catch (Exception e) {
					Log.e(TAG, "drain: " + e.getMessage());
					if (frameListener != null) {
						frameListener.encodeError(-1);
					}
					break;
				}
			}
			try {
				// Sleeping outside the lock lets offerEncoderWithTs and close take it between
				// drains.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	// 7-byte ADTS header, AAC-LC, no CRC
	private static byte[] adtsHeader(int payloadLen) {
		// The 13-bit ADTS frame length includes the header. Example: a 371-byte frame gives len
		// 378, so bytes 3 to 5 are 0x80, 0x2F (378 >> 3 = 47) and 0x5F ((378 & 7) = 2 shifted to
		// 0x40, plus 0x1F). Byte 2 is 0x50, built from profile 1 (LC minus one), frequency index 4
		// and the channel bits.
		int len = payloadLen + 7;
		return new byte[] { (byte) 0xFF, (byte) 0xF1,
				(byte) (((2 - 1) << 6) | (FREQ_INDEX << 2) | (CHANNELS >> 2)),
				(byte) (((CHANNELS & 3) << 6) | (len >> 11)),
				(byte) ((len >> 3) & 0xFF), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC };
	}

	private void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Log.w(TAG, "close output: " + e.getMessage());
			}
			output = null;
		}
	}
}
