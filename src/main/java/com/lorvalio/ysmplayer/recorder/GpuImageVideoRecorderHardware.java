/*
 * Drives hardware recording on top of the camera/GPU recorder. Frames from the superclass arrive
 * in one of two forms. RGBA buffers are queued and later converted to I420 or NV12 in
 * processByteBuffer. Ready I420 arrays go straight to the AvcEncoder. Both frame callbacks check
 * the pause state, receiver readiness and a per-time-unit throttle before anything is encoded.
 * initVideoRecorder creates the encoder and must run before any method that touches mEncoder, and
 * encoding starts and stops together with the preview. Encoded frames and SPS/PPS come back
 * through the EncodedFrameListener callbacks and are passed to the compressed-data receiver.
 */
package com.lorvalio.ysmplayer.recorder;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.YuvTools;

import java.nio.ByteBuffer;

public class GpuImageVideoRecorderHardware extends GpuImageVideoRecorder implements EncodedFrameListener {

	private static String TAG = GpuImageVideoRecorderHardware.class.getName();
	
	private AvcEncoder mEncoder = null;
	private boolean mEncoderRunning = false;
	/**
	 * Scratch output for the colour conversion in processByteBuffer; it is reused for every frame
	 * and only ever grows, in updateTargetVideoSize.
	 */
	private byte[] mYuv = new byte[921600];
	/**
	 * Colour format reported by the encoder after initWriter; processByteBuffer chooses I420 only
	 * for YUV420Planar and NV12 for every other value.
	 */
	private int encoderColorFormat = 0;
	private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
		
	public GpuImageVideoRecorderHardware(Handler handler, Activity activity, IFlyMediaDataReceiver receiver, SurfaceView sView) {
		super(handler, activity, receiver, sView);
		
		// The receiver must also implement IFlyMediaCompressedDataReceiver, otherwise this cast
		// throws ClassCastException at construction.
		compressedDataReceiver = (IFlyMediaCompressedDataReceiver) receiver;
	}
	
	@Override
	public boolean initVideoRecorder(int orientation) {
		boolean ret = false;
		
	    if (super.initVideoRecorder(orientation) == false) {
	        return false;
	    }
	    
        mEncoder = new AvcEncoder();
		// cameraMaxFps is divided by 1000 before it is passed as the rate, the same scaling
		// setupEncoderParam uses; on failure mEncoder stays set but no frame listener is
		// registered.
		if (mEncoder.initWriter(this.wantedVideoWidth, this.wantedVideoHeight, cameraMaxFps / 1000, true) == false) {
			Log.e(TAG, "initWriter failed!");
		}else {
			encoderColorFormat = mEncoder.getColorFormat();
			mEncoder.setFrameListener(this);

			ret = true;
		}
		
	    return ret;
	}
	
	@Override
	public void destroyVideoRecorder() {
		// stopPreview runs first so the encoder file is closed before the superclass tears down
		// and the writer is destroyed.
		stopPreview();
		
	    super.destroyVideoRecorder();
	    
	    this.mEncoder.destroyWriter();
	}
	
	@Override
	public void setCameraFps(int cameraFps) {
		super.setCameraFps(cameraFps);
		
		// Re-sends the target size and cameraMaxFps to the encoder after the superclass has
		// handled the new fps; like setTestMode and setBandwidth, this needs mEncoder from
		// initVideoRecorder.
		setupEncoderParam();
	}
	
	@Override
	public void setTestMode(int value) {
		this.mEncoder.setTestMode(value);
	}
	
    @Override
    public void setBandwidth(int bandwidth) {
        this.mEncoder.setBitrate(bandwidth);
    }
    

	@Override
	protected void updateTargetVideoSize() {
		super.updateTargetVideoSize();
		
		// The buffer grows to four bytes per target pixel when it is smaller: 1280x720 needs
		// 3686400 bytes, so the initial array is replaced, while a smaller target keeps the
		// existing one.
		if (this.mYuv.length < this.mTargetWidth * this.mTargetHeight * 4) {
			this.mYuv = new byte[this.mTargetWidth * this.mTargetHeight * 4];
		}
		
		setupEncoderParam();
	}
	
	
	private void setupEncoderParam() {
		Log.w(TAG, "Encoder target size: " + this.mTargetWidth + "x" + this.mTargetHeight);
		this.mEncoder.setEncoderSize(this.mTargetWidth, this.mTargetHeight, cameraMaxFps / 1000);
	}
	
	public boolean startEncoding(String filename) {
		boolean ret = true;
		// A second start while running is not an error: it only logs and returns true.
		if (this.mEncoderRunning) {
			Log.w(TAG, "Encoder is running...");
		}
		else {
			if (this.mEncoder.open(filename) == false) {
				Log.e(TAG, "Open file failed: " + filename);
				ret = false;
			}
			else {
				this.mEncoderRunning = true;
			}
		}
		
		return ret;
	}
	
	public void stopEncoding() {
		if (this.mEncoderRunning) {
			this.mEncoder.close();
			this.mEncoderRunning = false;
		}
	}
	
	@Override
	public void stopPreview() {
		// Acts only while the preview runs, and closes encoding before the superclass preview
		// stops so no output stays open.
		if (previewRunning) {
			// stop encoder
			stopEncoding();
			
			super.stopPreview();
		}
	}
	
