/*
 * Java side of a native mixer from the library "audiomixer", where each instance holds one native
 * mixer id from n_CreateMixer that every later call passes down. mixerEventCallback,
 * onReceiveVideoFrame and onReceivePcmAudioData receive events, decoded video frames and raw PCM;
 * start and stop events become FlyMediaStatusMessage objects with sender id 14, posted to the
 * handler. With hardware encoding enabled, PCM is fed to an AacEncoder whose encoded frames return
 * through frameReceived and are written back into the native mixer. getAudioData lets a player
 * pull audio from the native side. initMixer must come before the other instance calls, and
 * destroyMixer resets the id to -1.
 */
package com.lorvalio.ysmplayer.mixer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.player.IFlyMediaDataProvider;
import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.recorder.AacEncoder;
import com.lorvalio.ysmplayer.recorder.EncodedFrameListener;

@SuppressLint("NewApi")
public class FlyMixerAdaptor implements IFlyMediaDataProvider, EncodedFrameListener
{
    private static String TAG = FlyMixerAdaptor.class.getName();

    /**
     * Event codes compared against evt in mixerEventCallback.
     */
    private static final int MIXER_STOP  = 0;
    private static final int MIXER_START = 1;
    private static final int MIXER_ERROR = 2;

    /**
     * -1 means no native mixer exists; forceUsingSoftwareAudioEncoder checks for a non-negative id
     * before changing the native encoder setting.
     */
    private int mixerId = -1;

    private Handler messageHandler = null;
    private IFlyMediaDataReceiver videoDataHandler = null;

    private AacEncoder aacEncoder = null;
    private boolean forceSoftwareAudioEncoder = false;

    /**
     * A load failure is only logged, so the class still loads, but any native method called
     * afterwards throws UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary("audiomixer");
        }
        catch (Throwable e)
        {
            Log.i("FlyMixerAdaptor", "loadLibrary failed: " + e.getMessage());
        }
    }

    /**
     * 构造函数
     */
    public FlyMixerAdaptor(Handler handler, IFlyMediaDataReceiver dataHandler)
    {
        messageHandler = handler;
        videoDataHandler = dataHandler;
    }

    /**
     * Start maps to status message type 1 and stop to type 2; mixer errors are only logged and are
     * not forwarded to the handler.
     */
    protected void mixerEventCallback(int evt, int value)
    {
        Log.i(TAG, "Got me: " + evt + " " + value);

        switch (evt)
        {
            case MIXER_START:
                onStart();
                break;
            case MIXER_STOP:
                onStop();
                break;
            case MIXER_ERROR:
                Log.w(TAG, "Mixer error: " + value);
                break;
            default:
                Log.w(TAG, "Unhandled player event: " + evt);
                break;
        }
    }

    protected void onReceiveVideoFrame(byte[] pY, byte[] pCb, byte[] pCr, int w, int h)
    {
        // Requires setVideoDataReceiver or a non-null constructor receiver before the first frame
        // arrives.
        videoDataHandler.onRecvVideoData(pY, pCb, pCr, w, h);
    }

    /**
     * 处理原始pcm数据
     * @param[in] pcmAudioData : 原始pcm数据
     */
    public void onReceivePcmAudioData(byte[] pcmAudioData, int dataSize, long timestamp)
    {
        // Hands the whole PCM array and its timestamp to the encoder, which exists only if
        // enableHardwareAudioEncoder succeeded.
        aacEncoder.offerEncoderWithTs(pcmAudioData, timestamp);
    }

    /**
     * 设置视频数据处理函数
     * @param dataHandler : 处理方法
     */
    public void setVideoDataReceiver(IFlyMediaDataReceiver dataHandler)
    {
        videoDataHandler = dataHandler;
    }

