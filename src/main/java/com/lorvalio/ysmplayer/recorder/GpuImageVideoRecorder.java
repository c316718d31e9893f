/*
 * Drives an Android camera through a GPUImage GL pipeline and hands filtered RGBA frames to an
 * IFlyMediaDataReceiver for recording. A fixed pool of three direct byte buffers circulates
 * between the current GPUImage filter and a background processing thread. The filter fills a
 * buffer and calls onReadPixelData, which queues it; the thread drains filled buffers from the
 * same queue, passes them to the receiver and offers them back to the filter. Frames are dropped
 * while paused, before the receiver reports a start time, or when two land in the same time slot
 * derived from the requested frame rate. initVideoRecorder must run before sizing or preview
 * calls, because they use the GPUImage and camera helpers it creates.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;
import com.lorvalio.ysmplayer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.IVideoDataReceiver;
import jp.co.cyberagent.android.gpuimage.sample.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.sample.utils.CameraHelper;

public class GpuImageVideoRecorder implements IVideoDataReceiver, IFlyVideoRecorderController {
	private static String TAG = GpuImageVideoRecorder.class.getName();

	protected GPUImage mGPUImage;
	
	protected CameraHelper mCameraHelper;

    protected GPUImageFilter mFilter;
    
    protected GPUImageFilter mDefaultFilter;
    
    protected GPUImageFilter mFilterToSwitch;
	
    protected CameraLoader mCamera;
    
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

	/**
	 * Read by the processing thread as its loop condition; stopPreview clears it and then joins
	 * that thread.
	 */
	protected volatile boolean previewRunning = false;

	private Thread processingThread = null;

	protected boolean recorderPaused = false;

	protected long pauseStartTime = 0;

	protected boolean recorderRunning = false;

	/**
	 * Capacity of the pool; the queue is bounded to this, so put blocks when three buffers are
	 * already queued.
	 */
	protected final int BYTE_BUFFER_SIZE = 3;
	
	protected Map<String, GPUImageFilter> mSupportedFilters = new HashMap<String, GPUImageFilter>();  

	/**
	 * Holds both idle buffers waiting to be handed to the filter and filled frames waiting for the
	 * processing thread; onReadPixelData puts filled buffers here and getImageBufferFromPool takes
	 * them.
	 */
	protected LinkedBlockingQueue<ByteBuffer> mByteBufferPool = new LinkedBlockingQueue<ByteBuffer>(BYTE_BUFFER_SIZE);
	
	/**
	 * True while the current filter owns the circulating buffers; while false,
	 * getImageBufferFromPool returns null and returnImageBuffer parks buffers in the pool instead
	 * of giving them to the filter.
	 */
	protected volatile boolean canOfferBufferToFilter = false;
	
	
	protected int wantedVideoWidth = 480;

	protected int wantedVideoHeight = 480;

	protected int cameraVideoWidth = 0;

	protected int cameraVideoHeight = 0;

	protected int mSourceWidth = wantedVideoWidth;

	protected int mSourceHeight = wantedVideoHeight;
	
	protected int mTargetWidth = wantedVideoWidth;
	
	protected int mTargetHeight = wantedVideoHeight;
	
	protected boolean wildScreenMode = false;

	protected int cameraId = -1;

	/**
	 * Upper frame rate in thousandths of a frame per second, the unit Android camera fps ranges
	 * use; 15000 means 15 fps.
	 */
	protected int cameraMaxFps = 15000;
	
	protected int cameraZoomMax = 0;
	
	protected int cameraCurrentZoom = 0;

	/**
	 * -1 until the first accepted frame after a preview start or recording stop; after that, the
	 * timestamp that slot numbering counts from.
	 */
	protected long firstFrameTime = -1;

	/**
	 * Index of the last accepted time slot, used to drop a second frame that lands in the same
	 * slot.
	 */
	protected int lastFrameInTU = -1;

	/**
	 * Width of one time slot in timestamp units, computed with integer division before widening to
	 * float: 1000000 / (15000 + 1000) = 62.
	 */
	protected float timebase = 1000000 / (cameraMaxFps + 1000);

	protected IFlyMediaDataReceiver dataReceiver = null;
	
	protected Handler messageHandler = null;
	
	private SurfaceView mSurfaceview = null;
	
	private Activity mActivity = null;	
	
	protected int screenRotation = Surface.ROTATION_90;
	
	/**
	 * Camera rotation reported with each frame when simulated screen rotation is on; refreshed in
	 * setSimulatedScreenRotation and setUpCamera.
	 */
	protected int simulatedCameraRotation = 0;

	protected int simulatedScreenRotation = Surface.ROTATION_0;

	protected boolean useSimulatedScreenRotation = false;

	protected boolean cropVideo = false;

	protected long totalFrameCount = 0;

	/**
	 * Passed to the receiver with every frame; updateTargetVideoSize sets it true for landscape or
	 * wide-screen output and false otherwise.
	 */
	protected boolean mirrorImage = false;
	
	public GpuImageVideoRecorder(Handler msgHandler, Activity activity, IFlyMediaDataReceiver receiver, SurfaceView sView){
		super();		
		messageHandler = msgHandler;
		dataReceiver = receiver;
		mSurfaceview = sView ;
		mActivity = activity;
		// Filters are built from the activity's lookup drawables at construction, before
		// initVideoRecorder runs; their map keys are the effect names setColorEffect accepts.
		setupFilters();
	}

	private void setupFilters() {
	        mSupportedFilters.put("lookup_amatorka", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_amatorka));
	        mSupportedFilters.put("lookup_2475", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2475));
	        mSupportedFilters.put("lookup_2476", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2476));
	        mSupportedFilters.put("lookup_2478", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2478));
	        mSupportedFilters.put("lookup_2479", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2479));
	        mSupportedFilters.put("lookup_2480", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2480));
	        mSupportedFilters.put("lookup_2481", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2481));
	        mSupportedFilters.put("lookup_2482", GPUImageFilterTools.createLookupFilter(mActivity, R.drawable.lookup_2482));
	    }


	@Override
	public boolean initVideoRecorder(int screenRotation) {
		 setScreenRotation(screenRotation);
		 // Creates the GPU pipeline on the given surface view, which must be a GLSurfaceView or
		 // the cast throws ClassCastException; registering this object as receiver routes
		 // read-back pixels to onReadPixelData.
		 mGPUImage = new GPUImage(mActivity);
	     mGPUImage.setGLSurfaceView((GLSurfaceView)mSurfaceview);
	     mGPUImage.setVideoDataReceiver(this);
	     // The filter GPUImage starts with is kept as the default that setColorEffect(null)
	     // restores.
	     mFilter = mDefaultFilter = mGPUImage.getFilter();
	     mFilterToSwitch = null;
	     mCameraHelper = new CameraHelper(mActivity);
	     mCamera = new CameraLoader();
		 return true;
	}

	@Override
	public void destroyVideoRecorder() {

	}

	@Override
	public void setSnapshotListener(IFlySnapshotListener mListener) {

	}

	@Override
	public void setTestMode(int mode) {

	}

	public boolean isRunning() {
		return previewRunning;
	}
	
	/**
	 * Does nothing without a handler; otherwise it wraps the type and value in a status message
	 * that is sent asynchronously on the handler's thread.
	 */
	protected void notifyStatusChange(int messageType, int messageValue) {
		if (messageHandler != null) {
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(1);
			stMessage.setMessageType(messageType);
			stMessage.setIntValue(messageValue);
			Message msg = messageHandler.obtainMessage();
			msg.obj = stMessage;
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void setScreenRotation(int screenRotation) {
		this.screenRotation = screenRotation;
	}

	@Override
	public void setSimulatedScreenRotation(boolean useSimulated,
			int rotation) {
		useSimulatedScreenRotation = useSimulated;
		simulatedScreenRotation = rotation;
		
		// Recomputes the reported camera rotation only while a camera is open; otherwise
		// setUpCamera computes it when the camera starts.
		if (useSimulatedScreenRotation && previewRunning && cameraId >=0) {
			simulatedCameraRotation = mCameraHelper.getCameraDisplayOrientationValue(simulatedScreenRotation);
			Log.i(TAG, "Simulated CameraRotation: " + simulatedCameraRotation + " ScreenRotation:" + simulatedScreenRotation);
		}
		
		updateTargetVideoSize();
	}

	@Override
	public void setCameraFps(int fps) {
		// Rates of 15 or below all map to 15 fps; for example, 30 becomes 30000 and gives a
		// timebase of 1000000 / 31000 = 32.
		if (fps <= 15) {
			cameraMaxFps = 15000;
		} else {
			cameraMaxFps = fps * 1000; /* FPS is in "thousands"*/
		}		
		timebase = 1000000 / (cameraMaxFps + 1000);
	}

	@Override
	public void setCameraResolution(int width, int height, boolean crop,
			boolean wildScreen) {
		cropVideo = crop;
		wildScreenMode = wildScreen;
		wantedVideoWidth = width;
		wantedVideoHeight = height;
		// The requested size also seeds the camera size, so setUpCamera skips its own resolution
		// query; startPreview then replaces it with the best fit.
		cameraVideoWidth = width;
		cameraVideoHeight = height;
		// updateTargetVideoSize calls into mGPUImage, so initVideoRecorder must have run first;
		// the pool is reallocated only while preview is stopped.
		updateTargetVideoSize();
        allocByteBufferPool();
	}

	@Override
	public void setBandwidth(int kiloBytes) {
		/* not used */
	}
	
	/**
	 * Derives the target size reported to callers and the source size GPUImage reads back. For a
	 * 640x480 camera without crop at ROTATION_90, target is 640x480 with mirroring and source is
	 * 640x480. At ROTATION_0, target and source both become 480x640. With cropping, 640x480 first
	 * becomes 480x480.
	 */
	protected void updateTargetVideoSize() {
		int width = cameraVideoWidth;
		int height = cameraVideoHeight;
		
		// Crop to a square using the shorter side.
		if (cropVideo) {
			if (width > height) {
				width = height;
			} else {
				height = width;
			}
		}
		
		int orientation = screenRotation;
		if (useSimulatedScreenRotation) {
			orientation = simulatedScreenRotation;
		}
		
		// Switch target width and height only if the screen is in portrait mode
		// so video orientation is landscape by default.
		if (wildScreenMode || (orientation !=  Surface.ROTATION_0 && orientation !=  Surface.ROTATION_180)) {
			mTargetWidth = width;
			mTargetHeight = height;
			mirrorImage = true;
		} else {
			mTargetWidth = height;
			mTargetHeight = width;
			mirrorImage = false;
		}
				
		// Change from the screen point of view to the camera point of view.
		if (!wildScreenMode && (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180)) {
			mSourceWidth = height;
			mSourceHeight = width;
		} else {
			mSourceWidth = width;
			mSourceHeight = height;
		}
		
		mGPUImage.setTargetImageSize(mSourceWidth, mSourceHeight);
	}

	@Override
	public int getOutputFrameWidth() {
		return mTargetWidth;
	}

	@Override
	public int getOutputFrameHeight() {
		return mTargetHeight;
	}

	/**
	 * Allocates three direct RGBA buffers of width*height*4 bytes each for the current source
	 * size; 480x480 gives 921600 bytes. It is skipped while preview runs, so buffers held by the
	 * filter are not replaced.
	 */
	private void allocByteBufferPool() {	
		if (!previewRunning) {
			mByteBufferPool.clear();
			Log.w(TAG, "allocByteBufferPool size=" + mSourceWidth + "x" + mSourceHeight);
	        for (int index = 0; index < BYTE_BUFFER_SIZE; index++) {
	        	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mSourceWidth*mSourceHeight*4);
	        	byteBuffer.order(ByteOrder.nativeOrder());
	        	try {
	        		mByteBufferPool.put(byteBuffer);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
	        }
		}
	}
	
	/**
	 * Buffers are handed to the filter before the thread starts, so frames can be read back at
	 * once. The loop applies any pending filter switch between frames. On exit it reclaims every
	 * buffer from the filter, so the pool is full for the next start.
	 */
	private void startProcessingThread() {
		offerImageBuffersToCurrentFilter();
		processingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("TAG", "Processing thread started!");
				while (previewRunning) {
					if (mFilterToSwitch != null) {
						doSwitchFilter();
					}
					processByteBuffer(getImageBufferFromPool());
				}
				takebackAllImageByteBuffersFromCurrentFilter();
				Log.i("TAG", "Processing thread stopped!");
			}
		});
		processingThread.start();
	}

	/**
	 * Waits at most 20 ms for a filled buffer. Returns null on timeout, on interruption, or while
	 * the filter does not hold buffers, so the loop can recheck previewRunning and pending
	 * switches.
	 */
	protected ByteBuffer getImageBufferFromPool() {
		ByteBuffer byteBuffer = null;
		try {
			if (canOfferBufferToFilter) {
				byteBuffer = mByteBufferPool.poll(20, TimeUnit.MILLISECONDS);
			}
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		return byteBuffer;
	}
	
	/**
	 * Gives a consumed or dropped buffer back to the current filter, or into the pool while the
	 * filter does not own buffers; with no filter, the buffer is kept nowhere.
	 */
	protected void returnImageBuffer(ByteBuffer byteBuffer) {
		if (mFilter != null) {
			if (canOfferBufferToFilter) {
				mFilter.offerImageByteBuffer(byteBuffer);
			} else {
				try {
					mByteBufferPool.put(byteBuffer);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}			
			}	        
		}
	}

	/**
	 * Moves every pooled buffer to the filter and then raises the flag; a pool holding fewer than
	 * three buffers only logs a warning, and the buffers present are still offered.
	 */
	protected void offerImageBuffersToCurrentFilter() {
		if (mFilter != null){
			if (mByteBufferPool.size() < BYTE_BUFFER_SIZE) {
				Log.w(TAG, "Buffer pool corrupted: size=" + mByteBufferPool.size());
			}
			
			ByteBuffer img = mByteBufferPool.poll();
			while (img != null) {
				mFilter.offerImageByteBuffer(img);
				img = mByteBufferPool.poll();
			}
			
	        canOfferBufferToFilter = true;
		}
	}	
	
	/**
	 * Clears the flag first, so buffers returned meanwhile go to the pool, then drains the filter
	 * until it has none left.
	 */
	protected void takebackAllImageByteBuffersFromCurrentFilter() {
		if (mFilter != null) {
			canOfferBufferToFilter = false;
			ByteBuffer img = mFilter.takeImageByteBuffer();
			while (img != null) {
				try {				
					mByteBufferPool.put(img);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				
				img = mFilter.takeImageByteBuffer();
			}
			
			Log.i(TAG, "After takeback buffers: size=" + mByteBufferPool.size());
		}		
	}
	
	/**
	 * Null means no frame arrived within the poll timeout and is ignored. The receiver gets the
	 * backing array with the source size; the buffer is recirculated right after the call, so the
	 * receiver must be finished with the array by the time it returns.
	 */
	protected void processByteBuffer(ByteBuffer byteBuffer) {
		if (byteBuffer != null) {
            // A rotation is only passed on when a simulated screen rotation is in use.
            int currentRotationValue = 0;
            if (useSimulatedScreenRotation) {
            	currentRotationValue = simulatedCameraRotation;
            }

			dataReceiver.onRecvVideoDataRGBA(byteBuffer.array(), mSourceWidth, mSourceHeight, mirrorImage, currentRotationValue);
			returnImageBuffer(byteBuffer);
		}
	}
	
	@Override
	public void stopPreview() {
		// The camera is released before the flag drops; joining the thread ensures its final
		// buffer takeback has finished before the timing state is reset.
		if (previewRunning) {
			mCamera.onPause();
			previewRunning = false;
			if (processingThread != null) {
				try {
					processingThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				processingThread = null;
			}
	        recorderPaused = false;
			firstFrameTime = -1;
			lastFrameInTU = -1;
		}
	}

	@Override
	public boolean startPreview(int cameraId) {
		boolean retResult = true;
		if (!previewRunning) {
			// Drops any image GPUImage still holds from a previous run before the camera restarts.
			if (mFilter != null) {
				mGPUImage.deleteImage();
			}
			/* Query the best fit resolution for the requested camera */
			Point size = FlyCameraUtil.getBestFitResolution(cameraId, wantedVideoWidth, wantedVideoHeight);
			// A null or zero-sized result leaves preview stopped and returns false.
			if (size == null || size.x == 0 || size.y == 0) {
				Log.e(TAG, "Get best fit resolution failed for camera: " + cameraId);
				retResult = false;
			} else {
				cameraVideoWidth = size.x;
				cameraVideoHeight = size.y;
				// Size and pool must be settled before the camera opens: setUpCamera uses the
				// camera size, and the filter receives pool buffers when the processing thread
				// starts.
				updateTargetVideoSize();
				allocByteBufferPool();
				this.cameraId = cameraId;

				try {
					// If opening or configuring the camera throws, preview stays off and false is
					// returned, although cameraId has already been recorded.
					mCamera.onResume(cameraId);        
				} catch (Exception e) {
					e.printStackTrace();
					retResult = false;
				}
				if (retResult) {
					previewRunning = true;
					startProcessingThread();
				}
			}			
		}
		
		return retResult;
	}

	@Override
	public void pause() {
		// onReadPixelData drops frames while paused; repeated pause calls keep the first start
		// time.
		if (!recorderPaused) {
	        recorderPaused = true;
	        pauseStartTime = System.currentTimeMillis();
		}		
	}

	@Override
	public void resume(long videowriterPts) {
		if (recorderPaused) {
	        recorderPaused = false;
		}
	}

	/**
	 * Cycles to the next camera index and reopens it with the existing target size and buffers.
	 */
	public void switchCamera() {
        cameraId = mCamera.switchCamera();
    }
	
	/**
	 * Runs on the processing thread. It reclaims all buffers from the old filter, then on the UI
	 * thread installs the new filter in GPUImage and offers it the pool. Until that UI task runs,
	 * the flag stays false, so polling yields null and returned buffers collect in the pool.
	 */
	private void doSwitchFilter() {
		if (mFilterToSwitch != null) {
			if (mFilter != mFilterToSwitch) {
				takebackAllImageByteBuffersFromCurrentFilter();					
				mFilter = mFilterToSwitch;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGPUImage.setFilter(mFilter);
						offerImageBuffersToCurrentFilter();
					}
				});
			}
			
			mFilterToSwitch = null;
		}
	}
	
	/**
	 * Only records the request; the processing thread applies it, so a switch made while preview
	 * is stopped waits for the next start. A request for the current filter is ignored.
	 */
	public void switchFilterTo(final GPUImageFilter filter) {
		if (filter != null && mFilter != filter) {
			mFilterToSwitch = filter;
		}
	}
	
	/**
	 * Called by the filter with a filled buffer. Every path ends with the buffer either queued for
	 * the processing thread or returned, so all three buffers stay in circulation.
	 */
	@Override
	public void onReadPixelData(ByteBuffer byteBuffer, int width, int height,
			long timestamp) {
		if (recorderPaused) {
			returnImageBuffer(byteBuffer);
			return;
		}
		if (dataReceiver == null || !dataReceiver.canReceiveData()) {
            returnImageBuffer(byteBuffer);
			return;			
		}
		
        // A negative timestamp falls back to wall-clock milliseconds.
        long ts = timestamp < 0 ? System.currentTimeMillis() : timestamp;

        // The first frame is accepted only once the receiver reports a positive start time; that
        // frame then anchors slot numbering.
        if (firstFrameTime < 0) {
            long sTime = dataReceiver.getVideoStartTime();
            if (sTime <= 0) {
                returnImageBuffer(byteBuffer);
                return;
            }
			firstFrameTime = ts;
		} else {
			// Slot index of this frame. With a timebase of 62, frames at 130 and 150 after the
			// first both give slot 2, so the second is dropped; a negative result from a clock
			// going back is dropped too.
			int timeInTimeUnit = (int) ((ts - firstFrameTime) / (timebase));
			if (timeInTimeUnit == lastFrameInTU || timeInTimeUnit < 0) {
                returnImageBuffer(byteBuffer);
				return;
			}
			lastFrameInTU = timeInTimeUnit;

		}
		
		try {
			mByteBufferPool.put(byteBuffer);
		} catch(InterruptedException e) {
			// If the put is interrupted while the queue is full, the buffer goes back to the
			// filter instead.
			returnImageBuffer(byteBuffer);
			e.printStackTrace();
		}
	}

	@Override
	public void onReadYuvData(byte[] yuvData, int width, int height) {
		Log.e(TAG, "onReadYuvData not implemented!");
	}

	@Override
	public boolean canReceiveData() {
		return dataReceiver != null ? dataReceiver.canReceiveData() : false;
	}

	@Override
	public int getCameraMaxZoom() {
		return cameraZoomMax;
	}

	@Override
	public void setCameraZoom(int zoom) {
		Log.e(TAG, "setCameraZoom not implemented!");
	}

	@Override
	public List<String> getSupportedColorEffects() {
		List<String> list = new ArrayList<String>();
		// Names come from a HashMap, so their order follows its iteration and is not fixed.
		for (String key : mSupportedFilters.keySet()) {
			list.add(key);
		}
		return list;
	}

	@Override
	public void setColorEffect(String effectName) {
		// null selects the default filter; an unknown name is logged and leaves the current filter
		// in place.
		GPUImageFilter filter = null;
		if (effectName == null) {
			filter = mDefaultFilter;
		} else {
			filter = mSupportedFilters.get(effectName);
		}
		if (filter != null) {
			Log.i(TAG, "Set color effect: " + effectName);
			switchFilterTo(filter);
		} else  {
			Log.e(TAG, "Color effect not found: " + effectName);
		}
	}

	@Override
	public int getCameraId() {
		return cameraId;
	}

	@Override
	public void setScaleOutputSizeToHalf(boolean scaleToHalf) {
		Log.e(TAG, "Not implemented!");
	}

	@Override
	public void setNotMirrorFrontCamera(boolean notMirror) {
		Log.e(TAG, "Not implemented!");
	}

	@Override
	public boolean startRecording() {
		boolean retResult = true;
		if (!previewRunning) {
			Log.e(TAG, "Please start preview first!");
			retResult = false;
		} else {
			recorderRunning = true;
		}
		
		return retResult;
	}

	@Override
	public void stopRecording() {
		// Resetting timing makes the next accepted frame wait again for the receiver's start time.
		firstFrameTime = -1;
		lastFrameInTU = -1;
		recorderRunning = false;		
	}

	@Override
	public void setWrongUVColor(boolean yes) {
		// Do nothing	
	}

	@Override
	public void takeSnapshot() {
		Log.e(TAG, "Not implemented!");
	}
	
	/**
	 * Holds the open camera and the id it was opened with, on behalf of the outer recorder.
	 */
	private class CameraLoader {

        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;      

        public void onResume(int nCameraId) {
            // A negative id reuses the previous camera, which starts at 0.
            if (nCameraId >= 0) {
                mCurrentCameraId = nCameraId;
            }
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        /**
         * The index wraps with a modulo over the camera count: with two cameras, id 1 goes to 0.
         */
        public int switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
            return mCurrentCameraId;
        }

        @SuppressLint("InlinedApi")
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            Camera.Parameters parameters = mCameraInstance.getParameters();

            // A resolution is queried only when none is set; a failed query returns before the
            // preview size, fps and GPUImage camera are configured.
            if (cameraVideoWidth == 0 || cameraVideoHeight == 0) {
    			Point size = FlyCameraUtil.getBestFitResolution(parameters, wantedVideoWidth, wantedVideoHeight);
    			if (size == null || size.x == 0 || size.y == 0) {
    				Log.e(TAG, "setUpCamera failed when get best fit resolution!");
    				return;
    			}
    			cameraVideoWidth = size.x;
    			cameraVideoHeight = size.y;
    			updateTargetVideoSize();
            }
            
            parameters.setPreviewSize(cameraVideoWidth, cameraVideoHeight);

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            mCameraInstance.setParameters(parameters);

            // FPS management
            int maxFPS = Integer.MAX_VALUE;
            int minFPS = 0;
            int maxSupportedFPS = 0;
            int minSupportedFPS = 0;
            List<int[]> list = parameters.getSupportedPreviewFpsRange();
            for(int[] r : list)
            {
            	if (r.length > 1) {
            		if (r[1] <= maxFPS && r[1] >= cameraMaxFps && r[0] >= minFPS && r[0] <= cameraMaxFps) {
            			maxFPS = r[1];
            			minFPS = r[0];
            		}
            		if (r[1] > maxSupportedFPS) {
            			maxSupportedFPS = r[1];
            			minSupportedFPS = r[0];
            		}
            	}
            	Log.i("Supported FPS range: ", Arrays.toString(r));
            }
            if (maxFPS == Integer.MAX_VALUE) {
            	maxFPS = maxSupportedFPS;
            }

            // A chosen minimum of zero is replaced by the minimum of the range with the highest
            // top.
            if (minFPS == 0) {
            	minFPS = minSupportedFPS;
            }

            parameters.setPreviewFpsRange(minFPS, maxFPS);
            mCameraInstance.setParameters(parameters);
            Log.i(TAG, "Selected FPS range: " + minFPS + "-" + maxFPS);
            int orientation = mCameraHelper.getCameraDisplayOrientation(mActivity, mCurrentCameraId, screenRotation);
            Log.i(TAG, "CameraRotation: " + orientation + " ScreenRotation:" + screenRotation);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front cameras are flipped horizontally in the GPUImage render.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            
            if (useSimulatedScreenRotation) {
        		simulatedCameraRotation = mCameraHelper.getCameraDisplayOrientationValue(simulatedScreenRotation);
        		Log.i(TAG, "Simulated CameraRotation: " + simulatedCameraRotation + " ScreenRotation:" + simulatedScreenRotation);
            }
        }

        /** A safe way to get an instance of the Camera object. */
        private Camera getCameraInstance(final int id) {
            Camera camera = null;
            try {
                camera = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                // cannot get camera or does not exist
                e.printStackTrace();
            }
            return camera;
        }

        private void releaseCamera() {
            // Detaching the preview callback before release stops further frame callbacks to this
            // recorder's pipeline; the reference is then cleared.
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }
	
}
