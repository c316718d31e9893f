/*
 * Runs a device check of camera capture and hardware AVC encoding, and gathers the results in a
 * VideoInfo while keeping a severity level of 0, 1 or 2. startTest drives everything in a fixed
 * order: it reads static camera data for cameras 1 and 0 and lists the codecs, then runs a timed
 * preview on each camera that counts frame sizes if a SurfaceView was given, then encodes a
 * synthetic colour-bar image with two colour formats. Camera setup, the preview callback, the
 * surface callbacks and stopTest share the mCamera field, and they release it under the object
 * lock.
 */
package com.lorvalio.ysmplayer.test;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.AvcEncoder;
import com.lorvalio.ysmplayer.recorder.FlyCameraUtil;
import com.lorvalio.ysmplayer.utils.SimpleLogUtil;
import com.lorvalio.ysmplayer.utils.YuvTools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/******************************************************************************
 * 视频编码测试
 */
public class VideoEncodingTest implements SurfaceHolder.Callback, Camera.PreviewCallback{
    /**
     * Filled step by step during startTest and handed out through getVideoInfo; the later
     * colour-format check reads what getVideoCodecInfo stored here.
     */
    private VideoInfo videoInfo = new VideoInfo();
    private SimpleLogUtil logger = new SimpleLogUtil("VideoTest");
    /**
     * Uses the camera FPS-range unit of frames per second times 1000, so 30000 means 30 fps; the
     * encoder is given cameraMaxFps/1000, which is 30.
     */
    private int cameraMaxFps = 30 * 1000;

    /**
     * Requested preview size; FlyCameraUtil.getBestFitResolution picks a supported size near
     * 640x480 from it.
     */
    private int wantedVideoWidth = 640;
    private int wantedVideoHeight = 480;
    private Camera mCamera = null;
    private SurfaceView mSurfaceview = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Holds the byte lengths of at most the first three preview frames; testRecording creates it
     * anew for each camera before preview starts.
     */
    private List<Integer> frameSizeList = null;
    /**
     * Set by the surfaceCreated callback or by startTest when the surface is already valid;
     * testRecording polls it before opening a camera.
     */
    private boolean surfaceCreated = false;
    /**
     * Size of the synthetic frames fed to the encoder, 480x480, separate from the camera preview
     * size.
     */
    private int encodingVideoWidth = 480;
    private int encodingVideoHeight = 480;
    /**
     * Result level: 0 when nothing failed, 1 for warnings such as a missing camera or no captured
     * frame, 2 for errors. Some paths assign directly and others use Math.max.
     */
    private int severity = 0;
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Preview format that initCamera requires the camera to list as supported; the camera is
     * rejected otherwise.
     */
    protected int pixelFormat = 17;
    /**
     * When null, getVideoRootPath falls back to the external storage root.
     */
    private String videoOutputPath = null;

    public SimpleLogUtil getLogger() {
        return logger;
    }

