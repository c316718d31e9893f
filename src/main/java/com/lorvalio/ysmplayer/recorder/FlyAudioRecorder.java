/*
 * Captures 16-bit mono PCM from the microphone on a thread of its own and hands fixed-size chunks
 * to a data receiver. It can also echo what it hears to an AudioTrack at an adjustable volume.
 * startRecording builds the AudioRecord, and the AudioTrack when echo is on, then starts run() on
 * a new thread. The run() loop reads until recorderRunning turns false and then releases both
 * devices. stopRecording, pause and resume only flip flags that the loop polls, so they return
 * before the thread has acted on them, and status changes reach the caller as messages posted to
 * the supplied Handler.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.FlyMediaUtils;

public class FlyAudioRecorder implements Runnable {
	
	private final static String TAG = "FlyAudioRecorder";
	
	/**
	 * recorderRunning asks the loop to keep going, while threadRunning stays true until the thread
	 * has released its devices, so isRunning covers both the startup and the shutdown window.
	 */
	private volatile boolean recorderRunning = false;
	private volatile boolean threadRunning = false;
	private volatile boolean recorderPaused = false;
	/**
	 * Pause bookkeeping: the first read after a pause that lands on a chunk boundary arms
	 * dropCountAfterResume, and the loop discards that many reads once resumed.
	 */
	private boolean firstLoopAfterPause = true;
	private int dropCountAfterResume = 0;
	
	private AudioRecord audioRecorder = null;
	private AudioTrack audioTrack = null;
	private boolean enableAudioTrack = false;
	private int sampleRate = 44100;
	/**
	 * Replaced by the AudioRecord minimum buffer size in initRecorderInternally; run() uses half
	 * of it as the chunk size handed to the receiver.
	 */
	private int bufSize = 4096;
	/**
	 * Percent gain applied to the echo only, kept within 0..200 by setVolume; at 100 the samples
	 * pass unchanged.
	 */
	private int recorderVolume = 100;
	
	private Handler messageHandler = null;
	protected IFlyMediaDataReceiver dataReceiver = null;

	public FlyAudioRecorder(Handler messageHandler, IFlyMediaDataReceiver dataReceiver) {
		super();
		this.messageHandler = messageHandler;
		this.dataReceiver = dataReceiver;
	}
	
	/**
	 * Only stores the rate; the device is created later, when startRecording calls
	 * initRecorderInternally.
	 */
	public boolean initRecorder(int sampleRate) {
		this.sampleRate = sampleRate;
		return true;
	}
	
	public boolean initRecorder(){
		return true;
	}
	
	public void setSampleRate(int sampleRate){
		this.sampleRate = sampleRate;
	}
	
	/**
	 * Returns false when the minimum buffer size query reports an error. It tries the MIC source
	 * first and falls back to CAMCORDER when MIC throws or does not reach STATE_INITIALIZED. An
	 * existing recorder is released first so that a repeated call does not hold two devices.
	 */
	public boolean initRecorderInternally() {
		boolean ret = false;
		
		if(audioRecorder != null) {
			Log.w(TAG, "initRecorder: already initialized! force release.");
			audioRecorder.release();
			audioRecorder = null;
		}
		
		int recBufSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if((AudioRecord.ERROR_BAD_VALUE == recBufSize) || (AudioRecord.ERROR == recBufSize)){
			return false;
		}
		
		bufSize = recBufSize;
		
		try {
			audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize);
			if(audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				ret = true;
			} else {
				Log.e(TAG, "create AudioRecord failed with mic: " + audioRecorder.getState());
				audioRecorder.release();
				audioRecorder = null;
			}
		} catch (IllegalArgumentException e) {	//参数错误
			Log.e(TAG, "startRecording::Open MIC failed: " + e.getMessage());
			audioRecorder = null;
		}
		
		try {
			// The fallback runs only when the MIC attempt left audioRecorder null.
			if(audioRecorder == null) {
				audioRecorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufSize);
				if(audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
					ret = true;
				} else {
					Log.e(TAG, "create AudioRecord failed with camorder: " + audioRecorder.getState());
					audioRecorder.release();
					audioRecorder = null;
					return false;
				}
			}
		} catch (IllegalArgumentException e) {	//参数错误
			Log.e(TAG, "startRecording::Open CamOrder failed: " + e.getMessage());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Creates the echo player only if none exists, sized to the larger of the record buffer and
	 * the AudioTrack minimum. It plays on the voice-call stream while Bluetooth is connected and
	 * on the music stream otherwise.
	 */
	private boolean initPlayerInternally() {
		boolean ret = false;
		if(audioTrack != null) {
			Log.w(TAG, "initPlayer: already inited!");
			ret = true;
		} else {
			try {
				int minSize = AudioTrack.getMinBufferSize(
						sampleRate, 
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				int wantedSize = Math.max(bufSize, minSize);
				
				if(FlyMediaUtils.isBluetoothConnected()) {
					audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
							sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, wantedSize,
							AudioTrack.MODE_STREAM);
				}
				else {
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, wantedSize,
							AudioTrack.MODE_STREAM);
				}
				
				Log.i(TAG, "initPlayer: " + String.format("minSize=%d", wantedSize));
				ret = true;
			} catch(IllegalArgumentException e) {
				Log.e(TAG, "initPlayer failed: " + e.getMessage());
				ret = false;
			}
		}
		return ret;
	}
	
	/** 打开或关闭耳返 */
	public synchronized boolean enableMicEcho(boolean enable) {
		if(enable) {
			//redirect to speaker
			if(isRunning() && (audioTrack == null)) {
				if(!initPlayerInternally()) {
					return false;
				} else {
					audioTrack.play();
				}
			}
			enableAudioTrack = true;
		} else {
			enableAudioTrack = false;
		}
		return true;
	}
	
	/** 是否开启耳返 */
	public boolean isMicEchoEnabled() {
		return enableAudioTrack;
	}
	
	/** 是否正在录音 */
	public boolean isRunning() {
		return recorderRunning || threadRunning;
	}
	
	/** 开始录音 */
	public boolean startRecording() {
		boolean ret = true;
		// If a recording is already running, nothing happens and true is returned.
		if(!isRunning()) {
			//1.初始化recorder
			if(!initRecorderInternally()) {
				ret = false;
			}
			//2. 查看耳返，初始化相应的播放器
			else if(enableAudioTrack && !initPlayerInternally()) {
				// If the echo player cannot be built, the recorder just created is released so
				// that nothing is left open.
				if(audioRecorder != null) {
					audioRecorder.release();
					audioRecorder = null;
				}
				ret = false;
			}
			else {
				//3. 开始录音线程
				recorderRunning = true;
				threadRunning = true;
				Thread recorderThread = new Thread(this);
				recorderThread.start();
				ret = true;
			}
		}
		return ret;
	}
	
	/** 停止录音 */
	public void stopRecording() {
		// Only requests the stop; the loop finishes its current read, then stops and releases the
		// devices and posts the final status itself. Clearing the pause keeps a later start from
		// beginning paused.
		recorderRunning = false;
		recorderPaused = false;
	}
	
	/** 用于暂停录音。此调用不会导致录音线程的结束 */
	public boolean pause() {
		// Repeated calls while already paused leave the drop state as it is.
		if(!recorderPaused) {
			recorderPaused = true;
			firstLoopAfterPause = true;
			dropCountAfterResume = 0;
		}
		return true;
	}
	
	/** 用于恢复已暂停的录音 */
	public void resume() {
		recorderPaused = false;
	}
	
	/** 设置扬声器中放出的声音大小 */
	public void setVolume(int volume) {
		// For example, 250 becomes 200 and -5 becomes 0.
		if (volume < 0) {
			volume = 0;
		} else if (volume > 200) {
			volume = 200;
		}
		recorderVolume = volume;
	}
	
	/** 获取录音缓冲区大小，单位是字节 */
	public int getAudioOutputBuffer() {
		return bufSize;
	}
	
	@Override
	public void run() {
		int noAudioBufLen = bufSize / 2;		//size of each chunk sent to the encoder
		byte[] buff = new byte[noAudioBufLen];	
		int readBufPos = 0;
		// readBufPos and readBufLen track how much of the current chunk is filled; each read asks
		// only for the remainder, so a chunk goes out once exactly noAudioBufLen bytes have built
		// up.
		int readBufLen = noAudioBufLen;			//left to read data len
		boolean firstError = true;
		int readSize = 0;
		
		threadRunning = true;
		try {
			audioRecorder.startRecording(); //Exception
			if(enableAudioTrack && (audioTrack != null)) {
				audioTrack.play();
			}
			
		} catch (IllegalStateException e) {
			// If starting the device throws, the loop is skipped, but the cleanup below still runs
			// and the final status is still posted.
			notifyStatusChange(3, -1);
			System.out.println("Start audio recorder exception: " + e.getMessage());
			recorderRunning = false;
		}
		
		if(recorderRunning) {
			notifyStatusChange(1, 0);
		}
		
		while(recorderRunning) {
			// 获取录音数据
			readSize = audioRecorder.read(buff, readBufPos, readBufLen);
			// A negative result is reported only once per thread run, and the loop then sleeps 100
			// ms and retries, so a lasting error is polled about ten times a second.
			if(readSize < 0) {
				System.out.println("Audio recorder read error: " + readSize);
				if(firstError) {
					firstError = false;
					notifyStatusChange(3, -20);
				}
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e) {}
				continue;
			}
			
			//如果暂停录音，恢复后有可能读到以前的数据，这里要自己缓存一下
			if(recorderPaused) {
				// Trace: a pause arriving mid-chunk lets reads keep filling until that chunk is
				// sent. The next read, at the boundary, arms three drops and is stored, and every
				// later read is discarded with a 5 ms sleep. After resume, three more reads are
				// discarded and the chunk restarts at offset 0.
				if(firstLoopAfterPause) {
					//在数据块起始处记下恢复后要丢弃的块数
					if(readBufLen == noAudioBufLen) {
						firstLoopAfterPause = false;
						dropCountAfterResume = 3;
					}
				}
				else {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Log.w(TAG, e.getMessage());
					}
					continue;
				}
			}
			else {
				if (dropCountAfterResume > 0) {
					--dropCountAfterResume;
					readBufPos = 0;
					readBufLen = noAudioBufLen;
					continue;
				}
			}
			
			int readStart = readBufPos; // where the bytes just read are
			readBufLen -= readSize;
			readBufPos += readSize;
			
			//数据读满了，送到编码器并重新开始读取
			if(readBufLen<=0) {
				sendDataToEncoder(buff, readBufPos);
				
				readBufPos = 0;
				readBufLen = noAudioBufLen;
			}
			
			//播放到扬声器输出
			if(enableAudioTrack && (audioTrack != null)) {
				// The echo is a copy of the bytes just read, so the volume leaves the recording as it is
				byte[] echo = java.util.Arrays.copyOfRange(buff, readStart, readStart + readSize);
				if(recorderVolume != 100) {
					changeAudioVolume(echo);
				}
				int trackWriteLen = audioTrack.write(echo, 0, readSize);
				if ((trackWriteLen == AudioTrack.ERROR_INVALID_OPERATION) ||
					(trackWriteLen == AudioTrack.ERROR_BAD_VALUE)) {
					Log.e(TAG, "write data failed: " + trackWriteLen);
				}
			}
		}
		
		// The recorder is stopped before it is released. The track is released under the same lock
		// enableMicEcho takes, and threadRunning is cleared last so that isRunning stays true
		// until both devices are gone.
		try {
			audioRecorder.stop();
			if ((audioTrack != null) && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
			    audioTrack.stop();
			}
		} catch (IllegalStateException e) {
			System.out.println("Stop audio recorder exception: " + e.getMessage());
		}
		if(audioRecorder != null) {
			audioRecorder.release();
		}
		audioRecorder = null;
		synchronized (this) {
			if(audioTrack != null) {
				audioTrack.release();
			}
			audioTrack = null;
			
			threadRunning = false;
		}
		notifyStatusChange(2, 0);
		Log.i(TAG, "recorder thread exit.");
	}

	/**
	 * Without a Handler the status is silently dropped.
	 */
	protected void notifyStatusChange(int statusCode, int value) {
		if (messageHandler != null) {
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(2);
			stMessage.setMessageType(statusCode);
			stMessage.setIntValue(value);
			Message message = messageHandler.obtainMessage();
			message.obj = stMessage;
			messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Reads the buffer as little-endian signed 16-bit samples, scales each by recorderVolume/100
	 * and clamps it to ±32767. For example, at volume 150 a sample of 30000 becomes 45000 and is
	 * clamped to 32767; at volume 50 a sample of -1000 becomes -500.
	 */
	protected void changeAudioVolume(byte[] buffer) {
		if (recorderVolume != 100) {
			short intSample = 0;
			int mm = 0;
			float fVol = (float)recorderVolume / 100.0f;
			
			for(int i = 0; i < buffer.length; i += 2) {
				intSample = (short)(((short)buffer[i+1] & 0xff) << 8);
				intSample |= ((short)buffer[i] & 0xff);
				
				mm = (int)(intSample * fVol);
				if(mm < -32767){
					mm = -32767;
				}
				else if(mm > 32767) {
					mm = 32767;
				}
				intSample = (short)(mm);
				//volume
				buffer[i] = (byte)(intSample&0xff);
				buffer[i+1] = (byte)((intSample&0xff00)>>8);
			}
		}
	}
	
	/** 数据送到编码器 */
	protected void sendDataToEncoder(byte[] buff, int length) {
		// Hands the raw PCM chunk straight to dataReceiver; subclasses override this to redirect
		// it.
		dataReceiver.onRecvAudioData(buff, length);
	}
}
