/*
 * Stand-in for the native "audiomixer" library's file writer behind FlyFilePublisher (a Robolectric
 * shadow of its native methods). Audio-only writers (type 0) write a WAV file of the PCM sent in;
 * audio + video writers write every chunk (PCM, raw and H.264 frames) as the RTMP publisher's
 * stand-in saves them (ShadowFlyRtmpPublisher2's chunk stream); no encoder, no MP4 muxer.
 * Writing waits for the write flag and then drops the set number of ignored audio bytes.
 */
package audiomixer;

import com.lorvalio.ysmplayer.recorder.FlyFilePublisher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(FlyFilePublisher.class)
public class ShadowFlyFilePublisher {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private int type = 0;
	private int sampleRate = 44100, channels = 1, width = 0, height = 0;
	private RandomAccessFile file = null;
	private boolean writeFlag = false, paused = false;
	private int ignoreBytes = 0;
	private long audioBytes = 0, videoStartTimeUs = 0;
	private int frames = 0;

	@Implementation
	protected int n_CreatePublisher(int type) {
		this.type = type;
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected void n_DestroyPublisher(int id) {
		n_CloseFile(id);
	}

	@Implementation
	protected synchronized void n_SetCodecInfo(int id, int sampleRate, int numChannels, int videoWidth, int videoHeight,
			int frameRate, int keyFrameInterval, boolean rotate) {
		this.sampleRate = sampleRate;
		this.channels = numChannels;
		this.width = videoWidth;
		this.height = videoHeight;
	}

	// 0 = opened
	@Implementation
	protected synchronized int n_OpenFile(int id, String name) {
		if (id < 0 || file != null) {
			return -1;
		}
		try {
			file = new RandomAccessFile(name, "rw");
			file.setLength(0);
			file.write(type == 0 ? new byte[44] : ShadowFlyRtmpPublisher2.MAGIC);
		} catch (IOException e) {
			file = null;
			return -2;
		}
		audioBytes = 0;
		frames = 0;
		paused = false;
		videoStartTimeUs = System.currentTimeMillis() * 1000;
		return 0;
	}

	@Implementation
	protected synchronized void n_CloseFile(int id) {
		if (file == null) {
			return;
		}
		try {
			if (type == 0) {
				file.seek(0);
				file.write(wavHeader(sampleRate, channels, (int) (file.length() - 44)));
			}
			file.close();
		} catch (IOException e) {
			// the file keeps what was written
		}
		file = null;
		videoStartTimeUs = 0;
	}

	@Implementation
	protected synchronized void n_SetWriteFlag(int id, int flag) {
		writeFlag = flag != 0;
	}

	@Implementation
	protected synchronized void n_SetAudioIgnoreBytes(int id, int bytes) {
		ignoreBytes = bytes;
	}

	@Implementation
	protected synchronized boolean n_CanWrite(int id) {
		return file != null;
	}

	@Implementation
	protected synchronized boolean n_CanWriteVideo(int id) {
		return file != null && type != 0;
	}

	@Implementation
	protected synchronized void n_Pause(int id) {
		paused = true;
	}

	@Implementation
	protected synchronized void n_Resume(int id, long timestamp) {
		paused = false;
	}

	@Implementation
	protected synchronized void n_SendAudioData(int id, byte[] buff, int length) {
		if (file == null || !writeFlag || paused) {
			return;
		}
		int skip = Math.min(ignoreBytes, length);
		ignoreBytes -= skip;
		write(ShadowFlyRtmpPublisher2.CHUNK_PCM, buff, skip, length - skip);
		audioBytes += length - skip;
	}

	@Implementation
	protected synchronized void n_SendVideoDataNV21(int id, byte[] nv21Data, int stride, int scanline, boolean mirror,
			int orientation) {
		video(ShadowFlyRtmpPublisher2.CHUNK_I420, nv21Data, stride * scanline * 3 / 2);
	}

	@Implementation
	protected synchronized void n_SendVideoData(int id, byte[] y, byte[] u, byte[] v, int w, int h) {
		video(ShadowFlyRtmpPublisher2.CHUNK_I420, y, w * h);
	}

	@Implementation
	protected synchronized void n_SendVideoDataRGBA(int id, byte[] rgba, int w, int h, int orientation, boolean mirror) {
		video(ShadowFlyRtmpPublisher2.CHUNK_I420, rgba, w * h * 4);
	}

	@Implementation
	protected synchronized void n_WriteCompressedVideoData(int id, byte[] data, int length, long pts, boolean key) {
		video(ShadowFlyRtmpPublisher2.CHUNK_H264, data, length);
	}

	@Implementation
	protected synchronized void n_WriteH264VideoHead(int id, byte[] sps, int spsLen, byte[] pps, int ppsLen) {
		if (file != null && type != 0) {
			write(ShadowFlyRtmpPublisher2.CHUNK_H264_HEAD, sps, 0, spsLen);
			write(ShadowFlyRtmpPublisher2.CHUNK_H264_HEAD, pps, 0, ppsLen);
		}
	}

	// ms of audio written
	@Implementation
	protected synchronized long n_GetWriterAudioPts(int id) {
		return audioBytes * 1000 / (sampleRate * channels * 2L);
	}

	@Implementation
	protected synchronized long n_GetVideoStartTime(int id) {
		return videoStartTimeUs;
	}

	// average frames per second since the file was opened
	@Implementation
	protected synchronized int n_GetFps(int id) {
		long ms = System.currentTimeMillis() - videoStartTimeUs / 1000;
		return file == null || ms <= 0 ? 0 : (int) (frames * 1000L / ms);
	}

	private void video(byte type, byte[] data, int length) {
		if (file != null && this.type != 0 && writeFlag && !paused) {
			write(type, data, 0, Math.min(length, data.length));
			frames++;
		}
	}

	private void write(byte chunk, byte[] data, int off, int len) {
		try {
			if (type != 0) {
				file.writeByte(chunk);
				file.writeLong(System.currentTimeMillis() - videoStartTimeUs / 1000);
				file.writeInt(len);
			}
			file.write(data, off, len);
		} catch (IOException e) {
			n_CloseFile(-1);
		}
	}

	// 44-byte header of a 16-bit PCM WAV file
	static byte[] wavHeader(int rate, int channels, int dataLen) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x46464952).putInt(36 + dataLen).putInt(0x45564157).putInt(0x20746d66).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
				.putShort((short) (channels * 2)).putShort((short) 16).putInt(0x61746164).putInt(dataLen);
		return b.array();
	}
}