    /**
     * 开启硬件编码
     */
    protected void enableHardwareAudioEncoder()
    {
        // Hardware AAC encoding needs API level 16; on older devices nothing changes and
        // aacEncoder stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // The encoder is created once and reused when hardware encoding is enabled again; if
            // initWriter fails it is dropped and the native hardware path is not turned on.
            if (aacEncoder == null)
            {
                aacEncoder = new AacEncoder();
                aacEncoder.setFrameListener(this);

                if (!aacEncoder.initWriter())
                {
                    Log.e(TAG, "AAC encoder init failed!");
                    aacEncoder = null;
                    return;
                }
            }
            // The native side switches to hardware encoding only after the Java encoder is ready
            // to accept PCM.
            n_EnableHardwareEncoder(mixerId, true);
        }
    }

    /**
     * 初始化合成器
     * 
     * @return true : 成功<br>
     *         false : 失败<br>
     * 
     * @see #destroyMixer()
     */
    public boolean initMixer()
    {
        boolean retVal = false;

        // A negative id marks creation failure and leaves the adaptor without a native mixer.
        mixerId = n_CreateMixer();
        if (mixerId < 0)
        {
            Log.i(TAG, "n_CreateMixer return: " + mixerId);
        }
        else
        {
            retVal = true;
            // The flag must be set before initMixer to skip hardware encoding at creation; later
            // changes go through forceUsingSoftwareAudioEncoder.
            if (forceSoftwareAudioEncoder)
            {
                Log.w(TAG, "initMixer force using software encoder: " + mixerId);
            }
            else
            {
                enableHardwareAudioEncoder();
            }
        }

        return retVal;
    }

    /**
     * 设置是否强制软编
     * @param[in] use true:软编, false:硬编
     */
    public void forceUsingSoftwareAudioEncoder(boolean use)
    {
        // Repeating the current setting does nothing, so the native mixer is not called again.
        if (forceSoftwareAudioEncoder != use)
        {
            forceSoftwareAudioEncoder = use;

            //如果已经创建mixerId
            if (mixerId >= 0)
            {
                if (forceSoftwareAudioEncoder)
                {
                    // Only the native hardware path is disabled; the Java encoder object is kept
                    // so re-enabling it reuses the encoder.
                    n_EnableHardwareEncoder(mixerId, false);
                }
                else
                {
                    enableHardwareAudioEncoder();
                }
            }

            Log.i(TAG, "Set forcing software encoder to " + use);
        }
    }

    /**
     * 销毁播放器
     * 
     * @see #initMixer()
     */
    public void destroyMixer()
    {
        // Resetting to -1 stops forceUsingSoftwareAudioEncoder from calling into a destroyed
        // mixer.
        n_DestroyMixer(mixerId);
        mixerId = -1;
    }

    /**
     * 开始播放
     * 
     * @param[in] voiceFile : 人声文件名＋路径 <br>
     * @param[in] musicFile : 伴奏文件名＋路径 <br>
     *            注: both for audio and video file
     * 
     * @return true:正确开始播放，false:播放失败
     * 
     * @see #stop()
     */
    public boolean startPlay(String voiceFile, String musicFile)
    {
        return n_StartPlay(mixerId, voiceFile, musicFile);
    }

    /**
     * 开始合成
     * 
     * @param[in] voiceFile : 人声文件名＋路径 <br>
     * @param[in] musicFile : 伴奏文件名＋路径 <br>
     *            注: both for audio and video file
     * @param[in] outputFile : 合成后的视频文件名＋路径
     * 
     * @return true:正确开始合成，false:合成失败
     * 
     * @see #stop()
     */
    public boolean saveToFile(String voiceFile, String musicFile, String outputFile)
    {
        boolean retVal = false;

        // With hardware encoding the encoder must open before native mixing starts; without an
        // encoder mixing starts directly. If open fails, false is returned and nothing starts.
        if ((aacEncoder == null) || (aacEncoder.open(null)))
        {
            retVal = n_SaveToFile(mixerId, voiceFile, musicFile, outputFile);
        }
        else
        {
            Log.e(TAG, "AAC encoder open file failed!");
        }

        return retVal;
    }

    /**
     * 暂停
     * 
     * @see #resume()
     */
    public boolean pause()
    {
        return n_Pause(mixerId);
    }

    /**
     * 恢复播放
     * 
     * @see #pause()
     */
    public boolean resume()
    {
        return n_Resume(mixerId);
    }

    /**
     * 停止播放或者合成
     * 
     * @see #startPlay(String, String)
     * @see #saveToFile(String, String, String)
     */
    public void stop()
    {
        //close the encoder
        if (aacEncoder != null)
        {
            // The encoder is closed before the native mixer stops.
            aacEncoder.close();
        }

        n_Stop(mixerId);
    }

    /**
     * 跳转到某个位置
     * 
     * @param[in] targetTimeInMs : 目标位置，单位为毫秒。
     */
    public void seekTo(long targetTimeInMs)
    {
        n_SeekTo(mixerId, targetTimeInMs);
    }

    /**
     * 启用/禁用视频数据处理
     * 
     * @param enable : true:启用，false:禁用
     */
    public void enableVideo(boolean enable)
    {
        n_EnableVideo(mixerId, enable);
    }

    /**
     * 设置音量
     * 
     * @param[in] fileIndex : 文件索引<br>
     * @param[in] vol : 音量<br>
     * 
     * @return 底层合成器的返回值
     * 
     * @see #getVolume(int)
     */
    public int setVolume(int fileIndex, int vol)
    {
        return n_SetVolume(mixerId, fileIndex, vol);
    }

    /**
     * 获取音量
     * 
     * @param[in] fileIndex : 文件索引<br>
     * 
     * @return 文件对应的音量
     * 
     * @see #setVolume(int,int)
     */
    public int getVolume(int fileIndex)
    {
        return n_GetVolume(mixerId, fileIndex);
    }

    public boolean setAudioEffect(int effectGroup, int effectIndex)
    {
        return n_SetEffect(mixerId, effectGroup, effectIndex);
    }

    public void setVoiceOffsetInMilliSeconds(int offsetInMilliSeconds)
    {
        n_SetVoiceOffset(mixerId, offsetInMilliSeconds);
    }

    /**
     * The byte count comes from the audio player's getBytesToIgnore during
     * MultiFileAudioMixer.initMixer.
     */
    public void setAudioIgnoreBytes(int bytesToIgnore)
    {
        n_SetAudioIgnoreBytes(mixerId, bytesToIgnore);
    }

    /**
     * 获取音/视频文件时长
     * @param[in] filename 音/视频文件名
     * @return 文件时长
     *      
     */
    public static long getFileDuration(String filename)
    {
        return n_GetFileDuration(filename);
    }

    /**
     * 获取音/视频文件H264级别
     * @param[in] filename 音/视频文件名
     * @return 文件H264级别
     *      
     */
    public static long GetVideoFileH264Level(String filename)
    {
        return n_GetVideoFileH264Level(filename);
    }

    /**
     * 获取音频时间戳
     * 
     * @return 音频当前时间戳
     * 
     * @see #startPlay(String, String)
     */
    public long getAudioPts()
    {
        return n_GetAudioPts(mixerId);
    }

    /**
     * 获取视频帧率
     * 
     * @return 视频帧率
     */
    public int getVideoFps()
    {
        return n_GetVideoFps(mixerId);
    }

    private native int n_CreateMixer();
    private native void n_DestroyMixer(int mixId);

    private native boolean n_StartPlay(int mixerId, String inputVoiceFile, String inputMusicFile);
    private native boolean n_SaveToFile(int mixerId, String inputVoiceFile, 
            String inputMusicFile, String outputFile);

    private native byte[] n_GetAudioData(int mixerId, int maxDataLen);

    private native void n_Stop(int mixerId);
    private native void n_SeekTo(int mixerId, long targetTimeInMs);
    private native boolean n_Pause(int mixerId);
    private native boolean n_Resume(int mixerId);
    private native void n_EnableVideo(int mixerId, boolean enable);
    private native int n_SetVolume(int mixerId, int fileIndex, int vol);
    private native int n_GetVolume(int mixerId, int fileIndex);
    private native boolean n_SetEffect(int mixerId, int effectGroup, int effectIndex);
    private native void n_SetVoiceOffset(int mixerId, int offsetInMilliSeconds);
    private native void n_SetAudioIgnoreBytes(int mixerId, int bytesToIgnore);

    private native long n_GetAudioPts(int mixerId);
    private native int n_GetVideoFps(int mixerId);

    private native int n_WriteCompressedAudioData(int mixerId, byte[] outData, int dataLen, long timestamp);
    private native void n_EnableHardwareEncoder(int mixerId, boolean enable);

    private static native long n_GetFileDuration(String filename);
    private static native long n_GetVideoFileH264Level(String filename);

    /**
     * Builds the status message that MultiFileAudioMixer.handleMessage matches by sender id 14;
     * messageType 1 is start, 2 is stop, 3 is error, and errCode travels as the int value. With no
     * handler the event is dropped.
     */
    private void notifyStatusChange(int messageType, int errCode)
    {
        if (messageHandler == null)
        {
            return;
        }

        // 14: sender id of this mixer
        FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(14);
        Message msg;

        stMessage.setMessageType(messageType);
        stMessage.setIntValue(errCode);

        msg = messageHandler.obtainMessage();
        msg.obj = stMessage;

        // The message is delivered on the handler's looper thread, so the status callbacks run
        // there, not on the thread that raised the event.
        messageHandler.sendMessage(msg);
    }

    private void onStart()
    {
        Log.i(TAG, "Event: onStart");
        notifyStatusChange(1, 0);
    }

    private void onStop()
    {
        Log.i(TAG, "Event: onStop");
        notifyStatusChange(2, 0);
    }

    @Override
    public byte[] getAudioData(int maxDataLen)
    {
        // Implements the data provider by passing maxDataLen straight to the native mixer and
        // returning its buffer.
        return n_GetAudioData(mixerId, maxDataLen);
    }

    @Override
    public void frameReceived(byte[] outData, int dataLen, long timestamp, boolean isKeyFrame)
    {
        // Encoded AAC goes back into the native mixer with its timestamp for writing into the
        // output.
        n_WriteCompressedAudioData(mixerId, outData, dataLen, timestamp);
    }

    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps)
    {
        // The encoder here is audio-only, so video parameter sets are only logged.
        Log.w(TAG, String.format("avcParametersSetsEstablished: should not receive this!"));
    }

    @Override
    public void encodeError(int error)
    {
        // Stops the encoder and native mixer, then reports message type 3 with the fixed code -10,
        // which MultiFileAudioMixer forwards to engineError.
        stop();
        Log.e(TAG, String.format("encodeError: 0x%x(%d)", error, error));
        notifyStatusChange(3, -10);
    }
}
