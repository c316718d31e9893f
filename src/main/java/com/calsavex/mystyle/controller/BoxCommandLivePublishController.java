/*
 * Runs a box-side live broadcast: it shows a camera preview with a timer and tag views, pushes the
 * stream to an RTMP address through the recorder held by LivePublisherViewController, and tells
 * the group server when the live starts, is still running and ends. preLivePublish picks a screen
 * position and starts or stops the engine, and startOrEndLive starts or stops pushing to a given
 * URL and then sends the start or end notice. Each chronometer tick samples bandwidth and sends a
 * heartbeat at intervals, and a delayed snapshot becomes a cover image through onImageArrived, an
 * upload-token callback (GetToken) and UpdateGroupLiveFrontCoverTask. The liveMessage returned by
 * the start notice is the shared key for the end notice, the heartbeat and the cover update. init
 * must run before anything else, because most methods use the views and the controller it creates.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenteria.lib.chat.message.media.ChatMediaType;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.calsavex.mystyle.bean.GroupMessageContent;
import com.calsavex.mystyle.bean.LiveMessage;
import com.calsavex.mystyle.bean.StoreRoomInfo;
import com.calsavex.mystyle.bean.TokenModel;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive.DisplayType;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.ktvbox.task.GetConfigForGroupLiveTask;
import com.calsavex.mystyle.ktvbox.task.LiveForGroupTask;
import com.calsavex.mystyle.ktvbox.task.NoticeGroupLivingTask;
import com.calsavex.mystyle.ktvbox.task.UpdateGroupLiveFrontCoverTask;
import com.calsavex.mystyle.utils.UploadFileManager;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <li>类名称：com.calsavex.mystyle.controller.BoxCommandLivePublishController
 */