    public int getSeverity(){
        return severity;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Registers this object as the holder callback so that surface creation and destruction reach
     * surfaceCreated and surfaceDestroyed; with null, no preview test runs.
     */
    public void setSurfaceView(SurfaceView sView){
        mSurfaceview = sView;
        if(mSurfaceview != null){
            mSurfaceHolder = mSurfaceview.getHolder();
            mSurfaceHolder.addCallback(this);
        }
    }

    public void setVideoOutputPath(String path) {
        videoOutputPath = path;
    }

    /**
     * Blocks the caller for several seconds: up to 3 s waiting for a surface per camera, 3 s of
     * preview per camera, and 24 frames at 50 ms per encoding run. It returns the final severity.
     */
    @TargetApi(16)
    public int startTest() {
        /**1.枚举输出所有相机的能力*/
        getStaticVideoInfo(1);
        // Camera 1 goes to the front-facing lookup and any other id to the back-facing one.
        getStaticVideoInfo(0);
        /**获取可用的codec列表，AVC编码支持*/
        getVideoCodecInfo();

        /**2.测试输出所有相机采集到的前N帧的大小，如果view是存在的，就认为需要预览*/
        if (mSurfaceview != null) {
            // If the surface already exists, the surfaceCreated callback may not fire again, so
            // the flag is set here to let testRecording proceed at once.
            if(mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()){
                surfaceCreated = true;
            }

            testRecording(1);
            testRecording(0);
        }

        /**3.测试编码*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 获取当前默认的格式
            int defaultColorFormat = getDefaultColorFormat();
            // 接下来再测试用哪个颜色格式编码呢？<br>如果默认的是NV12，那么下一个就用I420编码测试<br>否则下一个就用NV12编码测试
            int nextTestColorFormat = (defaultColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) ?
                    CodecCapabilities.COLOR_FormatYUV420Planar : CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

            // Only this first run with the default format raises severity on failure; the runs
            // with notBig true only log at info level, so other modes and the alternative format
            // count as optional.
            testAvcEncoding(defaultColorFormat, 0, false);
            testAvcEncoding(defaultColorFormat, 1, true);
            testAvcEncoding(defaultColorFormat, 2, true);

            // Checks against the encoder colour formats that getVideoCodecInfo stored, which is
            // why that call has to come earlier in startTest.
            if (isColorFormatSupported(nextTestColorFormat)) {
                testAvcEncoding(nextTestColorFormat, 0, true);
                testAvcEncoding(nextTestColorFormat, 1, true);
                testAvcEncoding(nextTestColorFormat, 2, true);
            } else {
                logger.error("Next format %d not supported", nextTestColorFormat);
            }
        }

        return severity;
    }

    /**
     * Synchronized with the preview stop in testRecording and with surfaceDestroyed, so the camera
     * is released only once.
     */
    public synchronized void stopTest() {
        if(mCamera!=null){
            mCamera.release();
            mCamera = null;
        }
    }
    
    /**
     * Opens the camera briefly just to read what it supports, and keeps the handle in a local that
     * shadows the field. The finally block releases it whether or not getParameters failed, and
     * the CameraInfo is stored even if it was only partly filled.
     */
    private int getStaticVideoInfo(int cameraId){
        logger.info("Enter getStaticVideoInfo, cameraId=%d", cameraId);
        
        // 1.相机存不存在？
        if(!FlyCameraUtil.hasCamera(cameraId)){
            logger.error("Camera %d not exist", cameraId);
            severity = 1;
            return severity;
        }

        // 2.open
        Camera mCamera=null;
        try{
            if(cameraId == 1){
                mCamera = Camera.open(FlyCameraUtil.findFrontFacingCamera());
            } else {
                mCamera = Camera.open(FlyCameraUtil.findBackFacingCamera());
            }
        } catch(Exception e){
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            logger.error("Open camera %d failed", cameraId);
            severity = 2;
        }
        // A null camera means either the open threw, in which case severity is already 2, or open
        // returned nothing.
        if(mCamera==null) {
            return severity;
        }

        // 3.get parameters
        VideoInfo.CameraInfo cameraInfo = videoInfo.new CameraInfo();
        cameraInfo.setCameraId(cameraId);

        try{
            Camera.Parameters parameters = mCamera.getParameters();

            // 3.1.获取可用的颜色模式
            cameraInfo.setSupportedEffects(parameters.getSupportedColorEffects());
            // 3.2.获取可用的预览像素格式
            cameraInfo.setPreviewFormats(parameters.getSupportedPreviewFormats());
            // 3.3.获取支持的预览尺寸
            cameraInfo.setSupportedResolutions(parameters.getSupportedPreviewSizes());
            Point bestSize = FlyCameraUtil.getBestFitResolution(parameters, wantedVideoWidth,
                    wantedVideoHeight);
            // Keeps the best-fit size as a Camera.Size, which needs an instance of the open camera
            // to build.
            cameraInfo.setBestFitSesolution(mCamera.new Size(bestSize.x,bestSize.y));
            // 3.4.获取支持的FPS区间
            cameraInfo.setFpsRanges(parameters.getSupportedPreviewFpsRange());
            // 3.5.获取支持的自动聚焦模式
            cameraInfo.setFocusModes(parameters.getSupportedFocusModes());
            // 3.6.获取支持的闪光灯模式
            cameraInfo.setFlashModes(parameters.getSupportedFlashModes());
        } catch (Exception e) {
            logger.error("Camera %d getParameters failed", cameraId);
            severity = 2;
        } finally {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

        // Stored even after a getParameters failure, with whatever fields were set before the
        // exception.
        videoInfo.addCameraInfo(cameraInfo);

        return severity;
    }
    
    /**
     * Records every codec as "name[types]", splits encoders from decoders, then checks that the
     * first encoder listing the AVC MIME type can be created by name and that any AVC encoder can
     * be created by type. Its colour formats and profile-levels go into videoInfo.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int getVideoCodecInfo(){
        /**需要API16之上才支持*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return severity;
        }
        
        logger.info("Enter getVideoCodecInfo");

        List<String> encoderList = new ArrayList<String>();
        List<String> decoderList = new ArrayList<String>();
        MediaCodecInfo mCodecInfo = null;
        boolean mFoundAVCCodec = false;
        // Walks the global codec list by index, the API-16 way of listing codecs.
        int numCodecs = MediaCodecList.getCodecCount();
        
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String codecDesc = codecInfo.getName();
            String[] types = codecInfo.getSupportedTypes();
            if (types!=null) {
                codecDesc += Arrays.toString(types);
            }
            if (codecInfo.isEncoder()) {
                // 只支持选择AVC编码类型
                String[] videoTypes = codecInfo.getSupportedTypes();
                // The !mFoundAVCCodec condition stops the search after the first match, so the
                // first AVC encoder in list order is kept even if later ones also support the
                // type.
                for (int j = 0; j < videoTypes.length && !mFoundAVCCodec; ++j) {
                    if (videoTypes[j].equals(mimeType)) {
                        mCodecInfo=codecInfo;
                        mFoundAVCCodec=true;
                        break;
                    }
                }
                
                encoderList.add(codecDesc);
            } else {
                decoderList.add(codecDesc);
            }
        }
        
        String[] encInfo = new String[encoderList.size()];
        String[] decInfo = new String[decoderList.size()];
        videoInfo.setVideoMediaEncoderInfo(encoderList.toArray(encInfo));
        videoInfo.setVideoMediaDecoderInfo(decoderList.toArray(decInfo));
        
        // Creating the codecs proves they can really be instantiated; each one is released right
        // after its name is read so no hardware encoder stays held.
        try{
            if (mCodecInfo!=null) {
                videoInfo.setVideoEncoderName(mCodecInfo.getName());
                MediaCodec mtmp = MediaCodec.createByCodecName(mCodecInfo.getName());
                if (mtmp==null) {
                    logger.error("MediaCodec.createByCodecName return null: %s", mCodecInfo.getName());
                    severity=2;
                } else {
                    // MediaCodec.getCodecInfo exists only from API 18 (JELLY_BEAN_MR2), so older
                    // devices record the codec's toString instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        videoInfo.setAvcMediaCodecInfoByName(mtmp.toString());
                    } else {
                        videoInfo.setAvcMediaCodecInfoByName(mtmp.getCodecInfo().getName());
                    }
                    mtmp.release();
                }
            }

            // Lets the platform pick the encoder for the type; comparing this name with the
            // by-name result shows whether the platform default matches the first listed encoder.
            MediaCodec mAVCCodec = MediaCodec.createEncoderByType(mimeType);
            if(mAVCCodec==null){
                logger.error("MediaCodec.createEncoderByType return null: %s", mimeType);
                severity=2;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    videoInfo.setAvcMediaCodecInfoByType(mAVCCodec.toString());
                } else {
                    videoInfo.setAvcMediaCodecInfoByType(mAVCCodec.getCodecInfo().getName());
                }
                mAVCCodec.release();
            }

            try {
                // Reads the capabilities of the encoder chosen in the loop, not the one the
                // platform chose by type.
                CodecCapabilities capabilities = mCodecInfo.getCapabilitiesForType(mimeType);
                if (capabilities != null) {
                    videoInfo.setSupportedColorFormats(capabilities.colorFormats);

                    List<String> profileList = new ArrayList<String>(capabilities.profileLevels.length);
                    for (int i = 0; i < capabilities.profileLevels.length; ++i) {
                        // Each entry becomes "profile-level" from the two integer constants, for
                        // example profile 1 and level 2 give "1-2".
                        String s = String.valueOf(capabilities.profileLevels[i].profile) + "-" +
                                capabilities.profileLevels[i].level;
                        profileList.add(s);
                    }
                    videoInfo.setSupportedProfileLevels(profileList);
                } else {
                    logger.warn("No capabilities found for codec: %s", mCodecInfo.getName());
                    severity = 1;
                }
            } catch (Exception e) {
                logger.error("getCapabilitiesForType exception: %s", e.getMessage());
                severity=2;
            }
        }catch(Exception e){
            logger.error("Get MediaCodec failed: %s", e.getMessage());
            severity=2;
        }

        return severity;
    }
    
    /**
     * Needs the SurfaceView set, because initCamera fails without it. Opens the camera, previews
     * for 3 s while onPreviewFrame records frame lengths, then stops and releases the camera and
     * stores up to three lengths for that camera id.
     */
    private int testRecording(int cameraId) {
        logger.info("Enter testRecording, cameraId=%d", cameraId);
        
        // 1.等待surface就绪
        int tryTime = 3;
        // This waits at most 3 times 1 s. startTest sets surfaceCreated beforehand when the surface
        // is already valid, which skips the wait.
        while(!surfaceCreated && (tryTime-- > 0)){
            try {
                // 最多3秒
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Math.max keeps an error level of 2 that was already recorded instead of lowering it to
        // 1.
        if(!surfaceCreated){
            logger.warn("surfaceCreated false! cameraId=%d", cameraId);
            severity = Math.max(severity, 1);
            return severity;
        }
        
        // 2.初始化
        if(initCamera(cameraId)){
            // Created before preview starts so that onPreviewFrame, which runs on the camera
            // callback thread, always finds a list.
            frameSizeList = new ArrayList<Integer>(3);
            // 3.startPreview
            synchronized (this) {
                // The null check is needed because surfaceDestroyed or stopTest may have released
                // the camera meanwhile.
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            }
            // 4.sleep 3s
            try {
                // The capture window; at typical preview rates it easily covers the three frames
                // that are counted.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 5.释放
            synchronized (this) {
                // Clears the callback before stopping so no frame arrives after the camera is
                // gone.
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }

            // Zero entries means the callback never fired during the 3 s window.
            if (frameSizeList.size() < 1) {
                logger.warn("no frame captured: cameraId=%d", cameraId);
                severity = Math.max(severity, 1);
            } else {
                videoInfo.setCameraFirstThreeFrames(cameraId, frameSizeList);
            }
        }

        return severity;
    }
    
    /**
     * Opens the camera and configures it for the preview test. It returns false, with mCamera
     * null, if the camera is missing, the view is unset, the open or display setup fails, no
     * best-fit size exists or the required pixel format is unsupported. An exception while setting
     * parameters also gives false and severity 2.
     */
    @TargetApi(14)
    private boolean initCamera(int cameraId){
        if(!FlyCameraUtil.hasCamera(cameraId)){
            return false;
        }
        if(mSurfaceview==null){
            return false;
        }
        
        // 1.打开
        if(mCamera!=null){
            // Drops any camera left open by an earlier run so that Camera.open on the same device
            // does not fail.
            mCamera.release();
            mCamera=null;
        }

        try{
            if(cameraId == 1){
                mCamera = Camera.open(FlyCameraUtil.findFrontFacingCamera());
            } else {
                mCamera = Camera.open(FlyCameraUtil.findBackFacingCamera());
            }
             
            // 2.预览surfaceview
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch(Exception e){
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            logger.error("setPreviewDisplay failed: %s", e.getMessage());
            severity = 2;
            return false;
        }
        
        // 3.设置属性
        boolean success = true;
        try{
            if(mCamera!=null){
                Camera.Parameters parameters = mCamera.getParameters();
                Point bestSize = FlyCameraUtil.getBestFitResolution(
                        parameters, wantedVideoWidth, wantedVideoHeight);
                // A null or zero-sized result cannot be passed to setPreviewSize, so the camera is
                // given up at once.
                if(bestSize==null|| bestSize.x ==0 || bestSize.y ==0){
                    mCamera.release();
                    mCamera=null;
                    logger.error("Get getBestFitResolution failed: %d x %d",
                            bestSize==null? 0 : bestSize.x , bestSize== null? 0 : bestSize.y);
                    severity = 2;
                    return false;
                }

                List<Integer> fmtlist=parameters.getSupportedPreviewFormats();
                success=false;
                // Compares boxed Integers with an int, so each is unboxed and the values are
                // compared; several matches only log more than once.
                for(Integer it:fmtlist){
                    if(it==pixelFormat){
                        logger.info("Selected pixel format: %d for camera: %d", it, cameraId);
                        success=true;
                    }
                }

                if(!success){
                    mCamera.release();
                    mCamera=null;
                    logger.error("initCamera failed when get supported formats!");
                    severity = 2;
                    return false;
                }

                //apply fps range
                int maxFps= Integer.MAX_VALUE,minFps=0;
                int maybeBestMinFps=0,maybeBestMaxFps=0;
                // Looks for the range whose upper bound is at least cameraMaxFps and whose lower
                // bound is at most cameraMaxFps, preferring the lowest upper bound and, among
                // equal ones, the highest lower bound. Example with 30000: [15000,30000] matches
                // first, then [30000,30000] replaces it, and [7000,60000] is skipped because 60000
                // is above the current 30000, so [30000,30000] wins.
                List<int[]> fpslist=parameters.getSupportedPreviewFpsRange();
                for(int[] it:fpslist){
                    if(it.length>1){
                        if((it[1]<=maxFps)
                                &&(it[1]>=cameraMaxFps)
                                &&(it[0]>=minFps)
                                &&(it[0]<=cameraMaxFps)){
                            maxFps=it[1];
                            minFps=it[0];
                        }

                        // Tracks the range with the highest upper bound, used only when nothing
                        // fits the target; in the example that is [7000,60000].
                        if(it[1]>maybeBestMaxFps){
                            maybeBestMaxFps=it[1];
                            maybeBestMinFps=it[0];
                        }
                    }
                }

                // MAX_VALUE left untouched means no range met the conditions.
                if(maxFps==Integer.MAX_VALUE){
                    maxFps=maybeBestMaxFps;
                }
                // Also triggers when the chosen range has a lower bound of 0, in which case the
                // fallback's lower bound replaces it.
                if(minFps==0){
                    minFps=maybeBestMinFps;
                }
                logger.info("Selected FPS range: [%d-%d] for camera: %d", minFps, maxFps, cameraId);

                //关闭闪光灯
                List<String> flashModeList = parameters.getSupportedFlashModes();
                // Either list may be null when the camera has no flash or focus control, so it is
                // checked before contains.
                if(flashModeList!=null&&flashModeList.contains(Camera.Parameters.FLASH_MODE_OFF)){
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                List<String> focusModeList = parameters.getSupportedFocusModes();
                if(focusModeList!=null&&focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                // Values are only collected in parameters here; none take effect until
                // setParameters, so one rejected value makes that call throw and initCamera return
                // false.
                parameters.setPreviewFormat(pixelFormat);
                parameters.setPreviewSize(bestSize.x, bestSize.y);
                parameters.setPreviewFpsRange(minFps, maxFps);
                // Rotates only the on-screen preview; the callback data keeps the sensor
                // orientation.
                mCamera.setDisplayOrientation(90);//预览旋转90度
                mCamera.setPreviewCallback(this);//用于统计采集到的帧大小
                mCamera.setParameters(parameters);
            }
        }catch (Exception e){
            success=false;
            logger.error("initCamera exception: " + e.getMessage());
            severity = 2;
        }
        return success;
    }
    
    
    /**
     * Runs on the camera callback thread. It records the byte length of each of the first three
     * frames and hands the buffer back through addCallbackBuffer.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(data==null){
            logger.error("onPreviewFrame get null data!");
            severity = 2;
            camera.addCallbackBuffer(data);
            return;
        }
        
        try {
            // The size cap keeps the list at three entries even though frames keep arriving for
            // the whole 3 s window.
            if (frameSizeList.size() < 3) {
                frameSizeList.add(data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        camera.addCallbackBuffer(data);
    }

    /**
     * Runs on the UI thread; setting the flag ends the polling wait in testRecording early.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logger.info("surfaceCreated");
        surfaceCreated  = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        logger.info("surfaceChanged");
    }

    /**
     * Stops the preview test when the view goes away, using the same lock as testRecording's own
     * release, so after this the camera is null and testRecording finds nothing to release.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logger.info("surfaceDestroyed");
        surfaceCreated  = false;
        synchronized (this) {
            if (mCamera!=null){
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Finds out which colour format AvcEncoder chooses for a 480x480, 30 fps stream when it is not
     * told which one to use. It returns 0 on API below 16, when initWriter fails or when it
     * throws.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int getDefaultColorFormat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }

        int width = encodingVideoWidth;
        int height = encodingVideoHeight;
        int defaultColorFormat = 0;
        AvcEncoder mEncoder = new AvcEncoder();
        try {
            // The last argument false is passed as is to initWriter; the same call with the same
            // values is used in testAvcEncoding.
            boolean success = mEncoder.initWriter(width, height, cameraMaxFps/1000, false);
            if (!success) {
                logger.warn("getDefaultColorFormat init failed!");
                severity = 1;
                return defaultColorFormat;
            }
            defaultColorFormat = mEncoder.getColorFormat();
        } catch (Exception e) {
            logger.error("testAvcEncoding exception: %s", e.getMessage());
            severity = 2;
        }
        mEncoder.close();

        return defaultColorFormat;
    }

    /**
     * Returns false when the stored list holds no match; the formats come from the capabilities of
     * the first AVC encoder found in getVideoCodecInfo.
     */
    private boolean isColorFormatSupported(int fmtToCheck) {
        if (videoInfo != null) {
            int[] formats = videoInfo.getSupportedColorFormats();
            for (int fmt :formats) {
                if (fmt == fmtToCheck) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Encodes 24 copies of the same test frame, 50 ms apart, into an MP4 named after the colour
     * format and mode, then checks that SPS/PPS data was produced. When notBig is true, failures
     * are only logged at info level and severity is left unchanged.
     */
    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int testAvcEncoding(int colorFormat, int testMode, boolean notBig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return severity;
        }

        logger.info("Enter testAvcEncoding, colorFormat=%d, testMode=%d", colorFormat, testMode);

        int width = encodingVideoWidth;
        int height = encodingVideoHeight;
        // 24 frames at 50 ms each gives about 1.2 s of feeding, enough for the encoder to output
        // its first data.
        int frameCount = 24;
        int sleepTime = 50;

        AvcEncoder mEncoder = new AvcEncoder();
        try {
            // Both settings must be applied before initWriter, since the encoder is configured
            // there.
            mEncoder.setTestColorFormat(colorFormat);
            mEncoder.setTestMode(testMode);
            boolean success = mEncoder.initWriter(width, height, cameraMaxFps/1000, false);
            if (!success) {
                if (notBig) {
                    logger.info("AvcEncoder initWriter failed!");
                } else {
                    logger.error("AvcEncoder initWriter failed!");
                    severity = 2;
                }
                return severity;
            }

            int encoderColorFormat = mEncoder.getColorFormat();
            // Only planar and semi-planar YUV 420 have test images below; any other format the
            // encoder picks ends the run.
            if (encoderColorFormat != CodecCapabilities.COLOR_FormatYUV420Planar &&
                    encoderColorFormat != CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                if (notBig) {
                    logger.info("encoderColorFormat not supported: %d", encoderColorFormat);
                } else {
                    logger.error("encoderColorFormat not supported: %d", encoderColorFormat);
                    severity = 2;
                }
                mEncoder.close();
                return severity;
            }

            // Example: the planar format with mode 1 gives video_<format value>_1.mp4 under the
            // root path.
            String destFile = String.format("%svideo_%d_%d.mp4", getVideoRootPath(),
                    encoderColorFormat, testMode);
            success=mEncoder.open(destFile);
            if(!success){
                if (notBig) {
                    logger.info("AvcEncoder open failed: file=%s, colorFmt=%d",
                            destFile, encoderColorFormat);
                } else {
                    logger.error("AvcEncoder open failed: file=%s, colorFmt=%d",
                            destFile, encoderColorFormat);
                    severity = 2;
                }
                mEncoder.close();
                mEncoder.destroyWriter();
                return severity;
            }

            // Set right before the first frame so that frame timestamps start from when feeding
            // begins.
            mEncoder.setStartTimestamp(System.currentTimeMillis());

            // For 480x480 the planes hold 230400 bytes of Y and 57600 bytes each of U and V.
            if (encoderColorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) {
                // I420，Y、U、V三个平面
                int targetYSize = (width * height);
                int targetUVSize = targetYSize / 4;
                byte[] yuvY = new byte[targetYSize];
                byte[] yuvU = new byte[targetUVSize];
                byte[] yuvV = new byte[targetUVSize];
                createYuv420TestImage(yuvY, yuvU, yuvV);

                // The same frame is sent every time, so the encoder sees a static image.
                while (frameCount-- > 0) {
                    mEncoder.offerEncoder(yuvY, yuvU, yuvV);
                    Thread.sleep(sleepTime);
                }
            } else if (encoderColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                // NV12，YUV，UV交错
                byte[] yuvData = createNV12TestImage();
                while (frameCount-- > 0) {
                    mEncoder.offerEncoder(yuvData);
                    Thread.sleep(sleepTime);
                }
            }

            // Asked for only after all frames were offered, because the encoder has these headers
            // only once it has produced output.
            byte[] sps = mEncoder.getSpsAndPps();
            if (sps == null || sps.length < 1) {
                if (notBig) {
                    logger.info("sps not found!");
                } else {
                    logger.error("sps not found!");
                    severity = 1;
                }
            }
        } catch (Exception e) {
            if (notBig) {
                logger.info("testAvcEncoding exception: %s", e.getMessage());
            } else {
                logger.error("testAvcEncoding exception: %s", e.getMessage());
                severity = 2;
            }
        }

        // Reached on success and after exceptions; the early-return paths above do their own
        // cleanup.
        mEncoder.close();
        mEncoder.destroyWriter();
        return severity;
    }

    /**
     * The path is used as a prefix as is, so a custom path needs a trailing separator, like the
     * default one has.
     */
    private String getVideoRootPath() {
        return (videoOutputPath != null) ? videoOutputPath :
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * Draws the test bitmap, converts its ARGB pixels to planar YUV 420 with YuvTools, and splits
     * the result into the three caller-supplied arrays. The arrays must hold at least width*height
     * bytes for Y and a quarter of that each for Cb and Cr.
     */
    private void createYuv420TestImage(byte[] pY, byte[] pCb, byte[] pCr) {
        int width = encodingVideoWidth;
        int height = encodingVideoHeight;
        Bitmap bmp = createTestBitmap(width, height);

        // Row bytes times height gives the full pixel buffer size for copyPixelsToBuffer.
        int bytes = bmp.getRowBytes() * bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(bytes);
        bmp.copyPixelsToBuffer(buf);
        byte[] data = new byte[(width * height) * 4];
        // The output buffer is width*height*4 bytes, four times the 1.5 bytes per pixel the YUV
        // result needs.
        YuvTools.ARGBtoYUVI420(buf.array(), width, height, data);

        int targetYSize = (width * height);
        int targetUVSize = targetYSize / 4;
        // Reads Y, then U, then V from consecutive regions at offsets 0, w*h and w*h*5/4 of the
        // converted buffer.
        System.arraycopy(data, 0, pY, 0, targetYSize);
        System.arraycopy(data, targetYSize, pCb, 0, targetUVSize);
        System.arraycopy(data, targetYSize + targetUVSize, pCr, 0, targetUVSize);
    }

    /**
     * Builds the same test frame as createYuv420TestImage, then keeps the Y plane and interleaves
     * the U and V quarter planes byte by byte into one UV plane, U first. The returned array keeps
     * the converted buffer's length, w*h*4.
     */
    private byte[] createNV12TestImage() {
        int width = encodingVideoWidth;
        int height = encodingVideoHeight;
        Bitmap bmp = createTestBitmap(width, height);

        int bytes = bmp.getRowBytes() * bmp.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(bytes);
        bmp.copyPixelsToBuffer(buf);
        byte[] data = new byte[(width * height) * 4];
        YuvTools.ARGBtoYUVI420(buf.array(), width, height, data);

        int targetYSize = width * height;
        int targetUVSize = targetYSize / 4;
        int timesUVWidth = width / 2;
        int timesUVHeight = height / 2;
        int offsetUV = targetYSize;
        int offsetV = targetYSize + targetUVSize;
        // Interleaved UV data starts right after the Y plane, at w*h.
        int iData = targetYSize;
        byte[] dataNV12 = new byte[data.length];
        System.arraycopy(data, 0, dataNV12, 0, targetYSize);
        int iUV = 0;
        // For 480x480 this loops 240 by 240, writes 57600 U/V pairs, that is 115200 bytes, at
        // offsets 230400 to 345599, and leaves the rest of the array zero.
        for( int y =0;y<timesUVHeight;y++) {
            for (int x = 0; x < timesUVWidth; x++) {
                dataNV12[iData+iUV++] = data[offsetUV+x+y*timesUVWidth];
                dataNV12[iData+iUV++] = data[offsetV+x+y*timesUVWidth];
            }
        }

        return dataNV12;
    }

    /**
     * Draws a grid of two columns and three rows: red, green and blue on the left, white, gray and
     * black on the right, with two text lines. For 480x480 the rows span 0-160, 160-320 and
     * 320-480 pixels, and the columns split at 240.
     */
    private Bitmap createTestBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bmp);

        // 红，绿，蓝，白，灰，黑
        Rect r1 = new Rect(0, 0, (width / 2), (height / 3));
        // The height/3 and height*2/3 boundaries are shared between neighbouring rows, so the
        // bands cover the whole height without gaps even when height is not divisible by 3.
        Rect r2 = new Rect(0, (height / 3), (width / 2), (height * 2 / 3));
        Rect r3 = new Rect(0, (height * 2 / 3), (width / 2), height);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvasTemp.drawRect(r1, paint);
        paint.setColor(Color.GREEN);
        canvasTemp.drawRect(r2, paint);
        paint.setColor(Color.BLUE);
        canvasTemp.drawRect(r3, paint);

        Rect r4 = new Rect((width / 2), 0, width, (height / 3));
        Rect r5 = new Rect((width / 2), (height / 3), width, (height * 2 / 3));
        Rect r6 = new Rect((width / 2), (height * 2 / 3), width, height);

        paint.setColor(Color.WHITE);
        canvasTemp.drawRect(r4, paint);
        paint.setColor(Color.GRAY);
        canvasTemp.drawRect(r5, paint);
        paint.setColor(Color.BLACK);
        canvasTemp.drawRect(r6, paint);

        paint.setTextSize(24);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvasTemp.drawText("This is test line 1", 10, ((height / 3) + 12), paint);
        paint.setColor(Color.YELLOW);
        canvasTemp.drawText("This is test line 2", 10, ((height * 2 / 3) + 12), paint);

        return bmp;
    }
}
