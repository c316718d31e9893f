/*
 * Declares the camera-side operations a recorder drives. These cover setting up and tearing down
 * the recorder, and camera settings such as fps, resolution, zoom, colour effects, rotation and
 * bitrate. They also cover preview by camera id, pause and resume with the accumulated pause time,
 * starting and stopping recording, and snapshots reported to an IFlySnapshotListener.
 */
package com.lorvalio.ysmplayer.recorder;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

/**
 * Camera capture and encoding as the recorders drive it.
 */
public interface IFlyVideoRecorderController {

	boolean initVideoRecorder(int screenRotation);

	void destroyVideoRecorder();

	void setSnapshotListener(IFlySnapshotListener listener);

	void setTestMode(int testMode);

	List<String> getSupportedColorEffects();

	void setColorEffect(String effect);

	void setScreenRotation(int rotation);

	void setSimulatedScreenRotation(boolean enable, int rotation);

	void setCameraFps(int fps);

	void setCameraResolution(int w, int h, boolean enabledCrop, boolean wildScreenModeEnable);

	void setBandwidth(int bitrate);

	int getOutputFrameWidth();

	int getOutputFrameHeight();

	int getCameraId();

	boolean startPreview(int cameraId);

	void stopPreview();

	void pause();

	void resume(long totalPauseMs);

	void setWrongUVColor(boolean enable);

	int getCameraMaxZoom();

	void setCameraZoom(int cameraZoom);

	void setScaleOutputSizeToHalf(boolean scaleToHalf);

	void setNotMirrorFrontCamera(boolean doNotMirrorFrontCamera);

	boolean startRecording();

	void stopRecording();

	void takeSnapshot();
}
