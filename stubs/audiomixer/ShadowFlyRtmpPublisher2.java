/*
 * Stand-in for the native "audiomixer" library's RTMP publisher behind FlyRtmpPublisher2 (a
 * Robolectric shadow of its native methods). Publishing works only to loopback URLs: the stream
 * goes to the players of the same URL (RtmpLoopback). Saving writes every chunk sent in (PCM,
 * H.264 headers and frames, raw I420 frames) to the file as a simple chunk stream; no MP4 muxer.
 * On stop the file's duration is registered with Robolectric's MediaMetadataRetriever;
 * savedDuration reads it from a saved file (the host's media player uses it).
 * Counts frames and bytes for the fps and bandwidth figures. Events come from the engine thread.
 */
package audiomixer;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(FlyRtmpPublisher2.class)
public class ShadowFlyRtmpPublisher2 {
	private static final int EVT_DISCONNECT = 0, EVT_CONNECT = 1;
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	// File layout: MAGIC, then per chunk: type byte, timestamp ms (long), length (int), data
	static final byte[] MAGIC = { 'F', 'L', 'Y', 'R', 'E', 'C', '1', '\n' };
	static final byte CHUNK_PCM = 'A', CHUNK_H264 = 'V', CHUNK_H264_HEAD = 'H', CHUNK_I420 = 'Y';

	@RealObject
	private Object realPublisher; // a FlyRtmpPublisher2, or a FlyRtmpPublisher (ShadowFlyRtmpPublisher)

	private int sampleRate = 44100, channels = 1, width = 0, height = 0;
	private boolean muteAudio = false, muteVideo = false;
	// µs since the epoch, 0 while the codecs are down
	private long videoStartTimeUs = 0;
	private long audioBytes = 0;
	private String streamKey = null;
	private DataOutputStream saveFile = null;
	private String savePath = null;
	private boolean savePaused = false;
	// Span of the saved chunks' timestamps in ms, the file's duration
	private long firstSavedTs = -1, lastSavedTs = -1;
	// Figures of the last full second
	private long secondStart = 0;
	private int framesThisSecond = 0, bytesThisSecond = 0, lastFps = 0, lastBytes = 0;

