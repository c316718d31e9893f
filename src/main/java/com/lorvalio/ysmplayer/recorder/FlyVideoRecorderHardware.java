/*
 * Records camera preview through a hardware AVC encoder. The base recorder delivers NV21 preview
 * frames to processCameraData. That method either hands a frame to the encoder unchanged or first
 * converts, rotates, crops, mirrors or halves it into the encoder's color format (19, 21 or 25).
 * Encoded frames and SPS/PPS come back through the EncodedFrameListener callbacks and go to the
 * receiver. The encoder is created in initVideoRecorder, so the methods that touch mEncoder need
 * that call first. startRecording opens the encoder, and stopRecording or an encode error closes
 * it.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

public class FlyVideoRecorderHardware extends FlyVideoRecorder implements EncodedFrameListener {
    private static String TAG = FlyVideoRecorderHardware.class.getName();

    /**
     * Passed as the last argument of initWriter; nothing in this class changes it.
     */
    private boolean encoderOnly = true;

    private AvcEncoder mEncoder = null;
    /**
     * Set from the encoder after initWriter succeeds. processCameraData branches on 19, 21 and 25
     * and drops frames for any other value, including the initial 0.
     */
    private int encoderColorFormat = 0;
    /**
     * One packed buffer reused across frames: 1.5 bytes per pixel for format 21 and 2 bytes per
     * pixel for format 25. It is regrown only when the inherited mTargetYSize is smaller than the
     * frame needs.
     */
    private byte []mYuv = null;             //提供编码需要的变换格式

    private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
    /**
     * Recomputed on each startPreview; when true and the format is 21, frames skip all conversion.
     */
    private boolean bypassCameraDataToEncoder = false;
    /**
     * Inverts the encoder's own UV-swap answer in swapUVPlane.
     */
    private boolean wrongUVColor = false;
    public FlyVideoRecorderHardware(Handler owner, IFlyMediaDataReceiver receiver, SurfaceView sView) {
        super(owner, receiver, sView);
        // The receiver must also implement IFlyMediaCompressedDataReceiver, or this cast throws
        // ClassCastException and construction fails.
        compressedDataReceiver = (IFlyMediaCompressedDataReceiver)receiver;
    }

    @Override
    public boolean initVideoRecorder(int videoRotation) {
        // Base initialisation runs first, so the wanted size and cameraMaxFps used below are
        // already set when the encoder is created.
        if (!super.initVideoRecorder(videoRotation))
        {
            return false;
        }

        mEncoder = new AvcEncoder();
        int finalWidth, finalHeight;
        finalWidth = wantedVideoWidth;
        finalHeight = wantedVideoHeight;

        // For rotation 0 or 2 the encoder gets height and width swapped; e.g. a wanted 640x480
        // initialises the writer at 480x640.
        if (videoRotation==0 || videoRotation==2){  //横屏或者倒转横屏，需要调换视频宽和高
            finalWidth = wantedVideoHeight;
            finalHeight = wantedVideoWidth;
        }
        // cameraMaxFps is divided by 1000 with integer division, so 30000 gives 30 fps and 29970
        // gives 29.
        if (!mEncoder.initWriter(finalWidth, finalHeight, cameraMaxFps/1000, encoderOnly)) {
            Log.e(TAG, "initWriter failed!" );
            return false;
        }
        else {
            encoderColorFormat = mEncoder.getColorFormat();
        }
        mEncoder.setFrameListener(this);
        return true;
    }

    @Override
    public void destroyVideoRecorder() {
        // Preview and recording are stopped before base teardown, and the writer is destroyed
        // last. mEncoder must exist, so this relies on initVideoRecorder having run.
        stopPreview();
        stopRecording();
        super.destroyVideoRecorder();

        mEncoder.destroyWriter();
    }

    @Override
    public void setCameraFps(int fps) {
        super.setCameraFps(fps);
        // The base updates the fps first so that setupEncoderParam reads the new cameraMaxFps.
        setupEncoderParam();
    }

    @Override
    public void setTestMode(int testMode) {
        mEncoder.setTestMode(testMode);
    }

    @Override
    public void setBandwidth(int bandwidth) {
        mEncoder.setBitrate(bandwidth);
    }

    @Override
    protected void updateTargetVideoSize() {
        super.updateTargetVideoSize();
        // Runs after the base recomputes mTargetWidth/mTargetHeight, keeping the encoder size in
        // step with the target size.
        setupEncoderParam();
    }

    private void setupEncoderParam() {
        Log.w(TAG, "Encoder target size: " + mTargetWidth + "x" + mTargetHeight);
        // With scaleToHalf a 1280x720 target gives a 640x360 encoder size, matching the frames
        // that scaleNV12ToHalf produces.
        if (scaleToHalf) //如果此项目开启，则摄像输出一半的数据到编码器
            mEncoder.setEncoderSize(mTargetWidth/2, mTargetHeight/2, cameraMaxFps / 1000);
        else
            mEncoder.setEncoderSize(mTargetWidth, mTargetHeight, cameraMaxFps / 1000);

    }
    @Override
    protected boolean swapUVPlane() {
        // Acts as an exclusive-or of wrongUVColor and the encoder's need; the conversion methods
        // call it for every chroma pair.
        boolean bSwap = wrongUVColor ? !mEncoder.needSwapUVPlaneOfNV12Format() : mEncoder.needSwapUVPlaneOfNV12Format();
        return bSwap;
    }

    @Override
    public void setWrongUVColor(boolean enabled) {
        wrongUVColor = enabled;
    }

    @Override
    public boolean startPreview(int cameraId) {
        if (!previewRunning)
        {
            Log.i(TAG, "Setting: wild="+wildScreenMode+", dontMirror="+doNotMirrorFrontCamera
                    +", scaleToHalf="+scaleToHalf+", cropVideo="+cropVideo);
            // Bypass needs all four settings at once; processCameraData also requires format 21
            // before it skips conversion.
            if (wildScreenMode && doNotMirrorFrontCamera && !scaleToHalf && !cropVideo) {
                bypassCameraDataToEncoder = true;
                Log.w(TAG, "ByPass data to encoder enabled!");
            }
            else {
                bypassCameraDataToEncoder = false;
                Log.w(TAG, "ByPass data to encoder disabled!");
            }
            // If preview is already running, the method returns true without re-evaluating bypass.
            if (!super.startPreview(cameraId))
                return false;
        }
        return true;
    }

    @Override
    public void stopPreview() {
        if (previewRunning)
            super.stopPreview();
    }

    @Override
    public boolean startRecording() {
        // A second call while recording only logs and still returns true.
        if (recorderRunning) {
            Log.w(TAG, "Recording is going on...");
        }
        else
        {
            // The base recording starts before the encoder is opened; a null encoder is treated as
            // an open failure.
            if (!super.startRecording())
                return false;
            //打开编码器开始编码数据
            if(mEncoder == null || !mEncoder.open(null)) {
                // If super.startRecording succeeded but the encoder did not open, the base
                // recording is stopped and recording reports failure with recorderRunning false.
                super.stopRecording();
                recorderRunning = false;
                Log.e(TAG, "Open Encoder failed!");
                return false;
            }
            else {
                recorderRunning = true;
            }
        }
        return true;
    }

    @Override
    public void stopRecording() {
        // The base stops before the encoder closes, and the flag is cleared last. Repeated calls
        // do nothing, which lets encodeError and destroyVideoRecorder both call it.
        if (recorderRunning)
        {
            super.stopRecording();
            mEncoder.close(); //这一步停止编码
            recorderRunning = false;
        }
    }

    @Override
    public void resume(long videoStartPTSUs) {
        // Only a paused recorder resumes. The encoder's start timestamp moves to the new value so
        // its timestamps follow the resumed timeline.
        if (recorderPaused) {
            super.resume(videoStartPTSUs);
            //更新编码用到的起始时间戳
            mEncoder.updateStartTimestamp(videoStartPTSUs);
        }
    }

    @Override
    protected void onBeginProcessCameraData(long curTimestamp) {
        // The encoder's start timestamp comes from the receiver, the same value
        // canReceiverProcessData requires to be positive.
        long startTime = dataReceiver.getVideoStartTime();
        mEncoder.setStartTimestamp(startTime);
        Log.w(TAG, "Can receive video: curTime=" + curTimestamp + ", nativeVideoStartTime: " + startTime);
    }

    @Override
    protected boolean canReceiverProcessData() {
        // Frames are accepted only while the receiver accepts video and reports a positive start
        // time.
        return dataReceiver.canReceiveVideoData()&& dataReceiver.getVideoStartTime()>0;
    }

    @Override
    protected void processCameraData(byte[] data)
    {
        // 21: YUV420SemiPlanar
        if (encoderColorFormat == 21
                && bypassCameraDataToEncoder) {
            //由于Camera数据与Encoder支持的数据格式数据没有变换，而且大小一致，而且没有要求旋转、没有要求镜像，直接给数据编码
            mEncoder.offerEncoder(data);
        }
        else {
            //判断是否需要按顺序重新组织一下分片排布,
            int dstCbSize, dstCrSize, targetSize;
            // Crop mode makes the output square using the camera height. For 640x480 that is
            // 480x480, so targetSize is 230400 and each chroma plane is 57600; without crop they
            // are 307200 and 76800.
            int targetWidth = cameraVideoWidth;
            if (cropVideo)  //裁剪视频模式
                targetWidth = cameraVideoHeight;
            targetSize = targetWidth*cameraVideoHeight;
            dstCbSize = targetSize/4;
            dstCrSize = dstCbSize;
            // 19: YUV420Planar
            if (encoderColorFormat == 19) {
                //因为要编码，使用之前创建的目标缓存，避免过多来回创建对象
                if (mTargetYSize<targetSize) {  //内存不足，则重新创建
                    // Buffers only grow, so a later smaller frame reuses the larger arrays.
                    mY = new byte[targetSize]; //注意，这里直接创建会占用挺多时间
                    mCb = new byte[dstCbSize];
                    mCr = new byte[dstCrSize];
                    mTargetYSize = targetSize;
                }

                // The conversions write straight into the inherited buffers that are handed to the
                // encoder, so no per-frame copy is made.
                byte []pY = mY, pCb=mCb, pCr=mCr; //可以直接转换到编码缓冲
                // Both rotate helpers receive cameraId==1 as their last flag.
                if (cameraRotation==90) {  //反时钟旋转90度
                    rotateNV21Degree90ToYuv420(data, pY, pCb, pCr
                            , cameraVideoWidth, cameraVideoHeight, cropVideo, cameraId==1);
                } else if (cameraRotation==270) {
                    rotateNV21Degree270ToYuv420(data, pY, pCb, pCr
                            , cameraVideoWidth, cameraVideoHeight, cropVideo, cameraId==1);
                } else {
                    // Mirroring applies when cameraId is 1 at rotation 0 or cameraId is 0 at
                    // rotation 180; rotation 180 also flips rows.
                    boolean mirror = (cameraId==1&&cameraRotation==0) || (cameraId==0&&cameraRotation==180);
                    boolean upsideDown = cameraRotation == 180;
                    if (cropVideo) //转换的同时裁剪
                        cropNV21ToYuv420(data, pY, pCr, pCb
                                , cameraVideoWidth, cameraVideoHeight, cameraVideoHeight, mirror, upsideDown);
                    else
                        cropNV21ToYuv420(data, pY, pCr, pCb
                                , cameraVideoWidth, cameraVideoHeight, cameraVideoWidth, mirror, upsideDown);
                }
                // The three planes go to the encoder separately.
                mEncoder.offerEncoder(pY, pCb, pCr);
            }
            else if (encoderColorFormat==21) {
                //分配较大的内存，只需要一个pY就能容下
                if (mTargetYSize<targetSize) {
                    // For 640x480 without crop this allocates 460800 bytes: Y plus interleaved
                    // chroma.
                    mYuv = new byte[targetSize*3/2]; //目前处理为nv12才支持此策略
                    mTargetYSize = targetSize;
                }

                if (cameraRotation==90) {  //反时钟旋转90度，一体化处理
                    rotateNV21Degree90ToNV12(data, mYuv
                            , cameraVideoWidth, cameraVideoHeight, cropVideo, cameraId==1);
                } else if (cameraRotation==270) {
                    rotateNV21Degree270ToNV12(data, mYuv
                            , cameraVideoWidth, cameraVideoHeight, cropVideo, cameraId==1);
                } else {
                    boolean mirror = (cameraId==1&&cameraRotation==0) || (cameraId==0&&cameraRotation==180);
                    boolean upsideDown = cameraRotation == 180;
                    if (cropVideo) { //转换的同时裁剪
                        cropNV21ToNV12(data, mYuv
                                , cameraVideoWidth, cameraVideoHeight
                                , cameraVideoHeight
                                , mirror, upsideDown);
                        // Halving happens in place after cropping and only on the unrotated path.
                        if (scaleToHalf) {
                            scaleNV12ToHalf(mYuv, cameraVideoHeight, cameraVideoHeight);
                        }
                    }
                    else {
                        cropNV21ToNV12(data, mYuv
                                , cameraVideoWidth, cameraVideoHeight, cameraVideoWidth
                                , mirror, upsideDown);
                        if (scaleToHalf) {
                            scaleNV12ToHalf(mYuv, cameraVideoWidth, cameraVideoHeight);
                        }
                    }
                }

                mEncoder.offerEncoder(mYuv);
            }
            // 25: YCbYCr
            else if(encoderColorFormat==25) {
                // Two bytes per pixel; a 480x480 crop needs 460800 bytes, which equals
                // lineLen*height*2 written by the Yuv422 rotations.
                int targetLUSize = targetWidth*cameraVideoHeight*2;

                //分配较大的内存，只需要一个pY就能容下
                if (mTargetYSize < targetSize) {
                    mYuv = new byte[targetLUSize];
                    mTargetYSize = targetSize;
                }

                // This format is produced only for rotations 90 and 270; other rotations log and
                // drop the frame.
                if (cameraRotation==90 || cameraRotation==270) {  //旋转90度或270度
                    // The helper is chosen by cameraId, not by cameraRotation, so id 1 always uses
                    // the 270 variant.
                    if (cameraId == 1)
                        rotateNV21Degree270ToYuv422(data, mYuv
                                , cameraVideoWidth, cameraVideoHeight);
                    else
                        rotateNV21Degree90ToYuv422(data, mYuv
                                , cameraVideoWidth, cameraVideoHeight);
                    mEncoder.offerEncoderYuv422(mYuv);
                }
                else {
                    Log.e("onPreviewFrame:", "unsupported rotation: " + cameraRotation);
                }
            }
            else {
                Log.e("onPreviewFrame:", "unsupported color format: " + encoderColorFormat);
            }
        }
    }

    /**
     * Copies a centred crop targetWidth wide of an NV21 landscape frame into NV12 layout, with
     * optional horizontal mirror and vertical flip. It returns false for portrait input without
     * writing.
     */
    protected boolean cropNV21ToNV12(byte[] inData, byte[] outBuff
                , int srcWidth, int srcHeight, int targetWidth, boolean mirror, boolean upsideDown) {
        if (srcHeight>srcWidth)
            return false;
        // doNotMirrorFrontCamera overrides the caller's mirror request.
        if (doNotMirrorFrontCamera)
            mirror = false;
        //源图像是NV21格式，包括Y和UV分量，先处理Y平面，再处理UV平面
        int outIndex = 0, inIndex;
        final int targetImageWidth = targetWidth;
        final int targetImageHeight = srcHeight;
        //计算图片位置
        int imageStartX = (srcWidth-targetWidth)/2;
        // imageStartX centres the crop horizontally; srcWidth 640 and targetWidth 480 give 80.
        int imageStartY = 0;

        // In the Y loop, theLineInd is the destination row, so upsideDown writes source rows from
        // the bottom row upward.
        int theLineInd = 0;
        if(upsideDown)
            theLineInd = targetImageHeight-1;
        for (int y = 0; y < targetImageHeight; y++) {
            inIndex = (imageStartY+y)*srcWidth+imageStartX;
            if(mirror)
                reverseCopy(inData, inIndex, outBuff, theLineInd*targetImageWidth, targetImageWidth);
            else
                System.arraycopy(inData, inIndex, outBuff, theLineInd*targetImageWidth, targetImageWidth);
            if(upsideDown)
                theLineInd--;
            else
                theLineInd++;
            // outIndex ends at targetWidth*srcHeight, exactly where the chroma section must start.
            outIndex += targetImageWidth;
        }

        //UV，两者在数据上是交错的, UV转换的时候可以考虑HAL的uv对齐
        int srcImageSize = srcWidth*srcHeight;
        // This evaluates to imageStartX. An interleaved chroma row has one byte per source column,
        // so byte offset 80 is the pair covering pixels 80 and 81.
        int startX = 2*imageStartX/2;
        // For targetWidth 480 there are 240 chroma pairs per row, making 480 destination bytes,
        // read from source chroma rows 640 bytes wide.
        final int targetUVTotalWidth = targetImageWidth/2;
        final int targetUVTotalHeight = targetImageHeight/2;
        final int dstUvWidth = 2*targetUVTotalWidth;
        final int srcUvWidth = srcWidth;
        // Here theLineInd indexes source chroma rows while output is written sequentially, the
        // reverse of the Y loop; both give the same vertical flip.
        theLineInd=0;
        if(upsideDown)
            theLineInd = targetUVTotalHeight-1;
        for (int y = 0; y < targetUVTotalHeight; y++) {
            if(mirror) {
                // Mirroring walks pairs from the last one back to startX in steps of 2, so the
                // order of the two bytes inside a pair is kept.
                int startTempX = startX+dstUvWidth-2;
                for (int x = startTempX; x >= startX; x-=2) {
                    //直接向outBuff拷贝（向内存直接拷贝） --UV--
                    if(swapUVPlane()) {
                        // When swapUVPlane is true the two bytes keep their NV21 order; otherwise
                        // they are exchanged.
                        outBuff[outIndex] = inData[srcImageSize+srcUvWidth*theLineInd+x];
                        outBuff[outIndex + 1] = inData[srcImageSize + srcUvWidth * theLineInd + x + 1];
                    }
                    else { //UV交换方式
                        outBuff[outIndex + 1] = inData[srcImageSize+srcUvWidth*theLineInd+x];
                        outBuff[outIndex] = inData[srcImageSize + srcUvWidth * theLineInd + x + 1];
                    }
                    outIndex+=2;
                }
            } else {
                //直接向outBuff拷贝（向内存直接拷贝） --UV--
                int startTempX = startX;
                for (int x = startTempX; x < startTempX+dstUvWidth; x+=2) {
                    if(swapUVPlane()) {
                        outBuff[outIndex] = inData[srcImageSize+srcUvWidth*theLineInd+x];
                        outBuff[outIndex + 1] = inData[srcImageSize + srcUvWidth * theLineInd + x + 1];
                    }
                    else { //UV交换方式
                        outBuff[outIndex + 1] = inData[srcImageSize+srcUvWidth*theLineInd+x];
                        outBuff[outIndex] = inData[srcImageSize + srcUvWidth * theLineInd + x + 1];
                    }
                    outIndex+=2;
                }
            }
            if(upsideDown)
                theLineInd--;
            else
                theLineInd++;
        }
        return true;
    }

    /**
     * Writes two bytes per output pixel: luma, then one chroma byte. Output row r is source column
     * startX+r read from bottom to top, and the parity of y chooses the first or second byte of
     * the chroma pair.
     */
    protected boolean rotateNV21Degree90ToYuv422(byte[] inData, byte[] outBuff, int width, int height) {
        int startX = 0;
        int lineLen = width;
        // Cropping keeps height columns centred and forced even, so width 642 and height 480 give
        // startX 81, lowered to 80.
        if (cropVideo) {
            if (height>width) {
                return false;
            }
            lineLen = height;
            startX = (width-height)/2;
            if(startX>0 && (startX%2 != 0)) //注意：要求偶数对齐
                --startX;
        }
        int inputOffset = width*height;
        // Rounds the chroma row stride down to even; 641 gives 640.
        int halfWidth = width/2*2;
        int outIndex = 0;
        for (int x = startX; x < startX+lineLen; x++) {
            int UvX = x/2;
            for (int y = height-1; y >= 0; y--) {
                int inIndx = y*width + x;
                outBuff[outIndex] = inData[inIndx];
                if (swapUVPlane()) { //UV平面不需要交换
                    if (y % 2 == 0)
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2)];
                    else
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2) + 1];
                } else { //UV交换方式
                    if (y % 2 == 0)
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2) + 1];
                    else
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2)];
                }
                outIndex+=2;
            }
        }
        return true;
    }

    /**
     * Same as the 90-degree variant except that source columns are taken from right to left; each
     * column is still read from bottom to top.
     */
    protected boolean rotateNV21Degree270ToYuv422(byte[] inData, byte[] outBuff, int width, int height) {
        int startX = 0;
        int lineLen = width;
        if (cropVideo) {
            if (height>width) {
                return false;
            }
            lineLen = height;
            startX = (width-height)/2;
            if(startX>0 && (startX%2 != 0))
                --startX;
        }
        int inputOffset = width*height;
        int halfWidth = width/2*2;
        int outIndex = 0;
        for (int x = startX+lineLen-1; x >= startX; x--) {
            int UvX = x/2;
            for (int y = height - 1; y >= 0; y--) {
                outBuff[outIndex] = inData[y * width + x];
                if (swapUVPlane()) { //UV平面不需要交换
                    if (y % 2 == 0)
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2)];
                    else
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2) + 1];
                } else { //UV交换方式
                    if (y % 2 == 0)
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2) + 1];
                    else
                        outBuff[outIndex + 1] = inData[inputOffset + y / 2 * halfWidth + (UvX * 2)];
                }
                outIndex+=2;
            }
        }
        return true;
    }

    /**
     * Encoded frames are forwarded unchanged to the receiver.
     */
    @Override
    public void frameReceived(byte[] bytes, int size, long systemTimestamp, boolean isKeyFrame) {
        //编码后数据交给接收端处理
        compressedDataReceiver.onRecvCompressedVideoData(bytes, size, systemTimestamp, isKeyFrame);
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte []pps) {
        //回调到编码器参数设置完毕，直接通知接收端SPS,PPS
        if (sps==null) sps = new byte[0];
        if (pps==null) pps = new byte[0];
        Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
        compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
    }

    @Override
    public void encodeError(int errorCode) {
        //出现了编码错误，停止编码并告知上级
        stopRecording();
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
        notifyStatusChange(3, -10);
    }
}
