/*
 * Probes the device's audio stack and stores the findings in an AudioInfo, while severity tracks
 * the outcome. startTest runs the steps in a fixed order that the later steps rely on.
 * getStaticAudioInfo sets the recorder minimum buffer size that testRecording uses.
 * getAudioCodecInfo sets the AAC encoder name that testAacEncoding opens. Each step writes
 * severity directly on trouble, and startTest returns whatever value it holds at the end. The
 * encoding step feeds silent PCM through MediaCodec with offerEncoder and drains the output with
 * getEncoder.
 */
package com.lorvalio.ysmplayer.test;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.lorvalio.ysmplayer.FlyMediaUtils;
import com.lorvalio.ysmplayer.utils.SimpleLogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioEncodingTest {

	private AudioInfo audioInfo;
	private SimpleLogUtil logger;
	private int sampleRate = 0;
	private int channelCount = 0;
	private int bitrate = 0;
	private int severity = 0; // 0: ok, 1: warning, 2: error
	private String mimeType = "";

	public AudioEncodingTest() {
		audioInfo = new AudioInfo();
		logger = new SimpleLogUtil("AudioTest");
		// Defaults shared by the steps: 44100 Hz, two channels for the encoder (recording uses
		// mono), 128000 bit/s and the AAC MIME type.
		sampleRate = 44100;
		channelCount = 2;
		bitrate = 128000;
		severity = 0;
		mimeType = "audio/mp4a-latm";
	}

	public SimpleLogUtil getLogger() {
		return logger;
	}

	public int getSeverity() {
		return severity;
	}

	public AudioInfo getAudioInfo() {
		return audioInfo;
	}

	public int startTest() {
		getStaticAudioInfo();
		getAudioCodecInfo();
		// Each source is opened and read separately; their results are appended to audioInfo in
		// this order, for sources whose recording starts.
		testRecording(MediaRecorder.AudioSource.MIC);
		testRecording(MediaRecorder.AudioSource.CAMCORDER);
		testAacEncoding();
		return severity;
	}

	public void stopTest() {
	}

	private int getStaticAudioInfo() {
		logger.info("Enter getStaticAudioInfo.");
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// -1 and -2 are the ERROR and ERROR_BAD_VALUE returns; any other value is stored as the
		// minimum size in bytes.
		if (-2 == minBufferSize || -1 == minBufferSize) {
			logger.error("AudioRecord.getMinBufferSize return: %d",
					minBufferSize);
			severity = 2;
		} else {
			audioInfo.setRecorderMinBufferSize(minBufferSize);
		}

		minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (-2 == minBufferSize || -1 == minBufferSize) {
			logger.error("AudioTrack.getMinBufferSize return: %d",
					minBufferSize);
			severity = 2;
		} else {
			audioInfo.setPlayerMinBufferSize(minBufferSize);
		}

		boolean isBluetoothConnected = FlyMediaUtils.isBluetoothConnected();
		audioInfo.setIsBluetoothConnected(isBluetoothConnected);

		return severity;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	private int getAudioCodecInfo() {
		// MediaCodecList needs API 16; on older devices nothing is recorded and severity is
		// returned unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			logger.info("Enter getAudioCodecInfo.");

			List<String> audioMediaEncoderInfo = new ArrayList<String>();
			List<String> audioMediaDecoderInfo = new ArrayList<String>();
			MediaCodecInfo aacEncoderInfo = null;
			
			int numCodecs = MediaCodecList.getCodecCount();
			boolean foundAacEncoder = false;
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

				// Builds a description of the form name [ type1, type2, ] with a trailing comma
				// after every type.
				String codecDescribe = codecInfo.getName();
				String[] supportedTypes = codecInfo.getSupportedTypes();
				if (null != supportedTypes) {
					codecDescribe += " [ ";
					for (String type : supportedTypes) {
						codecDescribe += type + ", ";
					}
					codecDescribe += "]";
				}
				// Every codec, audio or not, goes into one of the two lists by isEncoder; among
				// encoders, only the first one that supports mimeType is kept as the AAC encoder.
				if (codecInfo.isEncoder()) {
					if (!foundAacEncoder) {
						String[] types = codecInfo.getSupportedTypes();
						for (int j = 0; j < types.length; j++) {
							if (types[j].equals(mimeType)) {
								aacEncoderInfo = codecInfo;
								foundAacEncoder = true;
								break;
							}
						}
					}
					audioMediaEncoderInfo.add(codecDescribe);
				} else {
					audioMediaDecoderInfo.add(codecDescribe);
				}
			}

			String[] encoderInfoArray = new String[audioMediaEncoderInfo.size()];
			String[] decoderInfoArray = new String[audioMediaDecoderInfo.size()];
			audioInfo
					.setAudioMediaEncoderInfo(audioMediaEncoderInfo.toArray(encoderInfoArray));
			audioInfo
					.setAudioMediaDecoderInfo(audioMediaDecoderInfo.toArray(decoderInfoArray));

			try {
				if (null != aacEncoderInfo) {
					audioInfo
							.setAacEncoderName(aacEncoderInfo.getName());

					// The codec is created once by name and once by MIME type, and the name each
					// path resolves to is stored; getCodecInfo exists only from API 18, so older
					// devices store toString instead.
					MediaCodec mediaCodec = MediaCodec.createByCodecName(
							aacEncoderInfo.getName());
					if (null == mediaCodec) {
						logger
								.error(
										"MediaCodec.createByCodecName return null: %s",
										aacEncoderInfo.getName());
						severity = 2;
					} else {
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							audioInfo.setAacMediaCodecInfoByName(mediaCodec
									.toString());
						} else {
							audioInfo.setAacMediaCodecInfoByName(mediaCodec
									.getCodecInfo().getName());
						}
						mediaCodec.release();
					}
				}

				// Runs even when the scan found no AAC encoder, so lookup by type is an
				// independent second check.
				MediaCodec mediaCodec = MediaCodec
						.createEncoderByType(mimeType);
				if (null == mediaCodec) {
					logger.error("MediaCodec.createEncoderByType return null: %s", mimeType);
					severity = 2;
				} else {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
						audioInfo.setAacMediaCodecInfoByType(mediaCodec.toString());
					} else {
						audioInfo.setAacMediaCodecInfoByType(mediaCodec.getCodecInfo().getName());
					}
					mediaCodec.release();
				}
			} catch (Exception ex) {
				// A throw from either create call counts as an error for the whole test.
				logger.error("Get MediaCodec failed: %s", ex.getMessage());
				severity = 2;
			}
		}

		return severity;
	}

	private int testRecording(int audioSource) {
		logger.info("Enter getAudioCodecInfo: audioSource=%d", audioSource);
		AudioRecord audioRecorder = null;

		try {
			audioRecorder = new AudioRecord(audioSource,
					sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					audioInfo.getRecorderMinBufferSize());
			int state = audioRecorder.getState();
			if (state != AudioRecord.STATE_INITIALIZED) {
				logger.error("new AudioRecord failed with state: " + state);
				severity = 2;
			} else {
				// Each read asks for half the minimum buffer size; with a minimum of 4096 bytes,
				// three reads of 2048 bytes are made.
				int len = audioInfo.getRecorderMinBufferSize() / 2;
				int off = 0;
				byte[] audioData = new byte[len];
				Integer[] bufferSizes = new Integer[3];
				boolean startOK = true;
				try {
					audioRecorder.startRecording();
				} catch (IllegalStateException ex) {
					logger.error("AudioSource " + audioSource
							+ " startRecording Exception: " + ex.getMessage());
					severity = 2;
					startOK = false;
				}
				
				// Reads happen only if startRecording succeeded; each return value, a byte count
				// or an error code, is kept in bufferSizes.
				for (int i = 0; startOK && i < bufferSizes.length; i++) {
					int ret = 0;
					ret = audioRecorder.read(audioData, off, len);
					if (ret == AudioRecord.ERROR_INVALID_OPERATION || ret == AudioRecord.ERROR_BAD_VALUE) {
						logger.error("AudioSource " + audioSource
								+ " read failed with error: " + ret);
						severity = 2;
					}
					bufferSizes[i] = ret;
				}

				// Results are stored only when recording started, so a source that failed to start
				// adds no entry.
				if (startOK) {
					audioInfo.addRecorderFirstThreeBufferSizes(audioSource,
							bufferSizes);
					
					try {
						audioRecorder.stop();
					} catch (IllegalStateException ex) {
						logger.error("AudioSource " + audioSource
								+ " stop Exception: " + ex.getMessage());
						severity = 2;
					}
				}
			}
		} catch (IllegalArgumentException ex) {
			logger.error("AudioSource " + audioSource + " Exception: "
					+ ex.getMessage());
			severity = 2;
		} finally {
			// Releases the recorder on every path once it has been constructed, including state
			// and read failures.
			if (null != audioRecorder)
				audioRecorder.release();
		}

		return severity;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private int testAacEncoding() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			logger.info("Enter testAacEncoding.");

			MediaCodec mediaCodec = null;
			try {
				// Prefers the encoder found by name in getAudioCodecInfo; if configuring it
				// throws, severity becomes 1 and an encoder chosen by MIME type is tried instead.
				mediaCodec = MediaCodec.createByCodecName(audioInfo
						.getAacEncoderName());

				MediaFormat format = MediaFormat.createAudioFormat(mimeType,
						sampleRate, channelCount);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE,
						MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				try {
					mediaCodec.configure(format, null, null,
							MediaCodec.CONFIGURE_FLAG_ENCODE);
				} catch (Exception ex) {
					logger.warn("mediaCodec.configure exception 1: " + ex.getMessage());
					severity = 1;
					mediaCodec.release();
					// The first codec is released before it is replaced, so only one instance is
					// held at a time.
					mediaCodec = MediaCodec.createEncoderByType(mimeType);
					mediaCodec.configure(format, null, null,
							MediaCodec.CONFIGURE_FLAG_ENCODE);
				}
			} catch (Exception ex) {
				logger.error("mediaCodec.configure exception 2: " + ex.getMessage());
				severity = 2;
			}

			// Input is 1024 zero bytes, which is silent PCM, offered 100 times; ret becomes true
			// once any drain returns real encoded data.
			byte[] inPcmData = new byte[1024];
			int num = 100;
			boolean ret = false;
			// Encoding time covers the 100 offer/drain rounds from start and is stored only if
			// none of them throws.
			long start = System.currentTimeMillis();
			try {
				mediaCodec.start();
				while (num-- > 0) {
					offerEncoder(mediaCodec, inPcmData);
					ret = getEncoder(mediaCodec) || ret;
				}
				long end = System.currentTimeMillis();
				audioInfo.setEncodingTime(end - start);
				mediaCodec.stop();
			} catch (Exception ex) {
				logger.error("mediaCodec.configure exception: " + ex.getMessage());
				severity = 2;
			} finally {
				if (null != mediaCodec) {
					mediaCodec.release();
				}
			}

			// No non-empty output in 100 rounds is a warning, not an error.
			if (!ret) {
				logger.warn("mediaCodec.encoding falied!");
				severity = 1;
			}
		}

		return severity;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private boolean getEncoder(MediaCodec mediaCodec) {
		boolean ret = false;
		try {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// The first dequeue waits up to 20 microseconds; the loop then drains any further
			// ready buffers without waiting.
			int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 20);

			while (outputIndex >= 0) {
				int size = bufferInfo.size;

				// Codec-config buffers only mark that AAC configuration data was seen; only
				// non-empty regular buffers count as encoded output.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					audioInfo.setAacSpsFound(true);
				} else if (size > 0) {
					ret = true;
				}

				// Every dequeued buffer is released so the codec can reuse it.
				mediaCodec.releaseOutputBuffer(outputIndex, false);
				outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			}
		} catch (Exception ex) {
			logger.error("offerEncoder exception: " + ex.getMessage());
			severity = 2;
		}

		return ret;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private void offerEncoder(MediaCodec mediaCodec, byte[] inPcmData) {
		try {
			int inputIndex;
			ByteBuffer inputByteBuffer;

			ByteBuffer[] inputByteBuffers = mediaCodec.getInputBuffers();

			// Does not wait: if no input buffer is free, this round's data is skipped.
			inputIndex = mediaCodec.dequeueInputBuffer(0);
			if (inputIndex >= 0) {
				inputByteBuffer = inputByteBuffers[inputIndex];
				inputByteBuffer.clear();
				inputByteBuffer.put(inPcmData);

				// Wall-clock milliseconds are scaled to the microseconds MediaCodec expects; the
				// size is the position after put, 1024 bytes here.
				long pts = System.currentTimeMillis();

				mediaCodec.queueInputBuffer(inputIndex, 0,
						inputByteBuffer.position(), pts * 1000, 0);
			}
		} catch (Exception ex) {
			logger.error("offerEncoder exception: " + ex.getMessage());
			severity = 2;
		}
	}
}
