/*
 * Part of the stand-in for the native "audiomixer" library: reads a song file into 16-bit
 * little-endian PCM. WAV (RIFF, PCM 8 or 16 bit) and raw .pcm (44100 Hz stereo 16-bit).
 */
package audiomixer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

final class PcmSource {
	final byte[] pcm;
	final int sampleRate;
	final int channels;

	private PcmSource(byte[] pcm, int sampleRate, int channels) {
		this.pcm = pcm;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	int msToBytes(long ms) {
		return (int) (ms * sampleRate / 1000) * channels * 2;
	}

	long bytesToMs(long bytes) {
		return bytes * 1000 / (sampleRate * channels * 2L);
	}

	// null when the file is missing or not a supported format
	static PcmSource open(String uri) {
		if (uri == null) {
			return null;
		}
		File file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			if (file.getName().toLowerCase().endsWith(".pcm")) {
				return new PcmSource(data, 44100, 2);
			}
			return parseWav(data);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static PcmSource parseWav(byte[] data) {
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || bb.getInt(0) != 0x46464952 || bb.getInt(8) != 0x45564157) { // RIFF, WAVE
			return null;
		}
		int channels = 0, rate = 0, bits = 0;
		int pos = 12;
		while (pos + 8 <= data.length) {
			int id = bb.getInt(pos), size = bb.getInt(pos + 4), body = pos + 8;
			if (id == 0x20746d66) { // "fmt "
				int format = bb.getShort(body) & 0xffff;
				channels = bb.getShort(body + 2);
				rate = bb.getInt(body + 4);
				bits = bb.getShort(body + 14);
				if (format != 1 && format != 0xfffe) {
					return null;
				}
			} else if (id == 0x61746164 && channels > 0 && rate > 0) { // "data"
				int len = Math.min(size, data.length - body);
				if (bits == 16) {
					byte[] pcm = new byte[len / 2 * 2];
					System.arraycopy(data, body, pcm, 0, pcm.length);
					return new PcmSource(pcm, rate, channels);
				} else if (bits == 8) {
					byte[] pcm = new byte[len * 2];
					for (int i = 0; i < len; i++) {
						pcm[2 * i + 1] = (byte) ((data[body + i] & 0xff) - 128);
					}
					return new PcmSource(pcm, rate, channels);
				}
				return null;
			}
			pos = body + size + (size & 1);
		}
		return null;
	}

	// Copy of pcm[off, off+len) with the volume in percent applied
	static byte[] scale(byte[] pcm, int off, int len, int percent) {
		byte[] out = new byte[len];
		System.arraycopy(pcm, off, out, 0, len);
		if (percent != 100) {
			for (int i = 0; i + 1 < len; i += 2) {
				int s = (short) ((out[i] & 0xff) | (out[i + 1] << 8)) * percent / 100;
				s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
				out[i] = (byte) s;
				out[i + 1] = (byte) (s >> 8);
			}
		}
		return out;
	}
}