public class BoxCommandLivePublishController implements Chronometer.OnChronometerTickListener,
        IFlyMediaCallback2, IFlySnapshotListener,
        UploadFileManager.OnGetToken, Runnable {
    /**
     * Log tag for most log lines here; a few callbacks log under other tags.
     */
    private final String TAG = "BoxCommandLivePublishController";
    
    /**
     * Created in init; start, startPreview, stopPreview, setDisplayPosition, destroy and
     * getCameraId use it without a null check.
     */
    private LivePublisherViewController livePublisherViewController;// 视频录制控制器

    private RelativeLayout rlPublisher;
    /**
     * Its ticks drive the bandwidth sampling and the heartbeat notice in onChronometerTick; its
     * base is reset each time the views are shown.
     */
    private Chronometer publishChronometer;// 视频录制计时器
    private Context context;

    /**
     * Position from the last preLivePublish; null before the first call.
     */
    private BoxCommandBodyForLive.DisplayType displayType;
     private ImageView ivTag;
    private TextView tvPublishRecordTag, tvPublishPlayTag;
    private SurfaceView surfaceViewForPublish;
     /**
      * Set when the server accepts a START notice, and cleared on END or on a non-"0" reply. While
      * it is non-null, startOrEndLive sends no second START notice, and its uid serves as the live
      * id for END, the heartbeat and the cover update.
      */
     private LiveMessage liveMessage;//发表直播消息的实例

     /**
      * Only set to false in init or through the setter, and read through isNeedOpenPublish.
      */
     private boolean needOpenPublish = false;// MV侧是否需要直播
     /**
      * One of the three conditions checkNeedReOpenCamera needs before it restarts the camera.
      */
     private boolean usbCameraInputted = true;
     /**
      * Set by publish error -21; cleared only when the restart in checkNeedReOpenCamera succeeds.
      */
     private boolean needReOpenCamera = false;// 是否需要重启模拟摄像头
    /**
     * Running sum of getBW() samples since the last check; reset together with timesCount after 10
     * samples.
     */
    private double sum4BW = 0;
    private int timesCount = 0;

    // 影鸟直播相关
    private File frontCoverFile;
    private static final String DIR = "/frontcover";
     /**
      * Also sent without its dot, as "jpg", for the file type in the upload token request.
      */
     private static final String FILE_EXT = ".jpg";

     /**
      * Milliseconds: the snapshot is taken 10 seconds after takeSnapshotDelayed is called.
      */
     private static final int TAKE_SNAPSHOT_DELAY = 10 * 1000;

    /**
     * Set true by an END request just before stopPublish, so that publishStop shows the close text
     * instead of the abort text; publishStop resets it.
     */
    private boolean isActiveStop = false;
    /**
     * 初始化
     *
     * @param context  上下文
     * @param livePublishRootView 直播显示根view
     */
    public void init(Context context, ViewGroup livePublishRootView) {
        // context is cast to Activity a few lines down, so the caller must pass an Activity or the
        // cast throws.
        this.context = context;
        rlPublisher = (RelativeLayout) livePublishRootView;
        publishChronometer = (Chronometer) livePublishRootView.findViewById(R.id.publishChronometer);
        ivTag = (ImageView) livePublishRootView.findViewById(R.id.iv_live_tag);
        surfaceViewForPublish = (SurfaceView) livePublishRootView.findViewById(R.id.previewSurfaceView);
        publishChronometer.setOnChronometerTickListener(this);
        tvPublishRecordTag = (TextView) livePublishRootView.findViewById(R.id.tv_publish_record_tag);
        tvPublishPlayTag = (TextView) livePublishRootView.findViewById(R.id.tv_publish_play_tag);
        // This controller is passed for two of the listener parameters, so the recorder's publish
        // callbacks and snapshot images come back to the methods below.
        livePublisherViewController = new LivePublisherViewController((Activity) this.context, surfaceViewForPublish, this, this);
        livePublisherViewController.initRecorderView();
        // The root starts at the full-screen publish size, centered; setDisplayPosition later
        // replaces these params for every position except OFF.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishFullScreenWidth, LivePublisherViewController.publishFullScreenHeight);
        flp.gravity = Gravity.CENTER;
        rlPublisher.setLayoutParams(flp);
        needOpenPublish = false;
    }

    /**
     * The tag's start compound drawable (index 0) must be an AnimationDrawable: showing the tag
     * starts its animation and hiding it stops it.
     */
    public void setTvPublishRecordTagVisible(boolean isVisible) {
        if (tvPublishRecordTag != null) {
            tvPublishRecordTag.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            final AnimationDrawable recordingLeftDrawable = (AnimationDrawable) tvPublishRecordTag.getCompoundDrawablesRelative()[0];
            if (isVisible) {
                recordingLeftDrawable.start();
            } else {
                recordingLeftDrawable.stop();
            }
        }
    }

    /**
     * Same rule as the record tag, for the tag that shows the push state; called by startOrEndLive
     * and publishStop.
     */
    private void setTvPublishPlayTagVisible(boolean isVisible) {
        if (tvPublishPlayTag != null) {
            tvPublishPlayTag.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            final AnimationDrawable recordingLeftDrawable = (AnimationDrawable) tvPublishPlayTag.getCompoundDrawablesRelative()[0];
            if (isVisible) {
                recordingLeftDrawable.start();
            } else {
                recordingLeftDrawable.stop();
            }
        }
    }

     /** 获取视频录制控制器 */
    public LivePublisherViewController getLivePublisherViewController() {
        return livePublisherViewController;
    }

    public void setLivePublisherViewController(
            LivePublisherViewController livePublisherViewController) {
        this.livePublisherViewController = livePublisherViewController;
    }

     /** 获取视频录制显示布局 */
    public RelativeLayout getRlPublisher() {
        return rlPublisher;
    }

    public void setRlPublisher(RelativeLayout rlPublisher) {
        this.rlPublisher = rlPublisher;
    }

     /** 获取视频录制计时器 */
    public Chronometer getPublishChronometer() {
        return publishChronometer;
    }

     /** 获取影鸟直播的显示位置类型 */
    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * True only when the controller and its recorder exist and the recorder engine is running; the
     * next three checks follow the same null-safe pattern.
     */
    public boolean isRunning() {
        return livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null && livePublisherViewController.getRtmpRecorder().isEngineRunning();
    }

     public boolean isPublishRunning() {
        return livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null && livePublisherViewController.getRtmpRecorder().isPublishRunning();
    }
    public boolean isAudioMute() {
        return livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null && livePublisherViewController.getRtmpRecorder().isAudioMute();
    }
    public boolean isVideoMute() {
        return livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null && livePublisherViewController.getRtmpRecorder().isVideoMute();
    }

    /** 是否正在上传视频流到服务器 */
    public boolean isUploadingToServer() {
        // Publishing with at least one track live: publish running with audio muted and video
        // unmuted gives true; with both muted it gives false.
        return isPublishRunning() && !(isAudioMute() && isVideoMute());
    }

    /**
     * Synchronized, and a no-op when there is no recorder. The layout is applied even for OFF;
     * then any other position starts the engine, and OFF stops push and engine.
     */
    public synchronized void preLivePublish(BoxCommandBodyForLive bodyForLive, String url) {
        if (livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null) {
            displayType = DisplayType.getBoxCommandLiveDisplayByValue(bodyForLive.getPosition());
            setDisplayPosition(displayType);
            if (displayType != DisplayType.LIVE_DISPLAY_OFF) {
                start();
            } else {
                if (livePublisherViewController.getRtmpRecorder() != null) {
                    stop();
                }
            }
        }
    }

    /**
     * Does nothing without an account. On success, playVideoUrl is stored as liveSubscribeUrl and
     * uploadVideoUrl as livePublishUrl in Constants.SERVER_URLS; other keys are ignored, and a
     * failure leaves the old entries in place.
     */
    public void setConfigForGroupLive() {
        XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
        if (xmppAccount != null) {
            GetConfigForGroupLiveTask.GetConfigForGroupLiveTaskRequest request = new GetConfigForGroupLiveTask.GetConfigForGroupLiveTaskRequest(xmppAccount.getUid());
            new GetConfigForGroupLiveTask(context, request, new OnTaskCompleteListener<HashMap<String, String>>() {
                @Override
                public void onTaskComplete(HashMap<String, String> map) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey().equals("playVideoUrl")) {
                            Constants.SERVER_URLS.put("liveSubscribeUrl", entry.getValue());
                        } else if (entry.getKey().equals("uploadVideoUrl")) {
                            Constants.SERVER_URLS.put("livePublishUrl", entry.getValue());
                        }
                    }
                }
                @Override
                public void onTaskLoadMoreComplete(HashMap<String, String> map) {}
                @Override
                public void onTaskFailed(String error, int errorCode) {
                }
                @Override
                public void onTaskCancel() {}
            }).start();
        }
    }

    private void setDisplayPosition(DisplayType displayType) {
           // The view size is refreshed only for visible positions; OFF skips it.
           if(displayType != DisplayType.LIVE_DISPLAY_OFF) {
              livePublisherViewController.refreshViewSize();
          }
          Log.i(TAG, "DisplayType:" + displayType.toString());
          FrameLayout.LayoutParams flp = null;
          RelativeLayout.LayoutParams liveTagRL = (RelativeLayout.LayoutParams) tvPublishPlayTag.getLayoutParams();
          // Reset on every call so that the extra offset from the RIGHT case does not carry over
          // to other positions.
          liveTagRL.leftMargin = liveTagRL.topMargin;
           // The four corners use the normal publish size with 20-pixel margins and a matching
           // gravity. CENTER fills the parent, RIGHT uses the full-screen size at the end side,
           // and corners use 18 sp text while CENTER and RIGHT use 22 sp.
           switch (displayType) {
              case LIVE_DISPLAY_TOP_LEFT:
                  flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishNormalWidth, LivePublisherViewController.publishNormalHeight);
                  flp.setMargins(20, 20, 0, 0);
                   publishChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  break;
              case LIVE_DISPLAY_BOTTOM_LEFT:
                  flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishNormalWidth, LivePublisherViewController.publishNormalHeight);
                  flp.setMargins(20, 0, 0, 20);
                  flp.gravity = Gravity.BOTTOM;
                   publishChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  break;
              case LIVE_DISPLAY_TOP_RIGHT:
                  flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishNormalWidth, LivePublisherViewController.publishNormalHeight);
                  flp.setMargins(0, 20, 20, 0);
                  flp.gravity = Gravity.END;
                  publishChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  break;
              case LIVE_DISPLAY_BOTTOM_RIGHT:
                  flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishNormalWidth, LivePublisherViewController.publishNormalHeight);
                  flp.setMargins(0, 0, 20, 20);
                  flp.gravity = Gravity.BOTTOM | Gravity.END;
                   publishChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                  break;
              case LIVE_DISPLAY_CENTER:
                  flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                  // The one-argument setTextSize also takes sp units, so this matches the other 22
                  // sp calls.
                  publishChronometer.setTextSize(22f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                  break;
              case LIVE_DISPLAY_RIGHT:
                  flp = new FrameLayout.LayoutParams(LivePublisherViewController.publishFullScreenWidth, LivePublisherViewController.publishFullScreenHeight);
                  flp.gravity = Gravity.END;
                  publishChronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                  tvPublishRecordTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                  tvPublishPlayTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);

                  // Left margin = song list width + full-screen publish width − screen width + top
                  // margin; for example 400 + 1600 − 1920 + 10 = 90.
                  liveTagRL.leftMargin = RequestMusicController.getSongListWidth() + LivePublisherViewController.publishFullScreenWidth - DipUtil.getScreenWidth() + liveTagRL.topMargin;
                  break;
              // OFF and any other value leave flp null, so the root params, surface params and
              // logo are left untouched.
              default:
                  break;
          }
          if (flp != null) {
              rlPublisher.setLayoutParams(flp);
               // In CENTER the root fills the parent while the surface keeps the full-screen
               // publish size, centered; in every other position the surface fills the root.
               if (displayType == BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_CENTER){
                   RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LivePublisherViewController.publishFullScreenWidth, LivePublisherViewController.publishFullScreenHeight);
                   rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                   livePublisherViewController.getSurfaceView().setLayoutParams(rlp);
               } else {
                   RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                   livePublisherViewController.getSurfaceView().setLayoutParams(rlp);
               }
             // Cleared first so that an older logo does not stay visible when no store_logo is
             // saved.
             ivTag.setImageDrawable(null);
             if (!TextUtils.equals(getStoreLogo(), "")) {
                 AsyncImageManager.downloadAsync(ivTag, getStoreLogo());
             }
          }
      }

    /**
     * Sets the audio input and shows the views, restarting the timer, before startPlay. On failure
     * it shows a toast and returns false, with the views still visible; checkNeedReOpenCamera uses
     * the return value.
     */
    public boolean start() {
        boolean result = true;
        MApplication.setAudioInput();
        setPublishViewsVisible(true);
        if (!livePublisherViewController.startPlay()){
            ToastUtil.showErrorToast("开启直播失败...请检查摄像头是否正常");
            result = false;
        }
        return result;
    }

    public boolean startPreview() {
        return livePublisherViewController.startPreview();
    }

    public void stopPreview() {
        livePublisherViewController.stopPreview();
    }

    /**
     * Lets the controller itself be posted to the main handler; stop removes any pending post of
     * it.
     */
    @Override
    public void run() {
        start();
    }

    private void setPublishViewsVisible(boolean isVisible){
          // The surface copies the root's visibility, so both are hidden or shown together.
          if (!isVisible) {
              rlPublisher.setVisibility(View.INVISIBLE);
              livePublisherViewController.getSurfaceView().setVisibility(rlPublisher.getVisibility());// 隐藏预览界面
               if (publishChronometer != null) {
                  publishChronometer.stop();
              }
          } else {
              rlPublisher.setVisibility(View.VISIBLE);
              livePublisherViewController.getSurfaceView().setVisibility(rlPublisher.getVisibility());// 显示预览界面
               if (publishChronometer != null) {
                  // The base is reset to now, so the timer counts from 00:00; the seconds parsed
                  // in onChronometerTick depend on this.
                  publishChronometer.setBase(SystemClock.elapsedRealtime());
                  publishChronometer.start();
              }
          }
      }

    /**
     * 停推，停引擎，隐藏播放组件
     */
    public void stop() {
        // Drops a pending run() first so that a queued start cannot reopen the live after this
        // stop.
        MainHandlerUtil.removeCallbacks(this);
        setPublishViewsVisible(false);
        FlyRtmpRecorder2 fly = getRtmpRecorder();
        if (fly != null) {
            // Push is stopped before the engine.
            fly.stopPublish();
            fly.stopEngine();
        }
    }

     /**
      * START: if the push to the URL fails, it shows a toast and returns without a notice. On
      * success both tracks are unmuted so isUploadingToServer becomes true, and a notice is sent
      * only if no liveMessage is held yet. END: the stop is marked as deliberate and a notice is
      * sent only if a liveMessage exists.
      */
     public void startOrEndLive(GroupLiveCheck.StartOrEnd startOrEnd, String parentBoxLivePublishUrl) {
        FlyRtmpRecorder2 recorder = getRtmpRecorder();
        if(recorder != null) {
            if(startOrEnd == GroupLiveCheck.StartOrEnd.START) {
                if(!recorder.startPublish(parentBoxLivePublishUrl)) {
                    ToastUtil.showErrorToast(context.getString(R.string.group_live_start_error));
                    return;
                }
                tvPublishPlayTag.setText(R.string.group_live_connecting);
                recorder.muteAudio(false);
                recorder.muteVideo(false);
                setTvPublishPlayTagVisible(true);
                if(liveMessage != null) return;
            } else if (startOrEnd == GroupLiveCheck.StartOrEnd.END) {
                isActiveStop = true;
                recorder.stopPublish();
                tvPublishPlayTag.setText(R.string.group_live_close);
                if(liveMessage == null) return;
            }
            startOrEndLiveMessage(startOrEnd);
        }
    }

    /** 通知群直播开始或结束 */
    private void startOrEndLiveMessage(final GroupLiveCheck.StartOrEnd startOrEnd) {
        // Nothing is sent without a logged-in account.
        final XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
        if(xmppAccount == null) {
            Log.i("nero", "xmppAccount=null");
            return;
        }
        final StoreRoomInfo storeRoomInfo = Constants.getCurrentStoreRoomInfo();
        // Group id, avatar and name come from the default preferences; unset keys give "".
        SharedPreferences sharesharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String groupId = sharesharedPreferences.getString("group_id", "");
        String groupHeadPic = sharesharedPreferences.getString("group_head", "");
        String groupName = sharesharedPreferences.getString("group_name", "");
        GroupMessageContent groupMessageContent = new GroupMessageContent();
        // A new random UUID for each notice.
        groupMessageContent.setUid(UUID.randomUUID().toString());
        groupMessageContent.setNick_name(groupName); // 群名称
        groupMessageContent.setAvatar(groupHeadPic);
        groupMessageContent.setSource("2"); // 消息来源
        groupMessageContent.setGroup_uid(groupId); // 群ID
        groupMessageContent.setAccount_id(groupId); // 群ID
        groupMessageContent.setMsg_account_id(xmppAccount.getUid()); // 用户ID 包房
        groupMessageContent.setMsg_account_name(storeRoomInfo.getRoomName() + storeRoomInfo.getRoomNo()); // 包房名称
        groupMessageContent.setMsg_account_avatar(groupHeadPic);
        // The room name followed by the start or end text.
        String subject = storeRoomInfo.getRoomName() + (startOrEnd == GroupLiveCheck.StartOrEnd.START ? ":开启了直播" : ":结束了直播");
        groupMessageContent.setSubject(subject);
        groupMessageContent.setMedia_type(ChatMediaType.LIVE.getType() + ""); // 直播
        final String groupContent = new Gson().toJson(groupMessageContent);
        final LiveForGroupTask.LiveForGroupTaskRequest liveForGroupTaskRequest = new LiveForGroupTask.LiveForGroupTaskRequest(groupId,
                1, xmppAccount.getUid(),
                storeRoomInfo.getRoomName(),
                storeRoomInfo.getRoomNo(),
                groupMessageContent.getSubject(),
                groupContent);
        // END needs the held live id; without it no request is sent.
        if (startOrEnd == GroupLiveCheck.StartOrEnd.END) {
            if(liveMessage == null) return;
            liveForGroupTaskRequest.setLiveid(liveMessage.getUid());
        }
        // An END request runs with the application context, a START request with the context from
        // init.
        LiveForGroupTask liveForGroupTask = new LiveForGroupTask(startOrEnd == GroupLiveCheck.StartOrEnd.END ? MApplication.getInstance() : context, liveForGroupTaskRequest, startOrEnd, new OnTaskCompleteListener<BaseBoxModel<GroupLiveCheck>>() {
            @Override
            public void onTaskComplete(BaseBoxModel<GroupLiveCheck> groupLiveCheckBaseBoxModel) {
                // A "0" status stores the returned live message for START or clears it for END.
                // Any other status clears it and calls stop(), which hides the views and stops
                // push and engine.
                if (groupLiveCheckBaseBoxModel.getItems().getStatus().equals("0")) {
                    if (startOrEnd == GroupLiveCheck.StartOrEnd.START) {
                        liveMessage = groupLiveCheckBaseBoxModel.getItems().getLiveMessage();
                    } else if (startOrEnd == GroupLiveCheck.StartOrEnd.END) {
                        liveMessage = null;
                    }
                } else {
                    liveMessage = null;
                    stop();
                }
            }
            @Override
            public void onTaskLoadMoreComplete(BaseBoxModel<GroupLiveCheck> groupLiveCheckBaseBoxModel) {
            }
            @Override
            public void onTaskFailed(String error, int status) {
                // Failures go to onLiveStartFailed, whose body is empty, so liveMessage keeps its
                // old value.
                onLiveStartFailed(error, status);
            }
            @Override
            public void onTaskCancel() {
            }
        });
        liveForGroupTask.start();
    }

    /**
     * Null-safe: null when the controller or its recorder is absent.
     */
    private FlyRtmpRecorder2 getRtmpRecorder() {
        return getLivePublisherViewController() == null ? null : getLivePublisherViewController().getRtmpRecorder();
    }


    /**
     * Public hook for failed start or end notices; the body here is empty.
     */
    public void onLiveStartFailed(String error, int status) {
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Does nothing unless the controller and recorder exist and the stream is uploading, so
        // sampling and heartbeats pause while both tracks are muted.
        if(livePublisherViewController != null && livePublisherViewController.getRtmpRecorder() != null && isUploadingToServer()) {
            sum4BW += livePublisherViewController.getBW();
            timesCount ++;
            // After 10 samples the average is checked: ten samples adding up to 0 give the
            // abnormal text, and any other sum gives the success text.
            if(timesCount == 10) {
                if (sum4BW / timesCount == 0) {
                    tvPublishPlayTag.setText(R.string.group_live_fps_abnormal);
                } else {
                    tvPublishPlayTag.setText(R.string.group_live_success);
                }
                sum4BW = 0;
                timesCount = 0;
            }
            // Relies on the chronometer's default "MM:SS" or "H:MM:SS" text; the last field is the
            // seconds, for example "01:25" gives 25.
            String[] strs = chronometer.getText().toString().split(":");
            if(strs.length > 0) {
                int s = Integer.parseInt(strs[strs.length - 1]);
                // Fires when the seconds field is a multiple of 5 (at 00, 05, 10 and so on), and
                // only while a liveMessage is held.
                if(s % 5 == 0 && (livePublisherViewController == null || isUploadingToServer())) {
                    // 5s 通知一下直播中
                    if(liveMessage == null) return;
                    NoticeGroupLivingTask.NoticeGroupLivingTaskRequest groupLivingTaskRequest = new NoticeGroupLivingTask.NoticeGroupLivingTaskRequest(liveMessage.getUid(), liveMessage.getOtherId());
                    OnTaskCompleteListener<Boolean> callBack = new OnTaskCompleteListener<Boolean>() {
                        @Override
                        public void onTaskComplete(Boolean aBoolean) {
                        }

                        @Override
                        public void onTaskLoadMoreComplete(Boolean aBoolean) {
                        }

                        @Override
                        public void onTaskFailed(String error, int code) {
                            // On a positive error code other than 20, and only while still
                            // publishing, the START notice is sent again to re-register the live.
                            if(code != 20/* 20 - 已经有包房在直播了 */ && code > 0 && isPublishRunning()) {
                                startOrEndLiveMessage(GroupLiveCheck.StartOrEnd.START);
                            }
                        }

                        @Override
                        public void onTaskCancel() {
                        }
                    };
                    new NoticeGroupLivingTask(context, groupLivingTaskRequest, callBack).start();
                }
            }
        }
     }

    /**
     * Returns "" when no store_logo has been saved, which setDisplayPosition treats as no logo.
     */
    private String getStoreLogo(){
        SharedPreferences sharesharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharesharedPreferences.getString("store_logo", "");
    }

    @Override
    public void publishStart() {
        Log.i("RecorderViewController", "engineStart !!!");
         if(tvPublishPlayTag != null)
            tvPublishPlayTag.setText(R.string.group_live_success);
    }

    @Override
    public void publishStop() {
        Log.i("RecorderViewController", "engineStop !!!");
        if(!isActiveStop)
            tvPublishPlayTag.setText(R.string.group_live_abort);
        isActiveStop = false;

        setTvPublishPlayTagVisible(false);
    }

    @Override
    public void publishError(int errorCode, String errorMsg) {
        Log.e("RecorderViewController", "engineError: " + errorCode + "\nerrString:" + errorMsg);
        switch (errorCode) {
            case -21:// 无视频
                tvPublishPlayTag.setText(R.string.group_live_error_no_video);
                needReOpenCamera = true;
                checkNeedReOpenCamera();
                break;

            case -10:// 编码器错误
                tvPublishPlayTag.setText(R.string.group_live_error_encoder);
                break;

            default:
                break;
        }
    }

    @Override
    public void engineReady() {
        Log.i(TAG, "engine is ready!!!!");
    }

    @Override
    public void onImageArrived(final YuvImage yuvImage, final int dgree) {
        new Thread() {
            @Override
            public void run() {
                String dir = getFrontCoverDir();
                String fileName = getFrontCoverFileName();
                File pictureFile = new File(dir, fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage
                            .getHeight()), 70, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
                if (xmppAccount == null) {
                    Log.i(TAG, "xmppAccount is null,");
                } else {
                    // Recorded only when an account exists, so GetToken uploads this file.
                    frontCoverFile = pictureFile;
                    UploadFileManager.GetUploadPhotosToken(context,FILE_EXT.replace(".", ""), 6, BoxCommandLivePublishController.this);
                }
            }
        }.start();
    }

    private String getFrontCoverDir() {
        // Creates the cover directory under the app cache path if it is missing.
        String dir = MApplication.getInstance().getCachePath() + DIR;
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dirFile.getPath();
    }

    private String getFrontCoverFileName() {
        // 设备ID_时间戳.jpg
        String fileName = MApplication.getDeviceId_2() + "_" + System.currentTimeMillis() + FILE_EXT;
        return fileName;
    }

    public void takeSnapshotDelayed() {
        // One-shot post: after 10 seconds it takes a snapshot only if still uploading. stop() does
        // not remove this runnable, so this check is what skips a stopped live.
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isUploadingToServer()) {
                    livePublisherViewController.takeSnapshot();
                }
            }
        }, TAKE_SNAPSHOT_DELAY);
    }

    @Override
    public void GetToken(TokenModel tokenModel) {
        Log.i("jitx", "GetToken");
        String requestId = tokenModel.requestId;
        if(tokenModel.token_list == null || tokenModel.token_list.size() < 1) {
            Log.i(TAG, "GetToken , token_list length < 1");
        } else {
            String fileName = tokenModel.token_list.get(0).fileName;
            if (frontCoverFile == null) {
                Log.i(TAG, "GetToken , frontCoverFile is null!");
            } else {
                Map<String, File> urlMap = new HashMap<>();
                urlMap.put(tokenModel.token_list.get(0).token, frontCoverFile);
                if(liveMessage == null) {
                    Log.i(TAG, "GetToken , liveMessage = null");
                } else {
                    String liveId = liveMessage.getUid();
                    XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
                    if (xmppAccount == null) {
                        Log.i(TAG, "GetToken , xmppAccount = null");
                    } else {
                        String otherId = xmppAccount.getUid();
                        UpdateGroupLiveFrontCoverTask.UpdateGroupLiveFrontCoverRequest request = new UpdateGroupLiveFrontCoverTask.UpdateGroupLiveFrontCoverRequest(requestId, fileName, liveId, otherId, urlMap);
                        new UpdateGroupLiveFrontCoverTask(context, request).start();
                    }
                }
            }
        }
    }

    @Override
    public void GetTokenFailed() {

    }

     public void destroy(){
         // Needs init to have run, since the controller is dereferenced without a check.
         livePublisherViewController.destroy();
     }

     public void setNeedOpenPublish(boolean needOpenPublish) {
         this.needOpenPublish = needOpenPublish;
     }

     public boolean isNeedOpenPublish() {
         return needOpenPublish;
     }

     public boolean isUsbCameraInputted() {
         return usbCameraInputted;
     }

     public void setUsbCameraInputted(boolean usbCameraInputted) {
         this.usbCameraInputted = usbCameraInputted;
     }

    public int getCameraId() {
        // Delegates to the controller, so this also needs init to have run.
        return getLivePublisherViewController().getCameraId();
    }

    /**
     * Synchronized. It restarts only when the USB camera flag is set, the engine is running and a
     * -21 error has asked for it. The flag stays set if start() fails, so a later call retries;
     * the START request then pushes to the parent box URL again, and a new notice is sent only if
     * no liveMessage is held.
     */
    public synchronized void checkNeedReOpenCamera() {
        if(usbCameraInputted && isRunning() && needReOpenCamera) {
            tvPublishPlayTag.setText(R.string.group_live_on_resume);
            stop();
            needReOpenCamera = !start();
            startOrEndLive(GroupLiveCheck.StartOrEnd.START, MainActivity.getParentBoxLivePublishUrl());
        }
    }
}
