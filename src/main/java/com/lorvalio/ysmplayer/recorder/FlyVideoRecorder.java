package com.lorvalio.ysmplayer.recorder;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FlyVideoRecorder implements IFlyVideoRecorderController,
		SurfaceHolder.Callback, Camera.PreviewCallback {
	/** Constant defines back camera ID */
	public static final int CAMERA_BACK = 0;
	/** Constant defines front camera ID */
	public static final int CAMERA_FRONT = 1;

	/** Time (ms) before the first check for missing video frames */
	private static final int maxNoFrameTime = 3000;

	/** Log tag */
	private static String TAG = FlyVideoRecorder.class.getName();

	/* Video source, may be UI, camera or other video source */
	private SurfaceView mSurfaceview = null;
	/** The surface holder of the SurfaceView */
	private SurfaceHolder mSurfaceHolder = null;
	/** The camera to capture video */
	private Camera mCamera = null;

	/** The flag indicate whether the surface view has been created */
	private boolean surfaceCreated = false;
	/** The flag indicate whether the camera preview is running or not */
	protected boolean previewRunning = false;
	/** True, request to pause recording internal. */
	protected boolean recorderPaused = false;
	/** The pause start time */
	protected long pauseStartTime = 0;
	/** The total pause time. */
	protected long totalPausedTime = 0;
	/** True, is running recording. */
	protected boolean recorderRunning = false;

	/** wanted video width were set by caller */
	protected int wantedVideoWidth = 480;
	/** wanted video height were set by caller */
	protected int wantedVideoHeight = 480;
	/** The selected frame width for camera frame */
	protected int cameraVideoWidth = 0;
	/** The selected frame height for camera frame */
	protected int cameraVideoHeight = 0;

	/** The target frame width for recording/processing */
	protected int mTargetWidth = wantedVideoWidth;
	/** The target frame height for recording/processing */
	protected int mTargetHeight = wantedVideoHeight;

	/**
	 * Enabled fill screen mode, no wild screen means landscape always has
	 * larger width than height
	 */
	protected boolean wildScreenMode = false;
	/** Scale output size to half */
	protected boolean scaleToHalf = false;
	/** True, not mirror display of front camera */
	protected boolean doNotMirrorFrontCamera = false;
	/** True, request take a snapshot */
	protected boolean requestSnapshot = false;

	/** Current camera id to capture video */
	protected int cameraId = -1;
	/** the preferred Camera's FPS (unit: fps * 1000) */
	protected int cameraMaxFps = 15000;
	/** Current Camera's max zoom value */
	protected int cameraZoomMax = 0;
	/** Current Camera's zoom value */
	protected int cameraCurrentZoom = 0;
	/** Time (ms) of the first processed frame */
	protected long firstFrameTime = -1;
	/** Last frame's Time in Timebase Unit */
	protected int lastFrameInTU = -1;
	/** Internal TimeUnit for one TU Unit */
	protected float timebase = 1000 * 1000 / (cameraMaxFps + 1000);

	/** The cached snapshot data */
	protected byte[] mSnapshotData = null;
	/** The cached frame buffer for Y plane */
	protected byte[] mY = null;
	/** The cached frame buffer for Cb plane */
	protected byte[] mCb = null;
	/** The cached frame buffer for Cr plane */
	protected byte[] mCr = null;

	/** Count for cached camera data buffer */
	protected final int CALLBACK_BUFFER_COUNT = 10;
	/** The camera callback data buffers. */
	protected byte[][] mPreviewCallbackBuffers = null;
	/** Size of the allocated Y plane buffer */
	protected int mTargetYSize = 0;
	/** Multi thread is enabled */
	private boolean useMultiThread = false;
	/** The pool of image data used to high speed pass camera data */
	private LinkedBlockingQueue<byte[]> mCameraDataPool = new LinkedBlockingQueue<byte[]>(
			CALLBACK_BUFFER_COUNT);
	/** Supported color effects */
	protected List<String> mSupportedEffects = null;

	/** Camera preview image format */
	protected int pixelFormat = ImageFormat.NV21;
	/** The screen rotation angle */
	protected int screenRotation = Surface.ROTATION_90;
	/** Current Camera's display rotation angle */
	protected int cameraRotation = 0;
	/** Simulated screen rotation angle */
	protected int simulatedScreenRotation = 0;
	/** True, enable simulated screen rotation */
	protected boolean useSimulatedScreenRotation = false;
	/** If true, crop camera preview frame */
	protected boolean cropVideo = false;

	/** The total frame count */
	protected long totalFrameCount = 0;
	/** The check no frame timer */
	private Timer checkNoFrameTimer = null;

	/** Data receiver to receive data */
	protected IFlyMediaDataReceiver dataReceiver = null;
	/** The message handler */
	private Handler messageHandler = null;
	/** Listener to receive snapshots */
	protected IFlySnapshotListener snapshotListener = null;

	/**
	 * Creates a video recorder that previews into the given SurfaceView
	 * */
	public FlyVideoRecorder(Handler handler, IFlyMediaDataReceiver receiver,
			SurfaceView sView) {
		// Get message handler
		messageHandler = handler;

		// record callback
		dataReceiver = receiver;

		// video view
		mSurfaceview = sView;
		mSurfaceHolder = mSurfaceview.getHolder();
		// Surface callbacks from this holder drive camera open and release.
		mSurfaceHolder.addCallback(this);
	}

	/**
	 * Initialize video recorder
	 * 
	 * @param screenRotation
	 *            : The current screen rotation, constants are defined as:
	 *            Surface.ROTATION_0 = 0; Surface.ROTATION_90 = 1;
	 *            Surface.ROTATION_180 = 2; Surface.ROTATION_270 = 3;
	 */
	@Override
	public boolean initVideoRecorder(int screenRotation) {
		this.setScreenRotation(screenRotation);
		return true;
	}

	/**
	 * Destroy video recorder
	 */
	@Override
	public void destroyVideoRecorder() {
		/** Release current preview camera */
		try {
			// stopPreview releases the camera only while previewRunning. The second null check
			// covers a camera that was opened but never started.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(null);
				mCamera.setPreviewCallback(null);
				this.stopPreview();

				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set snapshot listener
	 * 
	 * @param listener
	 */
	@Override
	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
	}

	/**
	 * Set internal test mode, not used by this recorder
	 * 
	 * @param testMode
	 */
	@Override
	public void setTestMode(int testMode) {
	}

	/**
	 * Swap U/V plane, sub-class can override this function
	 * 
	 * @return true, need swap UV plane
	 */
	protected boolean swapUVPlane() {
		return false;
	}

	/**
	 * True, camera is running.
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return previewRunning;
	}

	/**
	 * Get the color effects supported by the camera.
	 */
	@Override
	public List<String> getSupportedColorEffects() {
		return mSupportedEffects;
	}

	/**
	 * Notify the message type and value to the handler
	 * 
	 * @param messageType
	 * @param messageValue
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

	/**
	 * surfaceChanged callback.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged");
	}

	/**
	 * Surface created callback, start camera capture now.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		surfaceCreated = true;

		// A failed start clears the pending id and reports -22.
		if (cameraId >= 0) {
			if (doStartPreview(cameraId) == false) {
				cameraId = -1;
				// We should notify the error to the user interface handler.
				notifyStatusChange(3, -22);
			}
		}
	}

	/**
	 * Surface destroy callback, stop camera capture now.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		// The camera is released here even when no preview was running, so it never outlives its
		// surface.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			this.stopPreview();

			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
		surfaceCreated = false;
	}

	/**
	 * Set the current screen rotation angle
	 * 
	 * @param rotation
	 *            , screen rotation angle, values are : Surface.ROTATION_0 = 0;
	 *            Surface.ROTATION_90 = 1; Surface.ROTATION_180 = 2;
	 *            Surface.ROTATION_270 = 3;
	 */
	@Override
	public void setScreenRotation(int rotation) {
		this.screenRotation = rotation;
	}

	/**
	 * Enable or disable simulated screen rotation angle
	 * 
	 * @param enable
	 * @param rotation
	 */
	@Override
	public void setSimulatedScreenRotation(boolean enable, int rotation) {
		this.useSimulatedScreenRotation = enable;
		this.simulatedScreenRotation = rotation;

		if (previewRunning && cameraId >= 0) {
			this.cameraRotation = getCameraDisplayOrientation(
					this.useSimulatedScreenRotation ? simulatedScreenRotation
							: screenRotation, cameraId);
		}
		
		updateTargetVideoSize();
	}

	/**
	 * Set frame rate
	 * 
	 * @param fps
	 *            , unit is fps
	 */
	@Override
	public void setCameraFps(int fps) {
		// Values of 1 or less are clamped to 1 fps. The timebase below uses integer division
		// before it is stored as a float. For example, 15 fps gives 1000000 / 16000 = 62 ms and 30
		// fps gives 1000000 / 31000 = 32 ms. The extra 1000 makes the unit a little shorter than
		// one frame period, so the kept rate lands at or just above the requested fps.
		if (fps <= 1) {
			cameraMaxFps = 1000;
		} else {
			cameraMaxFps = fps * 1000;
		}

		// Update timebase : base on seconds
		this.timebase = 1000 * 1000 / (cameraMaxFps + 1000);
	}

	/**
	 * Set camera resolution
	 */
	@Override
	public void setCameraResolution(int w, int h, boolean enabledCrop,
			boolean wildScreenModeEnable) {
		this.cropVideo = enabledCrop;
		this.wildScreenMode = wildScreenModeEnable;

		this.wantedVideoWidth = w;
		this.wantedVideoHeight = h;
		this.cameraVideoWidth = w;
		this.cameraVideoHeight = h;

		updateTargetVideoSize();
	}

	/*
	 * set upload bitrate
	 */
	@Override
	public void setBandwidth(int bitrate) {

	}

	protected void updateTargetVideoSize() {
		// Default orientation is for landscape, such as main record video
		int w = cameraVideoWidth;
		int h = cameraVideoHeight;

		// If cropping, use a square frame
		if (cropVideo) {
			if (w > h) {
				w = h;
			} else {
				h = w;
			}
		}

		int rotation = this.screenRotation;
		if (this.useSimulatedScreenRotation) {
			rotation = this.simulatedScreenRotation;
		}

		// For example, cameraVideo 640x480 with crop becomes 480x480. Uncropped at ROTATION_0
		// without wide mode, it is swapped to 480 wide by 640 high.
		if (wildScreenMode
				|| (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)) {
			// Landscape or wide screen, keep width/height
			mTargetWidth = w;
			mTargetHeight = h;
		} else {
			// Portrait, swap width/height
			mTargetWidth = h;
			mTargetHeight = w;
		}
	}

	@Override
	public int getOutputFrameWidth() {
		// Integer division rounds odd sizes down, so 481 gives 240.
		return scaleToHalf ? (mTargetWidth / 2) : mTargetWidth;
	}

	@Override
	public int getOutputFrameHeight() {
		return scaleToHalf ? (mTargetHeight / 2) : mTargetHeight;
	}

	/**
	 * Start check no frame timer
	 */
	private void startCheckNoFrameTimer() {
		// Any earlier timer is cancelled first, so restarting the preview never leaves two timers
		// running.
		try {
			// Force to stop first
			stopCheckNoFrameTimer();

			// Create timer
			checkNoFrameTimer = new Timer();
			// The first check runs after 3000 ms and later checks every 9000 ms. Each run clears
			// the count, so every check sees only the frames since the previous one. A count of
			// zero while previewing reports -21.
			checkNoFrameTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (previewRunning) {
						if (totalFrameCount <= 0) {
							// We should notify the error to the user interface
							// handler.
							notifyStatusChange(3, -21);
						}
					}

					// Reset for next step
					totalFrameCount = 0;
				}

			}, maxNoFrameTime, maxNoFrameTime * 3);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "startCheckNoFrameTimer failed: " + e.getMessage());
		}
	}

	/**
	 * Stop check no frame timer
	 */
	private void stopCheckNoFrameTimer() {
		if (checkNoFrameTimer != null) {
			checkNoFrameTimer.cancel();
			checkNoFrameTimer = null;
		}
	}

	/**
	 * Create a new thread to process camera data
	 */
	private void startProcessingThread() {
		// The thread ends once previewRunning turns false. The 20 ms poll timeout bounds how long
		// it takes to notice.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("TAG", "Processing thread started!");

				// break until stop preview
				while (previewRunning) {
					// get data from buffer
					byte[] cameraData = getDataFromBuffer();
					if (cameraData != null) {
						// process now
						processCameraData(cameraData);

						// add buffer again
						if (mCamera != null) {
							mCamera.addCallbackBuffer(cameraData);
						}
					}
				}

				Log.i("TAG", "Processing thread stopped!");
			}
		}).start();
	}

	/**
	 * Get a data buffer from buffer pool
	 * 
	 * @return
	 */
	private byte[] getDataFromBuffer() {
		byte[] data = null;

		try {
			data = mCameraDataPool.poll(20, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Put a data buffer to buffer pool
	 * 
	 * @return
	 */
	private boolean putDataToBuffer(byte[] data) {
		boolean isPut = false;
		// The capacity check keeps put from blocking the camera callback thread. The method
		// reports true even if put was interrupted.
		if (mCameraDataPool.remainingCapacity() > 0) {
			try {
				mCameraDataPool.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isPut = true;
		}

		return isPut;
	}

	/**
	 * Gets the current camera identifier
	 * 
	 * @return The current camera identifier or -1 if no camera.
	 */
	@Override
	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Start preview, open the camera specified by the cameraId
	 * 
	 * @return true if succeeded
	 */
	@Override
	public boolean startPreview(int cameraId) {
		boolean result = true;

		if (!previewRunning) {
			// A visible view is taken as having a live surface, even before surfaceCreated has
			// been called.
			if (mSurfaceview.isShown()) {
				surfaceCreated = true;
			}

			// Without a surface, only the id is stored, and surfaceCreated starts the camera
			// later. The result is true in that case.
			if (!surfaceCreated) {
				this.cameraId = cameraId;
			} else {
				result = doStartPreview(cameraId);
			}
		}

		return result;
	}

	/**
	 * Do start camera preview
	 * 
	 * @param cameraId
	 * @return true if the camera was opened and the preview started
	 */
	private boolean doStartPreview(int cameraId) {
		boolean result = false;
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		// The camera size is replaced by the best fit for the wanted size before initCamera runs.
		// Because of this, setCameraResolution values are only a starting point.
		Point bestSize = FlyCameraUtil.getBestFitResolution(cameraId,
				wantedVideoWidth, wantedVideoHeight);
		if (bestSize == null || bestSize.x == 0 || bestSize.y == 0) {
			Log.e(TAG, "Get best fit resolution failed for camera: " + cameraId);
			return result;
		}

		this.cameraVideoWidth = bestSize.x;
		this.cameraVideoHeight = bestSize.y;
		updateTargetVideoSize();

		// Reset internal fields
		totalFrameCount = 0;
		// Zoom is reset before initCamera, so a zoom set earlier is not reapplied after a restart.
		cameraCurrentZoom = 0;

		// To change background, force invalidate
		mSurfaceview.setBackgroundColor(Color.TRANSPARENT);
		mSurfaceview.invalidate();

		if (initCamera(cameraId)) {
			try {
				// Clear camera data buffer pool
				if (useMultiThread) {
					// Frames left over from a previous preview must not be processed against the
					// new size.
					mCameraDataPool.clear();
				}

				// Start preview now.
				mCamera.startPreview();
			} catch (Exception ex) {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}

				Log.e(TAG, "startPreview exception: " + ex.getMessage());
				return result;
			}

			previewRunning = true;
			totalPausedTime = 0;
			requestSnapshot = false;
			result = true;

			// Start check no frame timer
			startCheckNoFrameTimer();

			// Creating a new thread to process camera data
			if (this.useMultiThread) {
				startProcessingThread();
			}
		}

		return result;
	}

	/**
	 * Stop preview, close the camera.
	 */
	@Override
	public void stopPreview() {
		// Resetting firstFrameTime makes the next frame call onBeginProcessCameraData again.
		if (previewRunning) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

			// To change background, force invalidate
			mSurfaceview.setBackgroundColor(Color.BLACK);
			mSurfaceview.invalidate();

			previewRunning = false;
			recorderPaused = false;
			totalPausedTime = 0;
			firstFrameTime = -1;
			lastFrameInTU = -1;
			cameraId = -1;

			// Stop check
			stopCheckNoFrameTimer();
		}
	}

	/**
	 * Request pause video recorder.
	 */
	@Override
	public void pause() {
		if (!recorderPaused) {
			recorderPaused = true;
			pauseStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public void resume(long totalPauseMs) {
		if (recorderPaused) {
			recorderPaused = false;
			// The totalPauseMs argument is not used. The paused time is measured here from
			// pauseStartTime instead.
			totalPausedTime += System.currentTimeMillis() - pauseStartTime;
		}
	}

	@Override
	public void setWrongUVColor(boolean enable) {

	}

	/**
	 * Set camera color effect, such as sepia, antique, etc.
	 */
	@Override
	public void setColorEffect(String effect) {
		Camera mCamera = this.mCamera;
		if (mCamera != null) {
			try {
				Camera.Parameters params = this.mCamera.getParameters();
				if (effect == null) {
					params.setColorEffect(Camera.Parameters.EFFECT_NONE);
				} else {
					params.setColorEffect(effect);
				}
				this.mCamera.setParameters(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public int getCameraMaxZoom() {
		return cameraZoomMax;
	}

	@Override
	public void setCameraZoom(int cameraZoom) {
		// Negative values and values above the max are rejected.
		// The value is stored even without an open camera.
		if (cameraZoom < 0 || cameraZoom > cameraZoomMax) {
			Log.w(TAG, "Unsupported zoom value: " + cameraZoom);
			return;
		}

		cameraCurrentZoom = cameraZoom;
		if (mCamera != null) {
			try {
				Camera.Parameters params = mCamera.getParameters();
				params.setZoom(cameraCurrentZoom);
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the focus area
	 * 
	 * @param focusX
	 * @param focusY
	 * @param focusRange
	 */
	@TargetApi(14)
	public void setCameraFocusArea(int focusX, int focusY, int focusRange) {
		if (Build.VERSION.SDK_INT >= 14 && mCamera != null) {
			try {
				Camera.Parameters params = mCamera.getParameters();
				if (params.getMaxNumFocusAreas() > 0) {

					List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					// Camera.Area uses coordinates from -1000 to 1000, so the focus point and
					// range must already be in that space.
					Rect rect = new Rect(focusX - focusRange, focusY
							- focusRange, focusX + focusRange, focusY
							+ focusRange);
					// 指定一个区域，并设置权重值为600
					Camera.Area areas = new Camera.Area(rect, 600);
					focusAreas.add(areas);
					params.setFocusAreas(focusAreas);
					mCamera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Init camera, create preview and enumerate color effect
	 * 
	 * @param cameraId
	 * @return
	 */
	@TargetApi(14)
	private boolean initCamera(int cameraId) {
		Log.i(TAG, "Enter initCamera: " + cameraId);

		// When called from doStartPreview, mCamera has just been released and set to null, so the
		// camera is always reopened.
		if (cameraId != this.cameraId || mCamera == null) {
			if (mCamera != null) {
				mCamera.release();
			}

			try {
				mCamera = Camera.open(cameraId);
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (Exception ex) {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}

				Log.e(TAG, "setPreviewDisplay exception: " + ex.getMessage());
				return false;
			}

			this.cameraId = cameraId;
		}

		Camera mCamera = this.mCamera;
		boolean result = false;
		try {
			if (mCamera != null) {
				Camera.Parameters params = this.mCamera.getParameters();

				// Print the supported color effect for camera
				mSupportedEffects = params.getSupportedColorEffects();
				if (mSupportedEffects != null) {
					// you can check the supported effect by next statement
					Log.i("Supported Color Effects: ",
							Arrays.toString(mSupportedEffects.toArray()));
				} else {
					Log.w("Supported Color Effects: ", "None");
				}

				// Print the supported Preview format for camera
				List<Integer> supportedPreviewFormats = params
						.getSupportedPreviewFormats();
				if (supportedPreviewFormats != null) {
					Log.i("Supported Preview Format: ",
							Arrays.toString(supportedPreviewFormats.toArray()));

				} else {
					Log.w("Supported Preview Format: ", "None");
				}

				// If wanted video size is NOT set, get best fit video size
				if (cameraVideoWidth == 0 || cameraVideoHeight == 0) {
					// This branch runs only when no size was chosen yet. doStartPreview always
					// fills the camera size first, so there this step is skipped.
					Point bestSize = FlyCameraUtil.getBestFitResolution(params,
							wantedVideoWidth, wantedVideoHeight);
					if (bestSize != null && bestSize.x != 0 && bestSize.y != 0) {
						this.cameraVideoWidth = bestSize.x;
						this.cameraVideoHeight = bestSize.y;
						updateTargetVideoSize();
					} else {
						this.cameraVideoWidth = 0;
						this.cameraVideoHeight = 0;
						this.mCamera.release();
						this.mCamera = null;

						Log.e(TAG, "initCamera failed when get best fit resolution!");
						return result;
					}
				}

				// We must check whether Camera supported pixelFormat we set or
				// not
				boolean supportPixelFormat = false;
				List<Integer> allSupportedPixFormats = params
						.getSupportedPreviewFormats();
				for (Integer fmt : allSupportedPixFormats) {
					Log.i("Supported pixel format: ",
							String.format("%d", fmt));
					if (fmt == pixelFormat) {
						supportPixelFormat = true;
					}
				}
				if (!supportPixelFormat) {
					// Release camera
					this.mCamera.release();
					this.mCamera = null;

					Log.e(TAG, "initCamera failed when get supported formats!");
					return result;
				}

				// Select a suitable fps range
				int selectedMinFps = 0;
				int selectedMaxFps = Integer.MAX_VALUE;
				int maxSupportedFps = 0;
				int minSupportedFps = 0;
				List<int[]> supportedPreviewFpsRanges = params
						.getSupportedPreviewFpsRange();
				// This keeps the narrowest range that still contains cameraMaxFps, because each
				// later match must have a max no larger and a min no smaller. For example, with
				// 15000 wanted, [7500,30000] followed by [15000,15000] ends with [15000,15000].
				for (int[] range : supportedPreviewFpsRanges) {
					if (range.length > 1) {
						if (range[1] <= selectedMaxFps && range[1] >= cameraMaxFps
								&& range[0] >= selectedMinFps
								&& range[0] <= cameraMaxFps) {
							selectedMinFps = range[0];
							selectedMaxFps = range[1];
						}
						if (range[1] > maxSupportedFps) {
							maxSupportedFps = range[1];
							minSupportedFps = range[0];
						}
					}

					// Us log to check all fps range
					Log.i("Supported FPS range: ", Arrays.toString(range));
				}
				// If no range contained the wanted rate, the range with the highest max is used
				// instead. A selected range whose min is 0 also takes its min from that range.
				if (selectedMaxFps == Integer.MAX_VALUE) {
					selectedMaxFps = maxSupportedFps;
				}
				if (selectedMinFps == 0) {
					selectedMinFps = minSupportedFps;
				}
				Log.i(TAG,
						"Selected FPS range: " + selectedMinFps + ">= "
								+ cameraMaxFps + " <=" + selectedMaxFps);

				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes != null && flashModes.contains("off")) {
					params.setFlashMode("off");
				}

				List<String> FocusModes = params.getSupportedFocusModes();
				if (FocusModes != null
						&& FocusModes
								.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}

				// Check zoom supported
				if (params.isZoomSupported()) {
					cameraZoomMax = params.getMaxZoom();
					Log.i(TAG, "Zoom supported: max = " + cameraZoomMax);

					if (cameraCurrentZoom > 0
							&& cameraCurrentZoom <= cameraZoomMax) {
						params.setZoom(cameraCurrentZoom);
					}
				}

				params.setPreviewFormat(pixelFormat);
				params.setPreviewSize(this.cameraVideoWidth,
						this.cameraVideoHeight);
				params.setPreviewFpsRange(selectedMinFps, selectedMaxFps);

				this.cameraRotation = getCameraDisplayOrientation(
						this.screenRotation, cameraId);
				Log.i(TAG, "Camera rotation = "	+ this.cameraRotation
						+ ", Screen rotation = " + this.screenRotation);
				mCamera.setDisplayOrientation(this.cameraRotation);

				// If is simulated screen rotation, we should calculate again
				if (this.useSimulatedScreenRotation) {
					// The preview on screen always uses the real screen rotation set above. The
					// simulated rotation only changes cameraRotation, which decides how frames are
					// rotated in processCameraData.
					this.cameraRotation = getCameraDisplayOrientation(
							this.simulatedScreenRotation, cameraId);
					Log.i(TAG, "Simulated Camera rotation = " + this.cameraRotation
									+ ", Screen rotation = " + this.simulatedScreenRotation);
				}

				// Configure the callback buffers
				int bitsPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
				// The buffer size must match the preview size set above, or every frame fails the
				// length check in onPreviewFrame. NV21 gives 12 bits per pixel, so 640x480 needs
				// 460800 bytes.
				int bufSize = cameraVideoWidth * cameraVideoHeight * bitsPerPixel / 8; 
				mPreviewCallbackBuffers = new byte[CALLBACK_BUFFER_COUNT][bufSize];				
				for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
					mCamera.addCallbackBuffer(mPreviewCallbackBuffers[i]);
				}

				// Receive frames through the callback buffers
				mCamera.setPreviewCallbackWithBuffer(this);
				// Parameters are applied last, after the buffers are queued and the callback is
				// set. The preview itself is started later by doStartPreview.
				mCamera.setParameters(params);
			}

			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Got camera display orientation
	 * 
	 * @param rotation
	 * @param cameraId
	 * @return
	 */
	private int getCameraDisplayOrientation(int rotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int degrees = 0; // When ROTATION_0, Screen is Portrait
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		// The front camera's value is negated because its preview is mirrored. For example, a
		// front camera with orientation 270 at ROTATION_0 gives (360 - 270) % 360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// 左右翻转，中心对称
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// For example, a back camera with orientation 90 at ROTATION_90 gives (90 - 90 + 360)
			// % 360 = 0. A rotation value outside the four constants is treated as 0 degrees.
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Camera preview callback
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Increase frame count
		totalFrameCount++;

		// Snapshot check
		if (requestSnapshot && snapshotListener != null) {
			// The snapshot is taken before the pause and receiver checks, so it still works while
			// paused. The YuvImage wraps the callback buffer itself, and that same buffer is later
			// returned to the camera.
			mSnapshotData = data;
			YuvImage image = new YuvImage(mSnapshotData, pixelFormat,
					cameraVideoWidth, cameraVideoHeight, null);
			requestSnapshot = false;
			snapshotListener.onImageArrived(image, cameraRotation);
		}

		if (recorderPaused) {
			// Every path that does not keep the frame must hand the buffer back with
			// addCallbackBuffer. Only CALLBACK_BUFFER_COUNT buffers exist, and once they are all
			// held the camera stops delivering frames.
			camera.addCallbackBuffer(data);
			return;
		}

		// if we can not deliver data, give up this frame, keep the buffer data
		// empty.
		if (!canReceiverProcessData()) {
			camera.addCallbackBuffer(data);
			return;
		}

		// Drop frames that arrive within the same time unit
		long msTime = System.currentTimeMillis();
		if (firstFrameTime < 0) {
			onBeginProcessCameraData(msTime);

			firstFrameTime = msTime;
		} else {
			// Frames are thinned by time, not by count. Elapsed ms is divided into units of
			// timebase, and only the first frame in each unit is kept. With the default 15 fps,
			// timebase is 62 ms, so a camera that delivers 30 fps has about every second frame
			// dropped.
			int tu = (int) ((msTime - firstFrameTime) / timebase);
			if (tu == lastFrameInTU) {
				camera.addCallbackBuffer(data);
				return;
			}

			lastFrameInTU = tu;
		}

		// we should check the data size is expected or not
		int ySize = cameraVideoWidth * cameraVideoHeight;
		int uvSize = ySize / 4;

		// NV21 holds 12 bits per pixel: a full Y plane plus interleaved VU at a quarter size each.
		// For 640x480 that is 307200 + 2 * 76800 = 460800 bytes. Frames of any other length are
		// logged and returned unprocessed.
		if (data.length != ySize + uvSize * 2) {
			Log.w("onPreviewFrame:", "video frame size not expected: " + data.length);
			Camera.Size cameraSize = camera.getParameters().getPreviewSize();
			Log.w("onPreviewFrame:",
					String.format("video size: %dx%d format: %d", cameraSize.width,
							cameraSize.height, camera.getParameters().getPreviewFormat()));

			camera.addCallbackBuffer(data);
			return;

		}

		// In multi-thread mode the processing thread returns the buffer to the camera after
		// processing it, so it is not returned here.
		if (this.useMultiThread) {
			putDataToBuffer(data);
		} else {			
			processCameraData(data);
			camera.addCallbackBuffer(data);
		}

	} // onPreviewFrame

	/**
	 * This is called on every preview frame; a null dataReceiver throws here.
	 */
	protected boolean canReceiverProcessData() {
		return dataReceiver.canReceiveVideoData();
	}

	protected void onBeginProcessCameraData(long msTime) {
	}

	protected void processCameraData(byte[] cameraData) {
		// Init main parameters
		int targetVideoWidth = cameraVideoWidth;
		if (cropVideo) {
			targetVideoWidth = cameraVideoHeight;
		}
		int targetYSize = targetVideoWidth * cameraVideoHeight;
		int targetCSize = targetYSize / 4;

		// The plane buffers only grow and are reused across frames. Their sizes follow the cropped
		// width: 640x480 with crop gives 230400 Y bytes and 57600 bytes per chroma plane.
		if (mTargetYSize < targetYSize) {
			mY = new byte[targetYSize];
			mCb = new byte[targetCSize];
			mCr = new byte[targetCSize];
			mTargetYSize = targetYSize;
		}

		// Copy cached buffer
		byte[] pY = mY;
		byte[] pCb = mCb;
		byte[] pCr = mCr;

		// NV21/rotation/mirror
		if (pixelFormat == ImageFormat.NV21) {
			// 0:back; 1:front
			if (cameraRotation == 90) {
				boolean cameraMirror = (cameraId == FlyVideoRecorder.CAMERA_FRONT)
						&& !doNotMirrorFrontCamera;
				rotateNV21Degree90ToYuv420(cameraData, pY, pCb, pCr,
						cameraVideoWidth, cameraVideoHeight, cropVideo,	cameraMirror);
			} else if (cameraRotation == 270) {
				boolean cameraMirror = (cameraId == FlyVideoRecorder.CAMERA_FRONT)
						&& !doNotMirrorFrontCamera;
				rotateNV21Degree270ToYuv420(cameraData, pY, pCb, pCr,
						cameraVideoWidth, cameraVideoHeight, cropVideo,	cameraMirror);
			} else {
				boolean cameraMirror = false;
				boolean cameraReverse = false;

				// A front camera at 0 gets a horizontal flip unless doNotMirrorFrontCamera is set. A
				// back camera at 180 gets both a flip and the row reversal below, which together
				// turn the image by 180 degrees.
				if ((cameraId == FlyVideoRecorder.CAMERA_FRONT && cameraRotation == 0
						&& !doNotMirrorFrontCamera)
						|| (cameraId == FlyVideoRecorder.CAMERA_BACK && cameraRotation == 180)) {
					cameraMirror = true;
				}

				// when screen reversed, we should reverse the frame
				cameraReverse = (cameraRotation == 180);

				if (cropVideo) {
					// The chroma planes are passed in Cr, Cb order. This is because
					// cropNV21ToYuv420 writes the first byte of each NV21 pair (V) into its U
					// parameter. The result is that mCr still receives V, matching the rotate
					// calls.
					cropNV21ToYuv420(cameraData, pY, pCr, pCb,
							cameraVideoWidth, cameraVideoHeight,
							cameraVideoHeight, cameraMirror, cameraReverse);
				} else {
					cropNV21ToYuv420(cameraData, pY, pCr, pCb,
							cameraVideoWidth, cameraVideoHeight,
							cameraVideoWidth, cameraMirror, cameraReverse);
				} // if (cropVideo){
			}

			/**
			 * Send framebuffer, rotated frames have width and height swapped
			 */
			if (cameraRotation == 90 || cameraRotation == 270) {
				// A 90 or 270 rotation makes the source height the output width. For example,
				// 640x480 cropped gives 480x480, and uncropped gives 480 wide by 640 high.
				dataReceiver.onRecvVideoData(pY, pCb, pCr, cameraVideoHeight,
						targetVideoWidth);
			} else {
				dataReceiver.onRecvVideoData(pY, pCb, pCr, targetVideoWidth,
						cameraVideoHeight);
			}
		} else {
			Log.e("onPreviewFrame:", "unsupported image format: "
					+ pixelFormat);
		}
	}

	/**
	 * This writes size bytes of src in reverse order, mirroring one row horizontally.
	 */
	protected void reverseCopy(byte[] src, int srcOffset, byte[] target,
			int targetOffset, int size) {
		int srcIndex = srcOffset + size - 1;
		for (int i = 0; i < size; i++) {
			target[targetOffset + i] = src[srcIndex--];
		}
	}

	/**
	 * This rotates the frame clockwise by reading source columns left to right and rows bottom to
	 * top. The output is imageHeight wide and targetImageWidth high. It returns false and writes
	 * nothing when crop is set and the frame is taller than it is wide.
	 */
	protected boolean rotateNV21Degree90ToYuv420(byte[] data, byte[] Y,
			byte[] U, byte[] V, int imageWidth, int imageHeight, boolean crop,
			boolean mirror) {
		// 将矩形顺时针旋转90度
		// 要生成的矩形就是宽高颠倒一下
		// 原矩形的左上角变成，新矩阵的右上角，原矩阵的右上角变成新矩阵的右下角
		int targetImageWidth = imageWidth;
		int imageStartX = 0;
		if (crop) {
			if (imageHeight > imageWidth) {
				return false;
			}
			targetImageWidth = imageHeight;
			// The crop keeps a centered square. For 640x480 it starts at column 80 and takes 480
			// columns.
			imageStartX = (imageWidth - imageHeight) / 2;
		}
		int i = 0;

		if (mirror) {
			// Y
			for (int x = imageStartX + targetImageWidth - 1; x >= imageStartX; x--) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					Y[i] = data[y * imageWidth + x];
					i++;
				}
			}
		} else {
			// Y
			for (int x = imageStartX; x < (imageStartX + targetImageWidth); x++) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					Y[i] = data[y * imageWidth + x]; // y*y_target_width+x;
					i++;
				}
			}
		}

		// UV
		int srcCSize = imageWidth * imageHeight;
		// This is rounded down to even so each read starts on a V byte of a VU pair. The chroma
		// row stride equals the width when the width is even.
		int startUVx = (imageStartX / 2) * 2;
		int srcCHeight = imageHeight / 2;
		int srcCWidth = (imageWidth / 2) * 2;
		int targetCWidth = targetImageWidth / 2;
		// U and V are written to separate planes starting at 0
		i = 0;

		// When mirrored, x starts on the odd U byte, so x - 1 is the V of the same pair.
		if (mirror) {
			// Cr/DataV
			for (int x = targetCWidth * 2 + startUVx - 1; x >= startUVx; x -= 2) {
				for (int y = srcCHeight - 1; y >= 0; y--) {
					V[i] = data[srcCWidth * y + srcCSize + x - 1];
					U[i] = data[srcCWidth * y + srcCSize + x];
					i++;
				}
			}
		} else {
			// Cr/DataV
			for (int x = startUVx; x < targetCWidth * 2 + startUVx; x += 2) {
				for (int y = srcCHeight - 1; y >= 0; y--) {
					V[i] = data[srcCWidth * y + srcCSize + x];
					U[i] = data[srcCWidth * y + srcCSize + x + 1];
					i++;
				}
			}
		}

		return true;
	}

	/**
	 * This is the counter-clockwise version: columns are read right to left and rows top to
	 * bottom. Mirroring reverses the column order.
	 */
	protected boolean rotateNV21Degree270ToYuv420(byte[] data, byte[] Y,
			byte[] U, byte[] V, int imageWidth, int imageHeight, boolean crop,
			boolean mirror) {
		int targetImageWidth = imageWidth;
		int imageStartX = 0;
		if (crop) {
			if (imageHeight > imageWidth) {
				return false;
			}
			targetImageWidth = imageHeight;
			imageStartX = (imageWidth - imageHeight) / 2;
		}
		int i = 0;

		if (mirror) {
			// Y
			for (int x = imageStartX; x < (imageStartX + targetImageWidth); x++) {
				for (int y = 0; y < imageHeight; y++) {
					Y[i] = data[y * imageWidth + x]; // y*y_target_width+x;
					i++;
				}
			}
		} else {
			// Y
			for (int x = imageStartX + targetImageWidth - 1; x >= imageStartX; x--) {
				for (int y = 0; y < imageHeight; y++) {
					Y[i] = data[y * imageWidth + x]; // y*y_target_width+x;
					i++;
				}
			}
		}

		// UV
		int srcCSize = imageWidth * imageHeight;
		int startUVx = (imageStartX / 2) * 2;
		int srcCHeight = imageHeight / 2;
		int srcCWidth = (imageWidth / 2) * 2;
		int targetCWidth = targetImageWidth / 2;
		// U and V are written to separate planes starting at 0
		i = 0;

		if (mirror) {
			// Cr/DataV
			for (int x = startUVx; x < targetCWidth * 2 + startUVx; x += 2) {
				for (int y = 0; y < srcCHeight; y++) {
					V[i] = data[srcCWidth * y + srcCSize + x];
					U[i] = data[srcCWidth * y + srcCSize + x + 1];
					i++;
				}
			}
		} else {
			// Cr/DataV
			for (int x = targetCWidth * 2 + startUVx - 1; x >= startUVx; x -= 2) {
				for (int y = 0; y < srcCHeight; y++) {
					V[i] = data[srcCWidth * y + srcCSize + x - 1];
					U[i] = data[srcCWidth * y + srcCSize + x];
					i++;
				}
			}
		}

		return true;
	}

	/**
	 * Rotate NV21 by 90 degrees, optionally mirrored, then convert it to NV12
	 * 
	 * @param data
	 * @param nv12Data
	 * @param imageWidth
	 * @param imageHeight
	 * @param crop
	 * @param mirror
	 * @return
	 */
	protected boolean rotateNV21Degree90ToNV12(byte[] data, byte[] nv12Data,
			int imageWidth, int imageHeight, boolean crop, boolean mirror) {
		// 将矩形顺时针旋转90度
		// 要生成的矩形就是宽高颠倒一下
		// 原矩形的左上角变成，新矩阵的右上角，原矩阵的右上角变成新矩阵的右下角
		int targetImageWidth = imageWidth;
		int imageStartX = 0;
		if (crop) {
			if (imageHeight > imageWidth) {
				return false;
			}
			targetImageWidth = imageHeight;
			imageStartX = (imageWidth - imageHeight) / 2;
		}
		int iXStep = 1;
		int iYStep = 1;

		// Half scaling keeps every second pixel in both directions. The chroma loops step 4 bytes
		// (two VU pairs) and 2 rows to match.
		if (scaleToHalf) {
			iXStep = 2;
			iYStep = 2;
		}

		int i = 0;
		if (mirror) {
			// Y
			for (int x = imageStartX + targetImageWidth - 1; x >= imageStartX; x -= iXStep) {
				for (int y = imageHeight - 1; y >= 0; y -= iYStep) {
					nv12Data[i++] = data[y * imageWidth + x]; // y*y_target_width+x;
				}
			}
		} else {
			// Y
			for (int x = imageStartX; x < (imageStartX + targetImageWidth); x += iXStep) {
				for (int y = imageHeight - 1; y >= 0; y -= iYStep) {
					nv12Data[i++] = data[y * imageWidth + x]; // y*y_target_width+x;
				}
			}
		}

		// UV
		// 运行到这,i标记的应该是U（V）的真正开始位置
		int srcCSize = imageWidth * imageHeight;
		int startUVx = (imageStartX / 2) * 2;
		int srcCHeight = imageHeight / 2;
		int srcCWidth = (imageWidth / 2) * 2;
		int targetCWidth = targetImageWidth / 2;
		iXStep = 2;
		iYStep = 1;
		if (scaleToHalf) {
			iXStep = 4;
			iYStep = 2;
		}
		if (mirror) {
			// Cr/DataV
			for (int x = targetCWidth * 2 + startUVx - 1; x >= startUVx; x -= iXStep) {
				for (int y = srcCHeight - 1; y >= 0; y -= iYStep) {
					// The output is interleaved and continues right after the Y plane. With
					// swapUVPlane false, the U byte is written first, giving NV12 order.
					if (swapUVPlane()) {
						nv12Data[i] = data[srcCWidth * y + srcCSize + x - 1];
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x];
					} else {
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x - 1];
						nv12Data[i] = data[srcCWidth * y + srcCSize + x];
					}
					i += 2;
				}
			}
		} else {
			// Cr/DataV
			for (int x = startUVx; x < targetCWidth * 2 + startUVx; x += iXStep) {
				for (int y = srcCHeight - 1; y >= 0; y -= iYStep) {
					if (swapUVPlane()) {
						nv12Data[i] = data[srcCWidth * y + srcCSize + x];
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x
								+ 1];
					} else {
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x];
						nv12Data[i] = data[srcCWidth * y + srcCSize + x + 1];
					}
					i += 2;
				}
			}
		}

		return true;
	}

	/**
	 * Rotate NV21 by 270 degrees, optionally mirrored, then convert it to NV12
	 * 
	 * @param data
	 * @param nv12Data
	 * @param imageWidth
	 * @param imageHeight
	 * @param crop
	 * @param mirror
	 * @return
	 */
	protected boolean rotateNV21Degree270ToNV12(byte[] data, byte[] nv12Data,
			int imageWidth, int imageHeight, boolean crop, boolean mirror) {
		int targetImageWidth = imageWidth;
		int imageStartX = 0;
		if (crop) {
			if (imageHeight > imageWidth) {
				return false;
			}
			targetImageWidth = imageHeight;
			imageStartX = (imageWidth - imageHeight) / 2;
		}
		int i = 0;

		if (mirror) {
			// Y
			for (int x = imageStartX; x < (imageStartX + targetImageWidth); x++) {
				for (int y = 0; y < imageHeight; y++) {
					nv12Data[i++] = data[y * imageWidth + x]; // y*y_target_width+x;
				}
			}
		} else {
			// Y
			for (int x = imageStartX + targetImageWidth - 1; x >= imageStartX; x--) {
				for (int y = 0; y < imageHeight; y++) {
					nv12Data[i++] = data[y * imageWidth + x]; // y*y_target_width+x;
				}
			}
		}

		// UV
		// 运行到这,i标记的应该是U（V）的真正开始位置
		int srcCSize = imageWidth * imageHeight;
		int startUVx = (imageStartX / 2) * 2;
		int srcCHeight = imageHeight / 2;
		int srcCWidth = (imageWidth / 2) * 2;
		int targetCWidth = targetImageWidth / 2;

		if (mirror) {
			// Cr/DataV
			for (int x = startUVx; x < targetCWidth * 2 + startUVx; x += 2) {
				for (int y = 0; y < srcCHeight; y++) {
					if (swapUVPlane()) {
						nv12Data[i] = data[srcCWidth * y + srcCSize + x];
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x
								+ 1];
					} else {
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x];
						nv12Data[i] = data[srcCWidth * y + srcCSize + x + 1];
					}
					i += 2;
				}
			}
		} else {
			// Cr/DataV
			for (int x = targetCWidth * 2 + startUVx - 1; x >= startUVx; x -= 2) {
				for (int y = 0; y < srcCHeight; y++) {
					if (swapUVPlane()) {
						nv12Data[i] = data[srcCWidth * y + srcCSize + x - 1];
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x];
					} else {
						nv12Data[i + 1] = data[srcCWidth * y + srcCSize + x - 1];
						nv12Data[i] = data[srcCWidth * y + srcCSize + x];
					}
					i += 2;
				}
			}
		}

		return true;
	}

	/**
	 * This copies rows unrotated, keeping a centered strip targetWidth wide. It only handles
	 * frames no taller than they are wide; otherwise it returns false with the planes untouched.
	 */
	protected boolean cropNV21ToYuv420(byte[] data, byte[] Y, byte[] U,
			byte[] V, int imageWidth, int imageHeight, int targetWidth,
			boolean mirror, boolean reverse) {
		// to keep y/u/v order, we need copy by manual
		boolean result = false;
		if (imageHeight <= imageWidth) {
			// crop one time
			int targetImageWidth = targetWidth;
			int targetImageHeight = imageHeight;
			int imageStartX = (imageWidth - targetWidth) / 2;
			int iDstIdx = 0;
			// Reverse writes the source rows from the bottom of the target upward, which flips the
			// image vertically.
			if (reverse)
				iDstIdx = targetImageHeight - 1;

			for (int i = 0; i < targetImageHeight; i++) {
				if (mirror) {
					reverseCopy(data, i * imageWidth + imageStartX, Y,
							iDstIdx * targetImageWidth, targetImageWidth);
				} else {
					System.arraycopy(data, i * imageWidth + imageStartX, Y, 
							iDstIdx * targetImageWidth, targetImageWidth);
				}
				
				if (reverse){
					iDstIdx--;
				}else{
					iDstIdx++;
				}
			}

			int srcCSize = imageWidth * imageHeight;
			int startUVx = (imageStartX / 2) * 2;
			int targetCWidth = targetImageWidth / 2;
			int targetCHeight = targetImageHeight / 2;
			// An interleaved chroma row holds imageWidth bytes: width/2 pairs of VU.
			int srcUVWidth = imageWidth;
			int destUVWidth = targetCWidth * 2;

			// Cb Cr
			iDstIdx = 0;
			int iStartIJ = 0;
			// In reverse mode j counts down from the last chroma row. The stop bound is never
			// reached in that direction, so the loop ends through the break at j < 0.
			if (reverse) {
				iStartIJ = targetCHeight - 1;
			}
			int iStopIJ = iStartIJ + targetCHeight;
			for (int j = iStartIJ; j < iStopIJ;) {
				if (mirror) {
					for (int i = startUVx + destUVWidth - 2; i >= startUVx; i -= 2) {
						// With swapUVPlane false, the first byte of each pair goes to U and the
						// second to V.
						if (swapUVPlane()) {
							U[iDstIdx] = data[j * srcUVWidth + srcCSize + i	+ 1];
							V[iDstIdx] = data[j * srcUVWidth + srcCSize + i];
						} else {
							U[iDstIdx] = data[j * srcUVWidth + srcCSize + i];
							V[iDstIdx] = data[j * srcUVWidth + srcCSize + i	+ 1];
						}
						iDstIdx++;
					}

				} else {
					for (int i = startUVx; i < startUVx + destUVWidth; i += 2) {
						if (swapUVPlane()) {
							U[iDstIdx] = data[j * srcUVWidth + srcCSize + i
									+ 1];
							V[iDstIdx] = data[j * srcUVWidth + srcCSize + i];
						} else {
							U[iDstIdx] = data[j * srcUVWidth + srcCSize + i];
							V[iDstIdx] = data[j * srcUVWidth + srcCSize + i	+ 1];
						}
						iDstIdx++;
					}
				}
				if (reverse) {
					j--;
					if (j < 0) {
						break;
					}				
				} else {
					j++;
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * This halves in place. The write index never passes the read index, so no source byte is
	 * overwritten before it is read. For example, 640x480 becomes 76800 Y bytes followed by 38400
	 * chroma bytes.
	 */
	void scaleNV12ToHalf(byte[] data, int imageWidth, int imageHeight) {
		int i = 0;

		for (int y = 0; y < imageHeight; y += 2) {
			for (int x = 0; x < imageWidth; x += 2) {
				data[i++] = data[y * imageWidth + x];
			}
		}

		int srcCSize = imageWidth * imageHeight;
		int srcCHeight = imageHeight / 2;
		// Every second chroma row and every second UV pair are kept, stepping 4 bytes per pair.
		for (int y = 0; y < srcCHeight; y += 2) {
			for (int x = 0; x < imageWidth; x += 4) {
				data[i++] = data[srcCSize + y * imageWidth + x];
				data[i++] = data[srcCSize + y * imageWidth + x + 1];
			}
		}
	}

	@Override
	public void setScaleOutputSizeToHalf(boolean scaleToHalf) {
		this.scaleToHalf = scaleToHalf;
	}

	@Override
	public void setNotMirrorFrontCamera(boolean doNotMirrorFrontCamera) {
		this.doNotMirrorFrontCamera = doNotMirrorFrontCamera;
	}

	/**
	 * Start recording
	 */
	@Override
	public boolean startRecording() {
		boolean result = true;
		// This only fails when a surface exists but the preview is stopped. Without a surface it
		// always succeeds.
		if (surfaceCreated && !previewRunning) {
			Log.e(TAG, "Please start preview first!");
			result = false;
		} else {
			recorderRunning = true;
		}

		return result;
	}

	/**
	 * Stop recording
	 */
	@Override
	public void stopRecording() {
		// Clearing firstFrameTime makes the next kept frame restart the time units.
		totalPausedTime = 0;
		firstFrameTime = -1;
		lastFrameInTU = -1;
		recorderRunning = false;
	}

	/**
	 * Take a snapshot from video recorder, must call setSnapshotListener firstly.
	 */
	@Override
	public void takeSnapshot() {
		requestSnapshot = true;
	}
}
