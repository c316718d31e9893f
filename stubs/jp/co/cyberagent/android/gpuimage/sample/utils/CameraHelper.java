// Stand-in for a modified GPUImage 1.x (GL filter library; the published one lacks these members), used by
// com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder, which the app never enables:
// the sample app's camera helper, on android.hardware.Camera.
package jp.co.cyberagent.android.gpuimage.sample.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

	private int lastCameraId;

	public CameraHelper(Activity activity) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public Camera openCamera(int id) {
		lastCameraId = id;
		return Camera.open(id);
	}

	/** Degrees to rotate the preview by for the given screen rotation (Surface.ROTATION_*). */
	public int getCameraDisplayOrientation(Activity activity, int cameraId, int screenRotation) {
		lastCameraId = cameraId;
		return getCameraDisplayOrientationValue(screenRotation);
	}

	/** As getCameraDisplayOrientation, for the camera used last. */
	public int getCameraDisplayOrientationValue(int screenRotation) {
		int degrees = screenRotation == Surface.ROTATION_90 ? 90
				: screenRotation == Surface.ROTATION_180 ? 180 : screenRotation == Surface.ROTATION_270 ? 270 : 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(lastCameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}
}
