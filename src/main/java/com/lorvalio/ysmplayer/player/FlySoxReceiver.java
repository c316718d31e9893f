/*
 * Java front end for a native player in the audiomixer library, addressed by the integer id from
 * one of two create calls. File mode creates it with a writer targeting 44100 Hz stereo. A caller
 * creates the player, starts it from a URI with a start time, optionally writing to an output
 * file, and can then pause, resume, seek, and set volume, pitch level or the audio stream. Native
 * PCM is pulled through getAudioData, which also polls once per call for the first processed audio
 * packet and posts status 6 the first time it sees it after each start. Event codes in
 * playerEventCallback become status messages on the Handler, and video planes go to the
 * IFlyMediaDataReceiver.
 */
package com.lorvalio.ysmplayer.player;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

public class FlySoxReceiver implements
   IFlyMediaDataProvider {
   /**
    * Incoming event codes, mapped in playerEventCallback to posted status codes: stop to 2, start
    * to 1, error to 3, pause to 4, resume to 5.
    */
   private static final int PLAYER_STOP   = 0;
   private static final int PLAYER_START  = 1;
   private static final int PLAYER_ERROR  = 2;
   private static final int PLAYER_PAUSE  = 3;
   private static final int PLAYER_RESUME = 4;
   /**
    * Output format given to the native writer, used only when initReceiver(true) is called.
    */
   private static final int PLAYER_TARGET_NUM_CHANNELS = 2;
   private static final int PLAYER_TARGET_SAMPLE_RATE  = 44100;

   private int           receiverId;
   /**
    * Reset by every start call so that the first-packet notification fires once per playback.
    */
   private boolean       firstAudioPktProcessed;
   private Handler       messageHandler;
   private IFlyMediaDataReceiver videoDataHandler;

   static {
      try {
         // A load failure is only logged. Any later native method call would then throw
         // UnsatisfiedLinkError.
         System.loadLibrary("audiomixer");
      }
      catch (Throwable e) {
         Log.i("FlySoxReceiver", "loadLibrary failed: " + e.getMessage());
      }
   }

   public FlySoxReceiver(Handler handler,
           IFlyMediaDataReceiver videoHandler) {
         // Starts at -1 and returns to -1 after destroyReceiver.
         receiverId      = -1;
         messageHandler  = null;
         videoDataHandler= null;
         firstAudioPktProcessed = false;
         messageHandler  = handler;
         videoDataHandler= videoHandler;
   }

   /**
    * Logs every event. Unknown codes are logged as warnings and post nothing.
    */
   protected void playerEventCallback(int evtType, int err) {
      Log.i("FlySoxReceiver Callback", "Got me: " + evtType + " " + err);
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
         Log.w("FlySoxReceiver Callback", "Unhandled player event: " + evtType);
         break;
      }
   }

   protected void onReceiveVideoFrame(
           byte[] pY, byte[] pCb, byte[] pCr, int width, int height) {
      // Has no null check, so a non-null videoHandler is required once frames arrive.
      videoDataHandler.onRecvVideoData(pY, pCb, pCr, width, height);
   }

   /**
    * isFile picks the writer-backed create call with the target rate and channel count. A negative
    * id is reported as false.
    */
   public boolean initReceiver(boolean isFile) {
      if (isFile) {
        receiverId = n_CreatePlayerWithWriter(PLAYER_TARGET_SAMPLE_RATE, PLAYER_TARGET_NUM_CHANNELS);
      } else {
        receiverId = n_CreatePlayer();
      }
      if (receiverId < 0) {
         Log.i(this.toString(), "n_CreatePlayer return: " + receiverId);
         return false;
      }
      return true;
   }

   public void setOutputVideoSize(int width, int height) {
      n_SetOutputVideoSize(receiverId, width, height);
   }
   
   public void setPlayerVolume(int volume) {
      n_SetPlayerVolume(receiverId, volume);
   }
   
   public void setPlayerPitchLevel(int level) {
      n_SetPlayerPitchLevel(receiverId, level);
   }

   public int[] getAudioVideoInfo() {
      return n_GetAudioVideoInfo(receiverId);
   }

   /**
    * The native method returns an int, which is widened to long here.
    */
   public long getAudioPts() {
      return n_GetAudioPts(receiverId);
   }

   /**
    * Static, so it needs no receiver and works before initReceiver.
    */
   public static long getFileDuration(String filename) {
      return n_GetFileDuration(filename);
   }
   
   public long getPlayingFileDuration() {
      return n_GetPlayingFileDuration(receiverId);
   }
   
   public int getNumberOfAudioStreams() {
       return n_GetNumberOfAudioStreams(receiverId);
   }
   
   public int getSelectedAudioStreamIndex() {
       return n_GetSelectedAudioStreamIndex(receiverId);
   }
   
   public void selectAudioStream(int audioStreamIndex) {
       n_SelectedAudioStream(receiverId, audioStreamIndex);
   }

   /**
    * Clears the first-packet latch before the native start, so status 6 can be posted again for
    * this playback. A nonzero native result means failure.
    */
   public boolean start(String uri, int startTime) {
      firstAudioPktProcessed = false;
      int ret = n_StartPlay(receiverId, uri, startTime);
      if (ret != 0) {
         Log.e(this.toString(), "start failed: " + ret);
         return false;
      }
      Log.d(this.toString(), "start play success.");
      return true;
   }
   
   /**
    * Same as start, but also passes an output filename to the native player.
    */
   public boolean startWithOutput(String uri, String filename, int startTime) {
      firstAudioPktProcessed = false;
      int ret = n_StartPlayWithOutput(receiverId, uri, filename, startTime);
      if (ret != 0) {
         Log.e(this.toString(), "start failed: " + ret);
         return false;
      }
      Log.d(this.toString(), "start play success");
      return true;
   }

   public void stop() {
      // Unlike FlyRtmpReceiver, posts no status itself. A stop message comes only through a native
      // stop event.
      n_StopPlay(receiverId);
   }
   
   public void pause() {
      // Like resume and seekTo, this forwards to native only. Any status message comes back
      // through playerEventCallback.
      n_Pause(receiverId);
   }
   
   public void resume() {
      n_Resume(receiverId);
   }
   
   public void seekTo(long timePosInMs) {
      n_SeekTo(receiverId, timePosInMs);
   }

   public boolean destroyReceiver() {
      // Resets the id to -1, so later calls pass -1 to native. Always returns true.
      n_DestroySoxPlayer(receiverId);
      receiverId = -1;
      return true;
   }

   // status codes: 1 start, 2 stop, 3 error, 4 pause, 5 resume, 6 first audio packet processed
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
      notifyStatusChange(1, 0);
   }

   private void onStop() {
      Log.i(this.toString(), "Event: onStop");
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

   private void onFirstAudioPktProcessed() {
       Log.i(this.toString(), "Event: onFirstAudioPktProcessed");
       notifyStatusChange(6, 0);
   }

   @Override
   public byte[] getAudioData(int wantRead) {
     byte[] retData = n_GetAudioData(receiverId, wantRead);
     if (!firstAudioPktProcessed) {
         if (n_IsFirstAudioPktProcessed(receiverId)) {
             firstAudioPktProcessed = true;
             onFirstAudioPktProcessed();
         }
     }
     return retData;
   }

   private native int n_CreatePlayer();
   private native int n_CreatePlayerWithWriter(int sampleRate, int numChannels);
   private native void n_DestroySoxPlayer(int id);

   private native int n_StartPlay(int id, String uri, int startTime);
   private native int n_StopPlay(int id);
   private native int n_StartPlayWithOutput(int id, String uri, String filename, int startTime);
   private native int n_Pause(int id);
   private native int n_Resume(int id);
   private native void n_SeekTo(int id, long tiemPosInMs);

   private native int[] n_GetAudioVideoInfo(int id);
   private native byte[] n_GetAudioData(int id, int wantRead);
   private native void n_SetOutputVideoSize(int id, int width, int height);
   private native void n_SetPlayerVolume(int id, int volume);
   private native void n_SetPlayerPitchLevel(int id, int level);
   private native int n_GetAudioPts(int id);
   private native static long n_GetFileDuration(String uri);
   private native long n_GetPlayingFileDuration(int id);
   private native boolean n_IsFirstAudioPktProcessed(int id);
   private native int n_GetNumberOfAudioStreams(int id);
   /* Return which audio stream is selected */
   private native int n_GetSelectedAudioStreamIndex(int id);
   private native int n_SelectedAudioStream(int id, int audioStreamIndex);
}
