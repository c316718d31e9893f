/*
 * Java front end for a native player in the audiomixer library, addressed by the integer id that
 * n_CreatePlayer returns. Callers run initReceiver, optionally set buffer times, audio buffer
 * size, volume or video size, then start with a URL. While it plays, getAudioData hands native PCM
 * to whichever consumer reads this IFlyMediaDataProvider. Event codes passed into
 * playerEventCallback become status messages posted to the Handler, and video planes passed to
 * onReceiveVideoFrame go straight to the IFlyMediaDataReceiver. playerRunning records whether a
 * start event came, so that stop posts a stop message only while playing.
 */
package com.lorvalio.ysmplayer.player;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

public class FlyRtmpReceiver implements
   IFlyMediaDataProvider {
   /**
    * Incoming event codes, which map to posted status codes: stop 0 to 2, start 1 to 1, error 2 to
    * 3, pause 3 to 4, resume 4 to 5.
    */
   private static final int PLAYER_STOP   = 0;
   private static final int PLAYER_START  = 1;
   private static final int PLAYER_ERROR  = 2;
   private static final int PLAYER_PAUSE  = 3;
   private static final int PLAYER_RESUME = 4;

   private int           receiverId;
   /**
    * Cached so that initReceiver can reapply times that were set before the native player existed.
    */
   private int           minBufferTime;
   private int           maxBufferTime;
   private int           thresholdBufferTime;
   private int           thresholdToleranceTime;
   private boolean       playerRunning;
   private Handler       messageHandler;
   private IFlyMediaDataReceiver videoDataHandler;

   static {
      // A load failure is only logged. Any later native method call would then throw
      // UnsatisfiedLinkError.
      try {
         System.loadLibrary("audiomixer");
      }
      catch (Throwable e) {
         Log.i("FlyRtmpReceiver", "loadLibrary failed: " + e.getMessage());
      }
   }

   public FlyRtmpReceiver(Handler handler,
           IFlyMediaDataReceiver videoHandler) {
         receiverId      = 0;
         minBufferTime   = 0;
         maxBufferTime   = 0;
         thresholdBufferTime    = 0;
         thresholdToleranceTime = 0;
         playerRunning   = false;
         messageHandler  = null;
         videoDataHandler= null;
         messageHandler  = handler;
         videoDataHandler= videoHandler;
   }

   /**
    * Logs every event. Unknown codes are logged as warnings and post nothing. Only start and stop
    * change playerRunning.
    */
   protected void playerEventCallback(int evtType, int err) {
      Log.i("FlyRtmpReceiver Callback", "Got me: " + evtType + " " + err);
      switch (evtType) {
      case PLAYER_STOP:
         onStop();
         break;
      case PLAYER_START:
         onStart();
         break;
      case PLAYER_ERROR:
         onError(err);
         break;
      case PLAYER_PAUSE:
         onPause();
         break;
      case PLAYER_RESUME:
         onResume();
         break;
      default:
         Log.w("FlyRtmpReceiver Callback", "Unhandled player event: " + evtType);
         break;
      }
   }

   protected void onReceiveVideoFrame(
           byte[] pY, byte[] pCb, byte[] pCr, int width, int height) {
      // Has no null check, so a non-null videoHandler is required once frames arrive.
      videoDataHandler.onRecvVideoData(pY, pCb, pCr, width, height);
   }

   public boolean initReceiver() {
      // A negative id means creation failed, and the receiver stays unusable.
      receiverId = n_CreatePlayer();
      if (receiverId < 0) {
         Log.i(this.toString(), "n_CreatePlayer return: " + receiverId);
         return false;
      }

      // Applied only when setPlayerBufferTimes was called earlier with a positive minimum.
      // Otherwise the native defaults stay in force.
      if (minBufferTime > 0) {
        n_SetPlayerBufferTimes(
                receiverId,
                minBufferTime,
                maxBufferTime,
                thresholdBufferTime,
                thresholdToleranceTime);
      }
      return true;
   }
   
   public void setAudioBufferSize(int bufferSize) {
       n_SetHwAudioPlayerBufferSize(receiverId, bufferSize);
   }
   
   /**
    * Stores the values and forwards them at once. Called before initReceiver, the native call gets
    * id 0 and initReceiver sends the values again.
    */
   public void setPlayerBufferTimes(int minTime,
           int maxTime, int thresholdTime, int thresholdToleranceTime) {
       minBufferTime = minTime;
       maxBufferTime = maxTime;
       thresholdBufferTime = thresholdTime;
       this.thresholdToleranceTime = thresholdToleranceTime;
       n_SetPlayerBufferTimes(receiverId, minTime, maxTime, thresholdTime, thresholdToleranceTime);
   }

   public void setOutputVideoSize(int width, int height) {
      n_SetOutputVideoSize(receiverId, width, height);
   }

   public void setVolume(float volume) {
      n_SetVolume(receiverId, volume);
   }

   public int[] getAudioVideoInfo() {
      return n_GetAudioVideoInfo(receiverId);
   }

   public boolean start(String rtmpUrl) {
      // The native call returns 0 on success; any other value is logged and reported as false.
      int ret = n_StartPlay(receiverId, rtmpUrl);
      if (ret != 0) {
         Log.e(this.toString(), "start failed: " + ret);
         return false;
      }
      Log.d(this.toString(), "start play");
      return true;
   }

   public void stop() {
      n_StopPlay(receiverId);
      // Posts stop here only when a start event arrived and no stop event followed. The flag is
      // cleared so that a second stop() posts nothing.
      if (playerRunning) {
         notifyStatusChange(2, 0);
         playerRunning = false;
      }
   }

   public boolean destroyReceiver() {
      // Does not reset receiverId, and always returns true.
      n_DestroyPlayer(receiverId);
      return true;
   }

   // status codes: 1 start, 2 stop, 3 error, 4 pause, 5 resume
   private void notifyStatusChange(int messageType, int errCode) {
      if (messageHandler != null) {
         // The error code is carried as the message's int value and is 0 for every status except
         // errors.
         FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(13);
         stMessage.setMessageType(messageType);
         stMessage.setIntValue(errCode);
         Message msg = messageHandler.obtainMessage();
         msg.obj = stMessage;
         messageHandler.sendMessage(msg);
      }
   }

   private void onStart() {
      Log.i(this.toString(), "Event: onStart");
      playerRunning = true;
      notifyStatusChange(1, 0);
   }

   private void onStop() {
      Log.i(this.toString(), "Event: onStop");
      playerRunning = false;
      notifyStatusChange(2, 0);
   }

   private void onError(int error) {
      Log.i(this.toString(), "Event: onError");
      notifyStatusChange(3, error);
   }

   private void onPause() {
      Log.i(this.toString(), "Event: onPause");
      notifyStatusChange(4, 0);
   }

   private void onResume() {
      Log.i(this.toString(), "Event: onResume");
      notifyStatusChange(5, 0);
   }

   @Override
   public byte[] getAudioData(int wantRead) {
      // Returns the native array as is. A null or empty result makes FlyAudioPlayer write nothing
      // and sleep.
      byte[] retData = n_GetAudioData(receiverId, wantRead);
      return retData;
   }

   private native int n_CreatePlayer();
   private native int n_StartPlay(int id, String rtmpUrl);
   private native int n_StopPlay(int id);
   private native void n_DestroyPlayer(int id);
   private native int[] n_GetAudioVideoInfo(int id);
   private native byte[] n_GetAudioData(int id, int wantRead);
   private native void n_SetPlayerBufferTimes(int id, int min, int max, int threshold, int tolerance);
   private native void n_SetHwAudioPlayerBufferSize(int id, int bufferSize);
   private native void n_SetVolume(int id, float volume);
   private native void n_SetOutputVideoSize(int id, int width, int height);
}