	@Override
	public boolean startPreview(int cameraId) {
		boolean ret = true;
		
		if (previewRunning == false) {
			if (super.startPreview(cameraId)) {
				// Preview and encoding start together; if the encoder cannot open, the preview is
				// stopped again and false is returned.
				if (!startEncoding(null)) {
					stopPreview();
					ret = false;
					Log.e(TAG, "startRecord failed!");
				}
			} else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	@Override
	public void resume(long videoStartTime) {
		// Resuming a recorder that is not paused does nothing; otherwise the encoder start
		// timestamp moves to the new videoStartTime.
		if (this.recorderPaused) {
			super.resume(videoStartTime);
			this.mEncoder.updateStartTimestamp(videoStartTime);
		}
	}

	@Override
	protected void processByteBuffer(ByteBuffer byteBuffer) {
		if (byteBuffer != null) {
			// Rotation is applied only when simulated screen rotation is on; otherwise frames are
			// converted at 0 degrees.
			int degrees = useSimulatedScreenRotation ? simulatedCameraRotation : 0;

			try {
				if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {// formatYUV420P
					YuvTools.RBGAtoYUVI420withRotation(byteBuffer.array(), mSourceWidth, mSourceHeight, mYuv, degrees, mirrorImage);
				} else {// formatNV12
					YuvTools.RBGAtoNV12withRotation(byteBuffer.array(), mSourceWidth, mSourceHeight, mYuv, degrees, mirrorImage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The conversion reads byteBuffer.array(), so the buffer goes back to the pool only
			// after it; a failed conversion still returns the buffer and still offers mYuv.
			returnImageBuffer(byteBuffer);

			mEncoder.offerEncoder(mYuv);
		}
	}

	@Override
	public void onReadPixelData(ByteBuffer bb, int width, int height, long presentationTimeNs) {
		// Every path that does not queue bb hands it back with returnImageBuffer, so dropped
		// frames do not lose pooled buffers.
		if (this.recorderPaused) {
			returnImageBuffer(bb);
		} else if (null != this.dataReceiver && this.dataReceiver.canReceiveData()) {
			long nowTime = System.currentTimeMillis();
			// The first accepted frame waits for a positive start time from the receiver, and
			// frames are dropped until then; that time and the current clock then anchor the
			// encoder start timestamp and firstFrameTime.
			if (0 > this.firstFrameTime) {
				long now = this.dataReceiver.getVideoStartTime();
				if (now <= 0) {
					returnImageBuffer(bb);
					return;
				}

				this.firstFrameTime = nowTime;
				this.mEncoder.setStartTimestamp(now);
			} else {
				// Limits frames to one per timebase unit: if timebase were 40, frames 50 ms and 70
				// ms after the first both map to unit 1, so the second is dropped; a negative unit
				// is dropped too.
				int timeDiffInTU = (int) ((nowTime - this.firstFrameTime) / this.timebase);
				if (timeDiffInTU == this.lastFrameInTU || timeDiffInTU < 0) {
					returnImageBuffer(bb);
					return;
				}
				
				this.lastFrameInTU = timeDiffInTU;
			}
			try {
				// put may block; if it is interrupted, the buffer is returned instead of being
				// lost.
				this.mByteBufferPool.put(bb);
			} catch (InterruptedException e) {
				returnImageBuffer(bb);
				e.printStackTrace();
			}
		}
		else {
			returnImageBuffer(bb);
		}
	}
	
	@Override
	public void onReadYuvData(byte[] i420, int width, int height) {
		// Same checks as onReadPixelData, but the caller owns i420, so dropped frames need no
		// buffer return and accepted ones go to the encoder without conversion.
		if (this.recorderPaused) {
			
		} else if (null != this.dataReceiver && this.dataReceiver.canReceiveData()) {
			long nowTime = System.currentTimeMillis();
			if (0 > this.firstFrameTime) {
				long now = this.dataReceiver.getVideoStartTime();
				if (now <= 0) {
					return;
				}

				this.firstFrameTime = nowTime;
				this.mEncoder.setStartTimestamp(now);
			} else {
				int timeDiffInTU = (int) ((nowTime - this.firstFrameTime) / this.timebase);
				if (timeDiffInTU == this.lastFrameInTU || timeDiffInTU < 0) {
					return;
				}
				
				this.lastFrameInTU = timeDiffInTU;
			}
			
			this.mEncoder.offerEncoder(i420);
		}
	}

	//////////////////////////////////////////////////////////
	// EncodedFrameListener callbacks
	@Override
	public void frameReceived(byte[] outData, int size, long pts, boolean nalu) {
		// Negative presentation times are clamped to 0 before being forwarded.
		if (pts < 0) {
			pts = 0;
		}
		compressedDataReceiver.onRecvCompressedVideoData(outData, size, pts, nalu);
	}

	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		// Missing parameter sets become empty arrays, so the receiver gets length 0 instead of
		// null.
		if (null == sps) {
			sps = new byte[0];
		}
		if (null == pps) {
			pps = new byte[0];
		}
		Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
		compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
	}

	@Override
	public void encodeError(int errorByFrameIdx) {
		// Encoding is stopped before the status change is reported.
		stopEncoding();
		Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorByFrameIdx, errorByFrameIdx));

		notifyStatusChange(3, -10);
	}
}
