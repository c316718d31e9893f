package com.lorvalio.ysmplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.mixer.FlyMixerAdaptor;
import com.lorvalio.ysmplayer.player.FlyAudioPlayer;

/**
 * 本接口适用于多个视频文件的AV数据混合，输入单元为文件
 * 输出可以为播放，也可以为录制成文件
 * 
 */
public class MultiFileAudioMixer implements Handler.Callback
{
    protected final String TAG = this.toString();
    protected static final int PLAYER_SAMPLE_RATE = 44100;
    protected static final int PLAYER_CHANNEL_NUMBER  = 2;

    protected Handler messageHandler = null;
    protected FlyMixerAdaptor mixerAdaptor = null;
    protected FlyAudioPlayer audioPlayer = null;

    protected int videoEnabled = 0;

    protected IFlyMediaCallback statusCallback = null;

    public  static final int EFFECT_NONE    = 0;                    ///< no effect
    public  static final int EFFECT_ECHO    = 1;                    ///< echo effect
    public  static final int EFFECT_CHORUS  = 2;                    ///< chorus effect
    public  static final int EFFECT_REVERB  = 3;                    ///< reverb effect
    public  static final int EFFECT_PRESET_SMALL  = 0;              ///< 特定音效-小
    public  static final int EFFECT_PRESET_MIDDLE = 1;              ///< 特定音效-中
    public  static final int EFFECT_PRESET_LARGE  = 2;              ///< 特定音效-大
    public  static final int EFFECT_PRESET_NONE   = -1;             ///< 特定音效-无

    protected static final int MIXER_MODE_UNKNOWN = 0;
    protected static final int MIXER_MODE_PLAY    = 1;
    protected static final int MIXER_MODE_MIX     = 2;

    protected int mixerMode   = MIXER_MODE_UNKNOWN;                 ///< 播放模式, 0:未确定, 1:播放, 2:合成
    protected boolean runningFlag = false;
    protected boolean pauseFlag   = false;

    protected static final String STR_TEMP_AUDIO_FILENAME = "nofile.wav";
    protected static final String STR_TEMP_VIDEO_FILENAME = "v_nofile.avi";


