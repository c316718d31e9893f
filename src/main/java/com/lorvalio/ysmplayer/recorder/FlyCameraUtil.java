package com.lorvalio.ysmplayer.recorder;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Camera look-ups. Facing values: 0 back, 1 front (Camera.CameraInfo).
 */
public final class FlyCameraUtil {

	private static final String TAG = "FlyCameraUtil";

	private FlyCameraUtil() {
	}

	public static boolean hasCamera(int facing) {
		return findCamera(facing) >= 0;
	}

	public static int findFrontFacingCamera() {
		return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static int findBackFacingCamera() {
		return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the camera for its parameters and releases it again; null on failure.
	 */
	public static Point getBestFitResolution(int cameraId, int wantedW, int wantedH) {
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			return getBestFitResolution(camera.getParameters(), wantedW, wantedH);
		} catch (Exception e) {
			Log.e(TAG, "getBestFitResolution failed: " + cameraId + " " + e.getMessage());
			return null;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	/**
	 * The supported preview size nearest to the wanted one: an exact match, else the smallest
	 * difference in pixel count. (0, 0) when the camera lists none.
	 */
	public static Point getBestFitResolution(Camera.Parameters params, int wantedW, int wantedH) {
		Point best = new Point(0, 0);
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes == null) {
			return best;
		}
		long bestDiff = Long.MAX_VALUE;
		for (Camera.Size size : sizes) {
			long diff = Math.abs((long) size.width * size.height - (long) wantedW * wantedH)
					+ Math.abs(size.width - wantedW) + Math.abs(size.height - wantedH);
			if (diff < bestDiff) {
				bestDiff = diff;
				best.set(size.width, size.height);
			}
		}
		return best;
	}
}