	@Implementation
	protected int n_CreatePublisher() {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected int n_DestroyPublisher(int id) {
		n_DisConnectFromServer(id);
		n_StopSaveToFile(id);
		return 0;
	}

	@Implementation
	protected int n_ConnectToServer(int id, String host, int port, String application, String stream) {
		if (id < 0 || !RtmpLoopback.isLoopback(host)) {
			return -1;
		}
		String key = RtmpLoopback.key(host, port, application, stream);
		synchronized (this) {
			if (streamKey != null) {
				return -2;
			}
			streamKey = key;
		}
		NativeCallbacks.post(realPublisher, "publisherEventCallback", EVT_CONNECT, 0);
		if (!RtmpLoopback.publish(key, this)) {
			synchronized (this) {
				streamKey = null;
			}
			NativeCallbacks.post(realPublisher, "publisherEventCallback", EVT_DISCONNECT, 0);
		}
		return 0;
	}

	@Implementation
	protected void n_DisConnectFromServer(int id) {
		String key;
		synchronized (this) {
			key = streamKey;
			streamKey = null;
		}
		if (key != null) {
			RtmpLoopback.unpublish(key, this);
			NativeCallbacks.post(realPublisher, "publisherEventCallback", EVT_DISCONNECT, 0);
		}
	}

	@Implementation
	protected synchronized void n_SetCodecInfo(int id, int sampleRate, int numChannels, int videoWidth,
			int videoHeight, int frameRate, int keyFrameInterval) {
		this.sampleRate = sampleRate;
		this.channels = numChannels;
		this.width = videoWidth;
		this.height = videoHeight;
	}

	@Implementation
	protected void n_MuteAudio(int id, boolean mute) {
		muteAudio = mute;
	}

	@Implementation
	protected void n_MuteVideo(int id, boolean mute) {
		muteVideo = mute;
	}

	@Implementation
	protected synchronized int n_InitAudioCodec(int id) {
		videoStartTimeUs = System.currentTimeMillis() * 1000;
		audioBytes = 0;
		return 0;
	}

	@Implementation
	protected int n_InitVideoCodec(int id) {
		return 0;
	}

	@Implementation
	protected synchronized void n_UninitCodecs(int id) {
		videoStartTimeUs = 0;
	}

	@Implementation
	protected synchronized long n_GetVideoStartTime(int id) {
		return videoStartTimeUs;
	}

	@Implementation
	protected synchronized int n_GetFps(int id) {
		roll();
		return lastFps;
	}

	// kbit/s sent to the server in the last full second
	@Implementation
	protected synchronized double n_GetBandwidth(int id) {
		roll();
		return lastBytes * 8 / 1000.0;
	}

	@Implementation
	protected synchronized boolean n_StartSaveToFile(int id, String filename) {
		if (saveFile != null) {
			return false;
		}
		try {
			saveFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			saveFile.write(MAGIC);
		} catch (IOException e) {
			saveFile = null;
			return false;
		}
		savePath = filename;
		firstSavedTs = lastSavedTs = -1;
		savePaused = false;
		return true;
	}

	@Implementation
	protected synchronized int n_StopSaveToFile(int id) {
		if (saveFile == null) {
			return -1;
		}
		try {
			saveFile.close();
		} catch (IOException e) {
			return -1;
		} finally {
			saveFile = null;
		}
		registerDuration(savePath, firstSavedTs < 0 ? 0 : lastSavedTs - firstSavedTs);
		return 0;
	}

	@Implementation
	protected synchronized boolean n_PauseSavingToFile(int id) {
		savePaused = saveFile != null;
		return savePaused;
	}

	@Implementation
	protected synchronized boolean n_ResumeSavingToFile(int id) {
		boolean wasPaused = savePaused;
		savePaused = false;
		return wasPaused;
	}

	@Implementation
	protected synchronized boolean n_IsSavingToFile(int id) {
		return saveFile != null;
	}

	@Implementation
	protected void n_SendAudioData(int id, byte[] data, int len) {
		long ts;
		synchronized (this) {
			ts = audioBytes * 1000 / (sampleRate * channels * 2L);
			audioBytes += len;
			save(CHUNK_PCM, ts, data, len);
			if (saveFile != null && !savePaused) {
				lastSavedTs = Math.max(lastSavedTs, audioBytes * 1000 / (sampleRate * channels * 2L));
			}
			if (muteAudio || streamKey == null) {
				return;
			}
			count(len, false);
		}
		for (ShadowFlyRtmpReceiver player : RtmpLoopback.players(streamKey())) {
			player.onAudio(data, len);
		}
		RtmpLoopback.sendAudio(streamKey(), data, len);
	}

	@Implementation
	protected void n_SendVideoData(int id, byte[] y, byte[] cb, byte[] cr, int w, int h) {
		int size = w * h;
		long ts;
		synchronized (this) {
			ts = System.currentTimeMillis() - videoStartTimeUs / 1000;
			if (saveFile != null && !savePaused) {
				byte[] frame = new byte[size * 3 / 2];
				System.arraycopy(y, 0, frame, 0, size);
				System.arraycopy(cb, 0, frame, size, size / 4);
				System.arraycopy(cr, 0, frame, size + size / 4, size / 4);
				save(CHUNK_I420, ts, frame, frame.length);
			}
			if (muteVideo || streamKey == null) {
				return;
			}
			count(size * 3 / 2, true);
		}
		for (ShadowFlyRtmpReceiver player : RtmpLoopback.players(streamKey())) {
			player.onVideo(y, cb, cr, w, h);
		}
		RtmpLoopback.sendVideo(streamKey(), y, cb, cr, w, h);
	}

	@Implementation
	protected void n_SendVideoDataWithScale(int id, byte[] y, byte[] cb, byte[] cr, int w, int h, int dstWidth, int dstHeight) {
		n_SendVideoData(id, y, cb, cr, w, h);
	}

	// pts in ms from the video start time
	@Implementation
	protected synchronized void n_SendCompressedVideoData(int id, byte[] data, int length, long pts, boolean isKeyFrame) {
		save(CHUNK_H264, pts, data, length);
		if (!muteVideo && streamKey != null) {
			count(length, true);
		}
	}

	@Implementation
	protected synchronized void n_SendH264VideoHead(int id, byte[] sps, int spsLen, byte[] pps, int ppsLen) {
		byte[] head = new byte[spsLen + ppsLen + 8];
		int pos = 0;
		for (int i = 0; i < 2; i++) {
			byte[] nal = (i == 0) ? sps : pps;
			int len = (i == 0) ? spsLen : ppsLen;
			head[pos + 3] = 1; // Annex B start code
			System.arraycopy(nal, 0, head, pos + 4, len);
			pos += len + 4;
		}
		save(CHUNK_H264_HEAD, 0, head, head.length);
	}

	// {sample rate, channels, width, height} of the stream, for its players
	synchronized int[] streamInfo() {
		return new int[] { sampleRate, channels, width, height };
	}

	private synchronized String streamKey() {
		return streamKey;
	}

	private void save(byte type, long ts, byte[] data, int len) {
		if (saveFile == null || savePaused) {
			return;
		}
		if (firstSavedTs < 0) {
			firstSavedTs = ts;
		}
		lastSavedTs = Math.max(lastSavedTs, ts);
		try {
			saveFile.writeByte(type);
			saveFile.writeLong(ts);
			saveFile.writeInt(len);
			saveFile.write(data, 0, len);
		} catch (IOException e) {
			n_StopSaveToFile(-1);
		}
	}

	// What a media file reader would find in the file: its duration, for the Robolectric
	// MediaMetadataRetriever of this host (absent outside Robolectric)
	private static void registerDuration(String path, long durationMs) {
		try {
			Class.forName("org.robolectric.shadows.ShadowMediaMetadataRetriever")
					.getMethod("addMetadata", String.class, int.class, String.class)
					.invoke(null, path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
		} catch (ReflectiveOperationException | LinkageError e) {
			// no retriever to tell
		}
	}

	/**
	 * What a media file reader finds in a saved chunk stream: its duration in ms, the span of its
	 * chunks' timestamps as the file's writer counted it; -1 for a file that is no chunk stream.
	 */
	public static long savedDuration(String path) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) {
				return -1;
			}
			long first = -1, last = -1;
			try {
				while (true) {
					in.readByte();
					long ts = in.readLong();
					in.skipNBytes(in.readInt());
					first = first < 0 ? ts : first;
					last = Math.max(last, ts);
				}
			} catch (EOFException end) {
				return first < 0 ? 0 : last - first;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	private void count(int bytes, boolean videoFrame) {
		roll();
		bytesThisSecond += bytes;
		if (videoFrame) {
			framesThisSecond++;
		}
	}

	private void roll() {
		long now = System.currentTimeMillis();
		if (now - secondStart >= 1000) {
			boolean previous = now - secondStart < 2000;
			lastFps = previous ? framesThisSecond : 0;
			lastBytes = previous ? bytesThisSecond : 0;
			framesThisSecond = 0;
			bytesThisSecond = 0;
			secondStart = now;
		}
	}
}