    /**
     * 构造函数
     */
    public MultiFileAudioMixer()
    {
        // The handler is bound to the looper of the thread that builds this object. That thread
        // must have a looper, and every engine status callback later runs on it.
        messageHandler = new Handler(this);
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

        // The adaptor starts with no video receiver. The video subclass registers one after this
        // method returns.
        mixerAdaptor = new FlyMixerAdaptor(messageHandler, null);
        // If either step fails, false is returned but the adaptor created here stays assigned, so
        // destroyMixer still releases it.
        if (mixerAdaptor.initMixer())
        {
            // The player gets the adaptor as its data provider, so during playback it pulls mixed
            // PCM through the adaptor's getAudioData.
            audioPlayer  = new FlyAudioPlayer(messageHandler, mixerAdaptor);
            if (audioPlayer.initPlayer(PLAYER_SAMPLE_RATE, PLAYER_CHANNEL_NUMBER))
            {
                int ignoreBytes = audioPlayer.getBytesToIgnore(false);
                mixerAdaptor.setAudioIgnoreBytes(ignoreBytes);

                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * 销毁播放器
     * 
     * @see #initMixer()
     */
    public void destroyMixer()
    {
        if (mixerAdaptor != null)
        {
            mixerAdaptor.destroyMixer();
        }
    }

    /**
     * 设置状态通知回调
     * 
     * @param[in] cb : 回调函数
     * 
     * @see IFlyMediaCallback
     * @see #setForceUsingSoftwareAudioEncoder(boolean)
     */
    public void setStatusChangeListener(IFlyMediaCallback cb)
    {
        statusCallback = cb;
    }

    /**
     * 设置是否强制音频软编
     * @param[in] use true:软编, false:硬编
     * 
     * @see #setStatusChangeListener(IFlyMediaCallback)
     */
    public void setForceUsingSoftwareAudioEncoder(boolean use)
    {
        // Before initMixer there is no adaptor and this call has no effect, so it must come after
        // initMixer.
        if (mixerAdaptor != null)
        {
            mixerAdaptor.forceUsingSoftwareAudioEncoder(use);
        }
    }

    /**
     * 查询是否正在运行
     * 
     * @return true : 是<br>
     *         false : 否<br>
     * 
     * @see #startPlay(String, String)
     * @see #isPaused()
     */
    public boolean isRunning()
    {
        return runningFlag;
    }

    /**
     * 跳转到某个位置
     * 
     * @param[in] targetTimeInMs : 目标位置，单位为毫秒。
     * 
     * @see #isRunning()
     */
    public void seekTo(long targetTimeInMs)
    {
        // Ignored unless playing or saving.
        if (runningFlag)
        {
            mixerAdaptor.seekTo(targetTimeInMs);
        }
    }

    /**
     * 查询是否已暂停
     * 
     * @return true : 是<br>
     *         false : 否<br>
     *         
     * @see #pause()
     * @see #resume()
     * @see #isRunning()
     */
    public boolean isPaused()
    {
        return pauseFlag;
    }

    /**
     * 暂停合成(只支持播放时暂停)
     * 
     * @see #resume()
     * @see #isPaused()
     */
    public void pause()
    {
        // Pause only applies to playback. While saving to a file, pause and resume change nothing.
        if ((runningFlag) && (mixerMode == MIXER_MODE_PLAY))
        {
            audioPlayer.pause();
            mixerAdaptor.pause();
            pauseFlag = true;
        }
    }

    /**
     * 恢复合成
     *
     * @see #pause()
     * @see #isPaused()
     */
    public void resume()
    {
        if ((runningFlag) && (mixerMode == MIXER_MODE_PLAY))
        {
            audioPlayer.resume();
            mixerAdaptor.resume();
            pauseFlag = false;
        }
    }

    /**
     * 设置音量
     * 
     * @param[in] fileIndex : 文件索引<br>
     * @param[in] vol : 音量<br>
     * 
     * @return 底层合成器的返回值
     */
    public int setVolume(int fileIndex, int vol)
    {
        // Like the other adaptor wrappers here, this needs initMixer to have run first; there is
        // no null check.
        return mixerAdaptor.setVolume(fileIndex, vol);
    }

    /**
     * 设置音效
     * 
     * @param[in] effectGroup : 音效分组<br>
     *            EFFECT_NONE   直通<br>
     *            EFFECT_ECHO   回声<br>
     *            EFFECT_CHORUS 合唱<br>
     *            EFFECT_REVERB 混响<br>
     * @param[in] effectIndex : 音效索引<br>
     *            EFFECT_PRESET_SMALL  小<br>
     *            EFFECT_PRESET_MIDDLE 中<br>
     *            EFFECT_PRESET_LARGE  大<br>
     *            EFFECT_PRESET_NONE   直通<br>
     * @return true:成功，false:失败
     */
    public boolean setAudioEffect(int effectGroup, int effectIndex)
    {
        return mixerAdaptor.setAudioEffect(effectGroup, effectIndex);
    }

    public void setVoiceOffsetInMilliSeconds(int offsetInMilliSeconds)
    {
        mixerAdaptor.setVoiceOffsetInMilliSeconds(offsetInMilliSeconds);
    }

    /**
     * 开始播放
     * 
     * @param[in] voiceFile : 人声文件名+路径 <br>
     * @param[in] musicFile : 伴奏文件名+路径 <br>
     *            注: both for audio and video file
     * 
     * @return true:正确开始播放，false:播放失败
     * 
     * @see #stop()
     * @see #isRunning()
     * @see #isPaused()
     */
    public boolean startPlay(String voiceFile, String musicFile)
    {
        boolean retVal = false;

        if (runningFlag)
        {
            Log.e(TAG, "Already running!");
        }
        else
        {
            // The mode is set before the native start so the later start message sees play mode
            // and starts the audio player. If the native start fails, the mode keeps this value
            // while runningFlag stays false.
            mixerMode = MIXER_MODE_PLAY;
            if (mixerAdaptor.startPlay(voiceFile, musicFile))
            {
                runningFlag = true;
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * 合成成文件
     * 
     * @param[in] voiceFile : 人声文件名+路径 <br>
     * @param[in] musicFile : 伴奏文件名+路径 <br>
     *            注: both for audio and video file
     * @param[in] outputFile : 合成后的视频文件名+路径
     * 
     * @return true:正确开始合成，false:合成失败
     * 
     * @see #stop()
     * @see #isRunning()
     */
    public boolean saveToFile(String voiceFile, String musicFile, String outputFile)
    {
        boolean retVal = false;

        if (runningFlag)
        {
            Log.e(TAG, "Already running!");
        }
        else
        {
            mixerMode = MIXER_MODE_MIX;
            if (mixerAdaptor.saveToFile(voiceFile, musicFile, outputFile))
            {
                runningFlag = true;
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * 停止播放或者合成
     * 
     * @see #startPlay(String, String)
     * @see #saveToFile(String, String, String)
     */
    public void stop()
    {
        if (!runningFlag)
        {
            Log.e(TAG, "Not running!");
        }
        else
        {
            // The flags are cleared first, so a finished message that arrives afterwards does not
            // run stopInternally a second time.
            runningFlag = false;
            pauseFlag = false;
            stopInternally();
        }
    }

    /**
     * 获取音频时间戳
     * 
     * @return 音频当前时间戳,单位ms
     * 
     * @see #startPlay(String, String)
     */
    public long getAudioPts()
    {
        return mixerAdaptor.getAudioPts();
    }

    /**
     * 内部使用的终结函数
     */
    protected void stopInternally()
    {
        // The audio player is only started in play mode, so it is only stopped then. The adaptor's
        // stop also closes its AAC encoder.
        if (mixerMode == MIXER_MODE_PLAY)
        {
        	audioPlayer.stopPlay();
        }
        mixerAdaptor.stop();
        
        mixerMode = MIXER_MODE_UNKNOWN;
    }

    /**
     * 引擎消息处理函数
     * 
     */
    public boolean handleMessage(Message msg)
    {
        boolean result = true;

        // Returns false for anything that is not an engine status message.
        if (!(msg.obj instanceof FlyMediaStatusMessage))
        {
            Log.e(TAG, "Unknown message received!");
            result = false;
        }
        else
        {
            Log.i(TAG, "handleMessage:" + msg.obj.toString());

            FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;
            // 14: sender id used by FlyMixerAdaptor
            if (fmsMessage.getSenderId() == 14)
            {
                // Messages from other senders are accepted and ignored. Types 1, 2 and 3 are
                // posted by the adaptor's onStart, onStop and encodeError.
                switch (fmsMessage.getMessageType())
                {
                    case 1:
                        //engineStart
                        if (mixerMode == MIXER_MODE_PLAY)
                        {
                            // In mix mode nothing is played; the mixed result goes to the output
                            // file.
                            audioPlayer.startPlay();
                        }
                        if (statusCallback != null)
                        {
                            statusCallback.engineStart();
                        }
                        break;
                        
                    case 2:
                        //finished of play
                        if (runningFlag)
                        {
                            // Skipped when stop() already ran, but engineStop is reported either
                            // way.
                            stopInternally();
                            runningFlag = false;
                        }
                        if (statusCallback != null)
                        {
                            statusCallback.engineStop();
                        }
                        break;
                        
                    case 3:
                        //error occur
                        if (statusCallback != null)
                        {
                            statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
                        }
                        break;
                    default:
                        Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
                        break;
                }
            }
        }

        return result;
    }
}
