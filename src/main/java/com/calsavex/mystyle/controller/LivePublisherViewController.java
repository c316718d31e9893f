/*
 * Wraps one RTMP recorder that previews the camera on a SurfaceView, streams it, and can also save
 * it to a local file. initRecorderView must run first: it tears down any existing recorder, builds
 * a new one from the current width and height and from stored bandwidth, frame rate and audio
 * bitrate settings, and attaches the caller's status and snapshot callbacks. refreshViewSize
 * rereads the camera and resolution preferences and rebuilds the recorder only when either has
 * changed. The recorder and the four publish sizes are static, so every instance and the static
 * file-saving helpers act on whichever recorder was built last. Calls that need a recorder do
 * nothing or return false or zero while none exists.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.fragment.BoxSettingFragment;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

public final class LivePublisherViewController {
    public static final String TAG = "LivePublisherViewController";

    /**
     * Static, so it is shared by all instances and by the static save-to-file methods; it is null
     * before initRecorderView and after destroy.
     */
    private static FlyRtmpRecorder2 rtmpRecorder = null;
    private SurfaceView sView = null;
    private Activity mainActivity = null;
    private IFlyMediaCallback2 iFlyMediaCallback = null;
    private IFlySnapshotListener iFlySnapshotListener = null;
    /**
     * Display sizes for the preview that keep the width:height ratio of the capture resolution.
     * They are recomputed in the constructor and in refreshViewSize.
     */
    public static int publishFullScreenWidth = 0;
    public static int publishFullScreenHeight = 0;
    public static int publishNormalWidth = 0;
    public static int publishNormalHeight = 0;
    /**
     * Holds an Android camera facing constant: back is 0 and front is 1. switchCamera toggles
     * between the two, and refreshViewSize may replace it with the stored preference.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Capture resolution handed to the recorder in initRecorderView. refreshViewSize replaces it
     * with the stored "W*H" preference.
     */
    public int width = 640;
    public int height = 480;
    private int placeType;
    private int bandWidth;
    private int fps;

    /**
     * Does not create the recorder. It only derives the preview sizes from the screen's real
     * height. For example, a height of 1080 with the default 640x480 gives a full-screen width of
     * 640/480*1080 = 1440, and a normal size of 720x540.
     */
    public LivePublisherViewController(Activity mainActivity, SurfaceView surfaceView,
                                       IFlyMediaCallback2 iFlyMediaCallback,
                                       IFlySnapshotListener iFlySnapshotListener) {
        this.mainActivity = mainActivity;
        this.sView = surfaceView;
        this.iFlyMediaCallback = iFlyMediaCallback;
        this.iFlySnapshotListener = iFlySnapshotListener;
        publishFullScreenHeight = Utils.getRealSize(mainActivity).y;
        publishFullScreenWidth = (int) (width * 1.0 / height * publishFullScreenHeight);

        publishNormalHeight = publishFullScreenHeight / 2;
        publishNormalWidth = (int) (width * 1.0 / height * publishNormalHeight);
    }

    /**
     * Recreates the recorder with the current resolution and stored settings.
     *
     * @return whether the recorder was initialized
     */
    public boolean initRecorderView() {
        // Holds the lock of LivePlayerViewController's class object while the shared static
        // recorder is replaced.
        synchronized (LivePlayerViewController.class) {
            // Stops the engine and any file saving and releases the old recorder before its
            // reference is overwritten.
            destroy();

            // Uses hardware encoding on every platform except the one Constants.isYunOS detects.
            boolean hardEncode = !Constants.isYunOS();
            rtmpRecorder = new FlyRtmpRecorder2(sView, mainActivity);
            rtmpRecorder.setHardwareEncode(hardEncode);

            // The preference must be "bandwidth,fps", for example "800,25". A value without a
            // comma throws ArrayIndexOutOfBoundsException, and a value that is not numeric throws
            // NumberFormatException out of this method.
            String[] bandwidthAndFPS = PreferencesUtil.readString(mainActivity.getString(R.string.live_bandwidth_and_fps),
                    mainActivity.getString(R.string.live_bandwidth_and_fps_default)).split(",");
            bandWidth = Integer.parseInt(bandwidthAndFPS[0]);
            fps = Integer.parseInt(bandwidthAndFPS[1]);
            rtmpRecorder.setCustomPreviewResolution(width, height, bandWidth, fps);
            rtmpRecorder.setWildScreenPortraitMode(true);
            rtmpRecorder.setDoNotMirrorFrontCamera(Constants.isLegelDevice());
            rtmpRecorder.setAudioRecorderSampleRate(44100);
            rtmpRecorder.setAutoReconnect(true);
            // The new recorder starts with video and audio muted. Callers must unmute through
            // getRtmpRecorder before either is sent.
            rtmpRecorder.muteVideo(true);
            rtmpRecorder.muteAudio(true);

            String soundBitRate = MApplication.getInstance()
                    .getString(R.string.sound_bit_rate);
            String pref = PreferencesUtil.readString(soundBitRate,
                    MApplication.getInstance().getString(
                            R.string.sound_bit_rate_default));
            // "1" selects 64 kbit/s and "2" selects 128 kbit/s. Any other stored value sets no
            // bitrate, so the recorder keeps its own default.
            switch (pref) {
                case "1":
                    rtmpRecorder.setAudioBitrate(64000);
                    break;
                case "2":
                    rtmpRecorder.setAudioBitrate(128000);
                    break;
            }

            rtmpRecorder.setStatusCallback(iFlyMediaCallback);
            rtmpRecorder.setSnapshotListener(iFlySnapshotListener);
            // Callbacks are attached before initRecorder so that they also receive status from the
            // initialization itself.
            return rtmpRecorder.initRecorder(0) ? true : false;

        }
    }

    /**
     * 快照
     */
    public void takeSnapshot() {
        // Snapshots arrive through the IFlySnapshotListener passed to the constructor.
        if (rtmpRecorder != null) {
            rtmpRecorder.takeSnapshot();
        }
    }

    /**
     * begin record from Camera
     */
    public static void startSaveToFile(String filePath) {
        // The isSavingToFile checks here and in stopSaveToFile keep repeated start or stop calls
        // from reaching the recorder twice.
        if (rtmpRecorder != null && !rtmpRecorder.isSavingToFile()) {
            rtmpRecorder.startSaveToFile(filePath);
        }
    }

    /**
     * stop record
     */
    public static void stopSaveToFile() {
        if (rtmpRecorder != null && rtmpRecorder.isSavingToFile()) {
            rtmpRecorder.stopSaveToFile();
        }
    }

    /**
     * is in record
     */
    public static boolean isSavingToFile() {
        return rtmpRecorder != null ? rtmpRecorder.isSavingToFile() : false;
    }

    /**
     * These three return false when there is no recorder, so callers cannot tell "no recorder"
     * apart from a refused pause or resume.
     */
    public static boolean isSaveToFilePaused() {
        return rtmpRecorder != null ? rtmpRecorder.isSaveToFilePaused() : false;
    }

    public static boolean pauseSaveToFile() {
        return rtmpRecorder != null ? rtmpRecorder.pauseSaveToFile() : false;
    }

    public static boolean resumeSaveToFile() {
        return rtmpRecorder != null ? rtmpRecorder.resumeSaveToFile() : false;
    }


    /**
     * Requires an initialized recorder, because the result of getRtmpRecorder is dereferenced
     * without a null check. A rotation of 0 turns the simulation off, and any other value turns it
     * on with that angle.
     */
    public void setSimulatedScreenRotation(int rotation) {
        FlyRtmpRecorder2 recorder = getRtmpRecorder();
        recorder.setSimulatedScreenRotation(rotation != 0, rotation);
    }


    public SurfaceView getSurfaceView() {
        return sView;
    }

    public FlyRtmpRecorder2 getRtmpRecorder() {
        return rtmpRecorder;
    }

    /**
     * The preview is stopped before the camera id changes and restarted with the new id. Back (0)
     * becomes front (1), and front becomes back.
     */
    public void switchCamera() {
        if (rtmpRecorder != null) {
            rtmpRecorder.stopPreview();
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            else if (cameraId == 1)
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            rtmpRecorder.startPreview(cameraId);
        }
    }

    /**
     * Opens the camera stored in cameraId. It returns false when there is no recorder or when the
     * recorder cannot start the preview.
     */
    public boolean startPreview() {
        return rtmpRecorder != null ? rtmpRecorder.startPreview(cameraId) : false;
    }

    public void stopPreview() {
        if (rtmpRecorder != null) {
            rtmpRecorder.stopPreview();
        }
    }

    /**
     * Starts the engine only after the preview starts successfully. Any exception is printed and
     * the method returns false, so a failed preview or engine start looks the same to the caller.
     */
    public boolean startPlay() {
        boolean lFlag = false;
        if (rtmpRecorder != null) {
            try {
                if (startPreview()) {
                    lFlag = rtmpRecorder.startEngine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lFlag;
    }

    /**
     * Requires mainActivity to be a MainActivity, because it is cast in order to read the place
     * type.
     */
    public void refreshViewSize() {
        placeType = ((MainActivity) mainActivity).getPlaceType();
        int preCameraId = -1;
        // Only place types 2 and 3 reread the camera id from preferences. For any other type,
        // preCameraId stays -1 and the current camera is kept.
        if (placeType == 2 || placeType == 3) {
            preCameraId = cameraId;
            cameraId = Integer.parseInt(PreferencesUtil.readString(
                    mainActivity.getString(R.string.camera_id), mainActivity.getString(R.string.camera_id_default)));
        }

        // When the camera changes, the stored resolution is replaced with the best preview size
        // that camera supports. If the camera reports no sizes, a toast is shown and the method
        // returns before the resolution, the recorder and the publish sizes are touched.
        if (preCameraId != -1 && preCameraId != cameraId) {
            String[] resultSizes = BoxSettingFragment.getSupportPreSize(cameraId);
            if (resultSizes == null || resultSizes.length == 0) {
                ToastUtil.showErrorToast(mainActivity.getString(R.string.camera_support_pre_size_not_found));
                return;
            }

            String bestResolution = BoxSettingFragment.getBestPreviewSize(resultSizes);
            PreferencesUtil.writeString(mainActivity.getString(R.string.live_camera_resolution), bestResolution);
        }

        String pubResolutionString = PreferencesUtil.readString(mainActivity.getString(R.string.live_camera_resolution),
                mainActivity.getString(R.string.live_camera_resolution_default));
        // Splits on a literal asterisk, which needs escaping in the regex. For example, "1280*720"
        // gives width 1280 and height 720.
        String[] resolutionArray = pubResolutionString.split("\\*");
        int tempWidth = Integer.parseInt(resolutionArray[0]);
        int tempHeight = Integer.parseInt(resolutionArray[1]);

        boolean init = false;
        // Rebuilds the recorder when the camera changed or the resolution differs from the current
        // one. The width and height are assigned first, so initRecorderView uses the new values.
        if (preCameraId != -1 && preCameraId != cameraId) {
            init = true;
        } else if (width != tempWidth || height != tempHeight) {
            init = true;
        }
        width = tempWidth;
        height = tempHeight;
        if (init) {
            initRecorderView();
        }

        // Recomputed on every call. For example, 1280x720 on a screen 1080 pixels high gives a
        // full-screen size of 1920x1080 and a normal size of 960x540.
        publishFullScreenHeight = Utils.getRealSize(mainActivity).y;
        publishFullScreenWidth = (int) (width * 1.0 / height * publishFullScreenHeight);

        publishNormalHeight = publishFullScreenHeight / 2;
        publishNormalWidth = (int) (width * 1.0 / height * publishNormalHeight);

        Log.i(TAG, cameraId + "摄像头分辨率设置中为:" + width + "*" + height);
    }

    /**
     * The order matters: file saving and the engine stop before the recorder is destroyed. Nulling
     * the static field makes every null-checked method in this class a no-op until
     * initRecorderView runs again.
     */
    public void destroy() {
        if (rtmpRecorder != null) {
            rtmpRecorder.stopSaveToFile();
            rtmpRecorder.stopEngine();
            rtmpRecorder.destroy();
            rtmpRecorder = null;
        }
    }

    public static boolean isEngineRunning() {
        return rtmpRecorder != null ? rtmpRecorder.isEngineRunning() : false;
    }

    public int getVideoFps() {
        return rtmpRecorder != null ? rtmpRecorder.getVideoFps() : 0;
    }

    /**
     * Returns 0 when there is no recorder, the same as getVideoFps.
     */
    public double getBW() {
        return rtmpRecorder != null ? rtmpRecorder.getBW() : 0;
    }

    public int getCameraId() {
        return cameraId;
    }
}
