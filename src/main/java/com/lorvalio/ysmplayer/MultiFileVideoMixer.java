/*
 * Extends the audio mixer so decoded video is drawn as well: initMixer registers this object as
 * the adaptor's video receiver and turns video on, and each I420 frame that reaches
 * onRecvVideoData is wrapped into three plane buffers and queued to a VideoStreamsView created
 * lazily by getVideoView. When the frame size changes between frames, the view's remote endpoint
 * is resized and a black frame of the new size is prepared for drawBackground. The displayOn flag
 * gates both frame queuing and background drawing. Frames arriving before getVideoView has created
 * the view are dropped.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.player.VideoRenderer;
import com.lorvalio.ysmplayer.player.VideoStreamsView;

import java.nio.ByteBuffer;

public class MultiFileVideoMixer extends MultiFileAudioMixer
        implements IFlyMediaDataReceiver
{
    private Activity mainActivity = null;
    private VideoStreamsView videoView = null;

    private Point frameSize = new Point(0, 0);          ///< 视频帧大小
    private VideoRenderer.I420Frame blackImage = null; ///< 黑屏

    private boolean displayOn = true;

    public MultiFileVideoMixer(Activity activity)
    {
        super();
        videoEnabled    = 1;
        mainActivity    = activity;
    }

    /**
     * 初始化播放器
     * 
     * @return true : 成功<br>
     *         false : 失败<br>
     * 
     * @see #destroyMixer()
     */
    public boolean initMixer()
    {
        boolean retVal = false;

        if (super.initMixer())
        {
            retVal = true;
            // super.initMixer builds the adaptor with a null receiver, and onReceiveVideoFrame
            // calls its receiver without a null check, so the receiver is set here before video is
            // enabled.
            mixerAdaptor.setVideoDataReceiver(this);
            mixerAdaptor.enableVideo(true);
        }

        return retVal;
    }

    /**
     * 打开/关闭视频绘制
     * 
     * @param on  true: open, false:close
     */
    public void turnOnDisplay(boolean on)
    {
        displayOn = on;
    }

    /**
     * 获取视频图像
     * 
     * @param[in] dispSize : 显示尺寸
     * @return 视频图像
     * 
     * @see #destroyMixer()
     */
    public SurfaceView getVideoView(Point dispSize)
    {
        //create the renderer
        if (videoView == null)
        {
            // The view is created only once; later calls return the same view and ignore the new
            // dispSize.
            videoView = new VideoStreamsView(mainActivity, dispSize);
        }

        return videoView;
    }

    /**
     * 获取当前视频帧率
     * 
     * @return 当前视频帧率
     */
    public int getVideoFps()
    {
        // In mix mode the rate comes from the native mixer; in any other mode it is the view's
        // last measured rate, or 0 when no view exists yet.
        if (mixerMode == MIXER_MODE_MIX)
        {
            return mixerAdaptor.getVideoFps();
        }
        else
        {
            return (videoView == null) ? 0 : videoView.getLastFps();
        }
    }

    public void setVideoViewSize(int w, int h)
    {
        if (videoView != null)
        {
            // Display is switched off while the screen size changes so frame and background
            // queuing are skipped in between; afterwards display is on even if it had been turned
            // off before.
            turnOnDisplay(false);

            videoView.setScreenSize(w, h);

            turnOnDisplay(true);
        }
    }

    /**
     * 获取源视频尺寸
     * 
     * @return 视频尺寸
     */
    public Point getSourceVideoSize()
    {
        return frameSize;
    }

    private void setSourceVideoSize(int w, int h)
    {
        // Acts only on a size change, so a stream of 640x360 frames resizes the view once, on the
        // first frame.
        if ((w != frameSize.x) || (h != frameSize.y))
        {
            frameSize.x = w;
            frameSize.y = h;

            if (videoView != null)
            {
                //set fixed size first
                blackImage = VideoRenderer.I420Frame.createBlackImage(w, h);
                // The resize runs as a queued view event and reads frameSize when it runs.
                videoView.queueEvent(new Runnable(){
                    public void run()
                    {
                        videoView.setSize(VideoStreamsView.Endpoint.REMOTE, frameSize.x, frameSize.y);
                    }
                });
            }
        }
    }

    /**
     * 绘制背景画面，一般是黑色
     */
    protected void drawBackground()
    {
        Log.i("FlyRtmpPlayer", "drawBackground called.");

        if ((blackImage != null) && (displayOn) && (videoView != null))
        {
            videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, blackImage);
        }
    }

    @Override
    public void onRecvVideoData(byte[] pY, byte[] pCb, byte[] pCr, int w, int h)
    {
        if ((displayOn) && (videoView != null))
        {
            //change the size of video in view
            setSourceVideoSize(w, h);
            //draw frame to playerView
            ByteBuffer[] yuv = new ByteBuffer[3];
            // For a 640x480 frame the Y plane holds 307200 bytes and each chroma plane 76800
            // bytes, with strides 640, 320 and 320, matching 4:2:0 subsampling.
            int imageSize = w * h;
            yuv[0] = ByteBuffer.wrap(pY, 0, imageSize);
            yuv[1] = ByteBuffer.wrap(pCb, 0, imageSize / 4);
            yuv[2] = ByteBuffer.wrap(pCr, 0, imageSize / 4);
            int[] strides = new int[3];
            strides[0] = w;
            strides[1] = w / 2;
            strides[2] = w / 2;

            videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE,
                    new VideoRenderer.I420Frame(w, h, strides, yuv));
        }
    }
}
