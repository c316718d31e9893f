/*
 * Runs the box's main screen: it shows a QR code for pairing with a chat group, turns incoming
 * group and box-command broadcasts into on-screen danmaku, gift and image effects, and switches
 * the box between modes that combine live publishing, live playback, song playback and recording.
 * Heavy setup is deferred from onCreate to onFinishAnimation(true), which finds views, creates the
 * controllers and registers KtvboxReceiver. Mode changes all funnel through dealWithBoxMode, which
 * throttles them and posts a message to boxModeHandler, so every mode transition runs on one
 * thread in arrival order. The same handler also runs a ten-second health check and the ten-minute
 * recording file rotation. The shared state is held in fields such as boxMode, liveMessage,
 * willResumeSongPlay and recordEnable, and finish() tears the controllers down in a fixed order.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.fenteria.lyric.DoubleLinesLyricView;
import com.fenteria.lyric.LyricListView;
import com.fenteria.router.CommandResultListener;
import com.fenteria.router.Router;
import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.application.ActivityMgr;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.BoxIpModel;
import com.calsavex.mystyle.bean.Effective;
import com.calsavex.mystyle.bean.GiftMessage;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.calsavex.mystyle.bean.LiveMessage;
import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.StoreRoomInfo;
import com.calsavex.mystyle.bean.TextMessage;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.AdvController;
import com.calsavex.mystyle.controller.BoxCommandGameDisplayController;
import com.calsavex.mystyle.controller.BoxCommandLivePlayController;
import com.calsavex.mystyle.controller.BoxCommandLivePublishController;
import com.calsavex.mystyle.controller.EffectiveController;
import com.calsavex.mystyle.controller.EffectiveControllerListener;
import com.calsavex.mystyle.controller.HDMIInputController;
import com.calsavex.mystyle.controller.KFunController;
import com.calsavex.mystyle.controller.KFunDbDownloadController;
import com.calsavex.mystyle.controller.PlayerVoiceController;
import com.calsavex.mystyle.controller.QRCodeScanListener;
import com.calsavex.mystyle.controller.LivePublisherViewController;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.controller.RecordedVideoController;
import com.calsavex.mystyle.controller.RequestMusicController;
import com.calsavex.mystyle.controller.ShowImageController;
import com.calsavex.mystyle.controller.ValidateQRCodeController;
import com.calsavex.mystyle.controller.VolumeController;
import com.calsavex.mystyle.controller.model.AdvType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForGameDisplay;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForMode;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperate;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperateType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForVolume;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForVolumeType;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.fragment.BoxSettingFragment;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.task.CheckGroupLiveTask;
import com.calsavex.mystyle.ktvbox.task.GetModeByDeviceIdTask;
import com.calsavex.mystyle.ktvbox.task.GetPopularConfigTask;
import com.calsavex.mystyle.ktvbox.task.SwitchModeByDeviceIdTask;
import com.calsavex.mystyle.ktvbox.task.UnBindGroupTask;
import com.calsavex.mystyle.ktvbox.task.UploadBoxIpTask;
import com.calsavex.mystyle.ktvbox.widget.BlindsView;
import com.calsavex.mystyle.ktvbox.widget.Commodity.CommodityControllerShow;
import com.calsavex.mystyle.ktvbox.widget.Commodity.CommodityEntity;
import com.calsavex.mystyle.manager.ExpressionManager;
import com.calsavex.mystyle.manager.XmppManager;
import com.calsavex.mystyle.popupwindow.MainMenuPopupWindow;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.service.HttpService;
import com.calsavex.mystyle.service.XmppService;
import com.calsavex.mystyle.utils.FileUtils;
import com.calsavex.mystyle.utils.Logger;
import com.calsavex.mystyle.utils.NetUtil;
import com.calsavex.mystyle.utils.RandomUtils;
import com.calsavex.mystyle.utils.UdpEcho;
import com.calsavex.mystyle.utils.Utils;
import com.calsavex.mystyle.utils.wifihotspotutils.WIFI_AP_AUTH_TYPE;
import com.calsavex.mystyle.utils.wifihotspotutils.WifiApManager;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.QRCodeUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

import org.json.JSONObject;

/**
 * Activity that owns the box UI and every long-lived controller; most methods assume
 * onFinishAnimation(true) has already run, because views, recordedVideoController and
 * commodityControllerShow are only assigned there.
 */
public final class MainActivity extends FenteriaActivity implements View.OnClickListener {
    /**
     * Bundle key for the display name of whoever asked for a mode change; dealWithBoxMode writes
     * it and the handler's default branch reads it back with an empty-string fallback.
     */
    public final static String BOX_MODE_OPERATOR = "box_mode_change_operator";
    /**
     * Bundle key for the requested BoxCommandBodyForModeType, stored as a Serializable and cast
     * back in the handler.
     */
    public final static String BOX_MODE_TYPE = "box_mode_type";
    /**
     * Message code used for mode changes; any code other than FINISH_RECORD and MSG_CHECK falls
     * into the handler's default branch, so this value only has to differ from those two.
     */
    public static final int MSG_WHAT_BOX_MODE = 1001;
    /**
     * Minimum spacing in milliseconds between applied mode changes; a request arriving sooner is
     * delayed by this full amount rather than by the remaining gap.
     */
    public static final int BOX_MODE_CHANGE_INTERVAL = 3000;
    private final static String TAG = MainActivity.class.getName();
    /**
     * Message code for the recording rotation timer that sendRecordFinishMsg schedules and
     * removeRecordFinishMsg cancels.
     */
    private static final int FINISH_RECORD = 54321;
    /**
     * Message code for the periodic health check, which re-posts itself every ten seconds while
     * the activity is not finishing.
     */
    private static final int MSG_CHECK = 2;
    /**
     * Static, so one controller is shared by every instance of this activity and outlives any
     * single one; finish() closes and destroys it, and initRequestMusic re-initialises it with the
     * new activity.
     */
    private static final RequestMusicController requestMusicController = new RequestMusicController();
    private KtvboxReceiver receiver = null;
    private TextView ktvboxInfo;
    private TextView ktvboxboundName;
    private TextView ktvboxboundRoomNo;
    private TextView deviceIdinfo;
    private TextView groupIdinfo;
    private TextView randomCodeinfo;
    private ViewGroup rlQRCodeScanGuide;
    private View ll_qr_code_info;
    private ImageView ivKTVCustomLogo;
    private TextView tvWifiInfo;
    private ImageView ktvBoxCode;
    private TextureView camera_surface;
    private ImageView signalMarkImgView;
    private CommodityControllerShow commodityControllerShow = null;
    private QRCode initQRCode;
    /**
     * One Timer for background jobs (IP upload, QR-code hiding, echo reset); its tasks run on the
     * timer thread, not the UI thread, and finish() cancels it.
     */
    private final Timer timer = new Timer();
    /**
     * Current mode; null until the handler applies the first mode message, and only updated at the
     * end of a successful mode transition.
     */
    private BoxCommandBodyForModeType boxMode = null;
    private IDanmakuView mDanmakuView;
    private BaseDanmakuParser mParser;
    /**
     * Gates handleGroupMessage; while false every danmaku, including status notices, is dropped.
     */
    private boolean danmaEnable = true;
    private final BoxCommandLivePublishController boxCommandLivePublishController = new BoxCommandLivePublishController();
    private final BoxCommandLivePlayController boxCommandLivePlayController = new BoxCommandLivePlayController();
    /**
     * Read by isKFunMode and by other code holding this activity to learn the mode last applied by
     * the handler.
     */
    public BoxCommandBodyForModeType getBoxMode() {
        return boxMode;
    }

    public BoxCommandLivePublishController getBoxCommandLivePublishController() {
        return boxCommandLivePublishController;
    }

    public BoxCommandLivePlayController getBoxCommandLivePlayController() {
        return boxCommandLivePlayController;
    }

    private RelativeLayout rlPlayer;
    private RelativeLayout rlPublisher;
    private ShowImageController mShowChatImage;
    private PlayerVoiceController mVoicePlayer;
    /**
     * Built without an explicit Looper, so it uses the looper of the thread that constructs the
     * activity, the main thread; mode changes, health checks and recording rotation are therefore
     * serialised on the UI thread.
     */
    private final Handler boxModeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // Rotation: closes the current recording file, opens a new one for the same song
                // and schedules the next rotation, so an unattended recording is split into
                // ten-minute files.
                case FINISH_RECORD:
                    RecordController.stopSaveToFile();
                    SongsEntity s = (SongsEntity) msg.obj;
                    RecordController.startSaveToFile(s);
                    sendRecordFinishMsg(s);
                    break;
                // Health check, skipped once the activity is finishing; the re-post at the end
                // sits inside this check, which is what stops the loop.
                case MSG_CHECK:
                    if (isFinishing() == false) {
                        /**检查HDMI预览是否明亮*/
                        HDMIInputController.getInstance().cameraPreviewCheck();
                        /**检测usb摄像头是否需要重开*/
                        boxCommandLivePublishController.checkNeedReOpenCamera();
                        // If the recorder thinks it is saving while the publisher view is not, the
                        // recording is restarted with the song now playing so both sides write
                        // again.
                        if (RecordController.isSavingToFile() && LivePublisherViewController.isSavingToFile() == false) {
                            RecordController.stopSaveToFile();
                            RecordController.startSaveToFile(requestMusicController.getPresentSongsEntity());
                        }
                        requestMusicController.check();
                        RecordController.checkRecords();
                        // Starts XmppService on every round; if it is already running this only
                        // delivers another start request, so a killed service gets restarted
                        // within ten seconds.
                        Intent intent = new Intent(MainActivity.this, XmppService.class);
                        MainActivity.this.startService(intent);
                        advCheck();
                        boxModeHandler.sendEmptyMessageDelayed(MSG_CHECK, 10 * 1000);
                        // In KFun mode the song list is re-synced on each check as well.
                        if (isKFunMode()) {
                            kFunController.syncSongList();
                        }
                    }

                    break;
                // Mode change. Runs only while the activity is not finishing; the operator name
                // and target mode come from the Bundle built in dealWithBoxMode.
                default:
                    if (isFinishing() == false) {
                        Bundle data = msg.getData();
                        String operator = "";
                        BoxCommandBodyForModeType operatorType = null;
                        if (data != null) {
                            operator = data.getString(BOX_MODE_OPERATOR, "");
                            operatorType = (BoxCommandBodyForModeType) data.getSerializable(BOX_MODE_TYPE);//得到操作的类型
                        }
                        //即使模式没有改变，INIT 也要重新初始化一次
                        Log.i("nero", "handleMessage:" + operatorType);
                        // By Java precedence this reads (type known and different from boxMode) or
                        // type is INIT. So INIT is processed even when already in INIT, and a null
                        // type is ignored. Example: boxMode LIVE and request LIVE does nothing,
                        // while a second INIT runs the whole close sequence again.
                        if (operatorType != null && boxMode != operatorType || operatorType == BoxCommandBodyForModeType.INIT) {
                            // Stamped here as well as in dealWithBoxMode, so a delayed request
                            // applied now still pushes back the next one by
                            // BOX_MODE_CHANGE_INTERVAL.
                            lastChangeModeTime = System.currentTimeMillis();
                            //先处理共用的部分，比如说介绍页面，正在直播的就关闭资源,播放的先停止
                            if (boxCommandLivePlayController.isRunning()) {
                                livePlaySwitch(false, operator);
                                if (operatorType == BoxCommandBodyForModeType.INIT) {
                                    break;
                                }
                            }
                            if (recordedVideoController.isRunning()) {
                                BoxCommandBodyForOperate<SongsEntity> boxCommandBodyForOperate = new BoxCommandBodyForOperate<>(BoxCommandBodyForOperateType.RECORDED_VIDEO_CLOSE.getValue());
                                requestMusicController.execute(boxCommandBodyForOperate, true, operator);
                                if (operatorType == BoxCommandBodyForModeType.INIT) {
                                    break;
                                }
                            }
                            // operatorType is non-null here: the null case cannot satisfy the
                            // condition above.
                            switch (operatorType) {
                                // Full close: stops recording and its rotation, closes song
                                // playback, records that publishing is not wanted, turns recording
                                // off and sends a display-off publish command, then restores the
                                // background for the place type.
                                case INIT: {//关闭模式
                                    RecordController.stopSaveToFile();
                                    removeRecordFinishMsg();
                                    requestMusicController.close(false);
                                    livePublishEnable(false, null);
                                    recorderSwitch(false);
                                    // Closing is expressed as a publish command whose display
                                    // position is "off", so the publish controller stays prepared
                                    // but shows nothing.
                                    BoxCommandBodyForLive boxCommandBodyForClose = new BoxCommandBodyForLive(1,
                                            BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_OFF.getValue());
                                    boxCommandLivePublishController.preLivePublish(boxCommandBodyForClose, getParentBoxLivePublishUrl());
                                    // Place types 1 and 2 pick different background handling;
                                    // getPlaceType returns 3 in this class, so neither branch runs
                                    // here.
                                    if (getPlaceType() == 2) {
                                        setBarBackground(true);
                                    } else if (getPlaceType() == 1) {
                                        setKTVBackground(true, true);
                                    }
                                    hideUserGuide();
                                    break;
                                }
                                // Live-only mode: music stops and publishing, with recording,
                                // starts at a position chosen by place type.
                                case LIVE://屏播
                                    // Returning from the callback skips the toast, the boxMode
                                    // update and the KFun mute logic, so for place type 3 a LIVE
                                    // request leaves the mode unchanged.
                                    if (getPlaceType() == 3) {
                                        return true;
                                    }
                                    //停止播放
                                    RecordController.stopSaveToFile();
                                    requestMusicController.close(false);
                                    BoxCommandBodyForLive boxCommandBodyForPublish;
                                    //上线开启
                                    if (getPlaceType() == 2) {
                                        boxCommandBodyForPublish = new BoxCommandBodyForLive(1, BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_CENTER.getValue());
                                    } else {
                                        boxCommandBodyForPublish = new BoxCommandBodyForLive(1, BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_TOP_LEFT.getValue());
                                    }
                                    boxCommandLivePublishController.preLivePublish(boxCommandBodyForPublish, getParentBoxLivePublishUrl());
                                    // isNeedOpenPublish reflects the last value stored through
                                    // livePublishEnable, so publishing resumes only if it was
                                    // wanted before.
                                    livePublishEnable(boxCommandLivePublishController.isNeedOpenPublish(), null);
                                    //开启录播
                                    recorderSwitch(true);
                                    if (getPlaceType() == 1) {
                                        setKTVBackground(true, true);
                                    }
                                    hideUserGuide();
                                    // boxMode still holds the previous mode at this point, because
                                    // it is assigned only after this switch; the guide is shown
                                    // only when coming from PREVIEW.
                                    if (boxMode == BoxCommandBodyForModeType.PREVIEW) {
                                        setQRCodeAndWifiInfoVisibility(View.VISIBLE);
                                        preShowEffectGuideData();
                                        // Guide start is delayed five seconds in live-only mode,
                                        // whereas the VOD modes start it at once.
                                        MainHandlerUtil.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showEffectGuide(effectives, guideEffect);
                                            }
                                        }, 5000);
                                    }
                                    // The advertisement would otherwise cover the live view.
                                    AdvController.getInstance().stop();
                                    break;
                                // Publishing moves to the right-hand position and song playback
                                // starts alongside it; recording is switched on.
                                case LIVE_AND_VOD://伴奏和直播
                                    BoxCommandBodyForLive boxCommandBodyForPublish1 = new BoxCommandBodyForLive(1,
                                            BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT.getValue());
                                    boxCommandLivePublishController.preLivePublish(boxCommandBodyForPublish1, getParentBoxLivePublishUrl());
                                    requestMusicController.start();
                                    livePublishEnable(boxCommandLivePublishController.isNeedOpenPublish(), null);
                                    recorderSwitch(true);
                                    if (getPlaceType() == 1) {
                                        setKTVBackground(false, false);
                                    }
                                    hideUserGuide();
                                    if (boxMode == BoxCommandBodyForModeType.PREVIEW) {
                                        setQRCodeAndWifiInfoVisibility(View.VISIBLE);
                                        preShowEffectGuideData();
                                        showEffectGuide(effectives, guideEffect);
                                    }
                                    break;
                                // Same steps as LIVE_AND_VOD, and additionally stops
                                // advertisements.
                                case VIDEO_AND_VOD: {//视频和点歌
                                    BoxCommandBodyForLive boxCommandBodyForPublish2 = new BoxCommandBodyForLive(1,
                                            BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT.getValue());
                                    boxCommandLivePublishController.preLivePublish(boxCommandBodyForPublish2, getParentBoxLivePublishUrl());
                                    requestMusicController.start();
                                    livePublishEnable(boxCommandLivePublishController.isNeedOpenPublish(), null);
                                    recorderSwitch(true);
                                    if (getPlaceType() == 1) {
                                        setKTVBackground(false, false);
                                    }
                                    hideUserGuide();
                                    if (boxMode == BoxCommandBodyForModeType.PREVIEW) {
                                        setQRCodeAndWifiInfoVisibility(View.VISIBLE);
                                        preShowEffectGuideData();
                                        showEffectGuide(effectives, guideEffect);
                                    }
                                    AdvController.getInstance().stop();
                                    break;
                                }
                                // Standby. For place type 2 the HDMI camera is released and its
                                // surface hidden, and the bar background is restored a second
                                // later, giving the release time to finish first.
                                case PREVIEW://待机
                                    //首先停止播放共用的部分
                                    if (getPlaceType() == 2) {
                                        HDMIInputController.getInstance().releaseCamera();
                                        camera_surface.setVisibility(View.GONE);
                                        MainHandlerUtil.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setBarBackground(true);
                                            }
                                        }, 1000);
                                        hideUserGuide();
                                        // This break leaves only the inner switch, so the toast,
                                        // the boxMode update and the mute logic below still run.
                                        break;
                                    } else if (getPlaceType() == 1) {
                                        setKTVBackground(true, true);
                                    }
                                    break;
                                // Any other mode just restores the background for the place type.
                                default:
                                    if (getPlaceType() == 2) {
                                        setBarBackground(true);
                                    } else if (getPlaceType() == 1) {
                                        setKTVBackground(true, true);
                                    }
                                    break;
                            }

                            //特殊处理-->打开某种模式的时候我们需要反馈点信息
                            if (operatorType == BoxCommandBodyForModeType.INIT) {//关闭模式
                                if (boxMode != null && boxMode != BoxCommandBodyForModeType.INIT) {
                                    Utils.showBigToast(MainActivity.this, getString(R.string.box_mode_change_close, operator, boxMode.getDescription()));
                                }
                            } else if (operatorType != BoxCommandBodyForModeType.PREVIEW) {
                                Utils.showBigToast(MainActivity.this, getString(R.string.box_mode_change_open, operator,
                                        operatorType.getDescription()));
                            }
                            // Committed only after all side effects, so the branches above could
                            // still compare against the old mode.
                            boxMode = operatorType;
                            // With KFun connected, its own audio is muted in the two modes where
                            // this box plays songs, and unmuted in every other mode.
                            if (kFunController != null && kFunController.isConnected()) {
                                if (operatorType == BoxCommandBodyForModeType.LIVE_AND_VOD
                                        || operatorType == BoxCommandBodyForModeType.VIDEO_AND_VOD) {
                                    kFunController.mute();
                                } else {
                                    kFunController.unMute();
                                }
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * Hotspot configuration built by initWifiHotSpot and reused by the receiver when it switches
     * the hotspot back on.
     */
    private WifiConfiguration wifiConfiguration;
    /**
     * Time in ms of the last applied or immediately sent mode change; zero at start, so the first
     * request is never delayed.
     */
    private long lastChangeModeTime;
    private RecordedVideoController recordedVideoController;
    /**
     * Name, password and router address from the last initWifiHotSpot call; a change in any of
     * them triggers router reconfiguration. They start null, so the first call with an Ethernet
     * address always probes the router.
     */
    private String wifiName = null;
    private String wifiPassword = null;
    private String routerIp = null;
    /**
     * Latest live stream details, filled by initGroupLiveInfo and by LIVE group messages;
     * livePlaySwitch needs it to open playback.
     */
    private LiveMessage liveMessage;
    /**
     * Pending QR-code hide job; kept so scheduleQRCodeHide and resetBox can cancel it.
     */
    private TimerTask taskQRCodeHide;
    /**
     * Set when live playback paused a running song, so closing playback resumes only a song that
     * this class paused.
     */
    private boolean willResumeSongPlay;
    private TextMessage textMessage;
    /**
     * Created in onFinishAnimation only if a KFun address is stored, so every use checks for null
     * or goes through isKFunMode.
     */
    private KFunController kFunController;
    private UdpEcho mUdpEcho;
    /**
     * Signal animation taken from signalMarkImgView's background in initView; the methods that
     * start or stop it assume initView has run.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Only window and service setup happens here; views and controllers are built later in
     * onFinishAnimation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setKeepScreenOn(true);
        setContentView(R.layout.activity_mystylektvbox_main);
        registerForContextMenu(getDecorView());
        //铺垫数据服务，用于开机自启动，在登录页面跳转过来，然后Finish就缺少了数据了，于是Service做的一个铺垫
        Intent intent2 = new Intent(this, HttpService.class);
        startService(intent2);
        /**下载KFun的歌曲库*/
        downloadKfunDBIfNeed();
        // Runs about two seconds after creation on the timer thread, so the IP upload does not
        // delay the first frame.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateBoxIpStatus();
            }
        }, 2 * 1000);
    }

    /**
     * isFirstTime keeps the setup from running again when the animation fires on resume. Order
     * matters: views come first; initView must precede initXmppStatus, which uses
     * animationDrawable; the play, publish and recorded-video controllers must exist before
     * initMode, whose result reaches the mode handler.
     */
    @Override
    public void onFinishAnimation(boolean isFirstTime) {
        if (isFirstTime) {//防止恢复的时候重新数据初始化
            findViewById();
            initData();
            initLivePlayerAndPublisher();
            initView();
            regReceiver();
            initXmppStatus();
            initQRCodeLocation();
            initEffective();
            initWifiHotSpot();
            initRequestMusic();
            initHDMIIn();
            initVideoController();
            initMode();
            initAdv();
            refreshQRCodeView();//初始化二维码
            // First health check ten seconds after setup; from then on the handler re-posts it
            // itself.
            boxModeHandler.sendEmptyMessageDelayed(MSG_CHECK, 10000);
            // A stored KFun address enables the KFun controller; without one kFunController stays
            // null and isKFunMode is false.
            String ip = PreferencesUtil.readString(getString(R.string.kfun));
            if (!StringUtil.isEmpty(ip)) {
                kFunController = KFunController.getInstance(MainActivity.this);
                kFunController.init(ip);
                kFunController.connectToKfunIfNeed();
            }
        }
    }

    protected void loadViewLayout() {
    }

    /**
     * Also builds the overlay views. In debug mode the info panel stub is inflated and wired to
     * onClick; otherwise the stub is removed, so the debug TextViews stay null and later code must
     * null-check them.
     */
    protected void findViewById() {
        rlQRCodeScanGuide = (ViewGroup) findViewById(R.id.rl_qrcode_scan_guide);
        camera_surface = (TextureView) findViewById(R.id.camera_surface);
        ll_qr_code_info = findViewById(R.id.ll_qr_code_info);
        ktvBoxCode = (ImageView) ll_qr_code_info.findViewById(R.id.iv_ktvBoxCode);
        ivKTVCustomLogo = (ImageView) ll_qr_code_info.findViewById(R.id.iv_ktv_custom_logo);
        tvWifiInfo = (TextView) ll_qr_code_info.findViewById(R.id.tv_wifi_info);
        signalMarkImgView = (ImageView) ll_qr_code_info.findViewById(R.id.iv_signalMark);
        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        rlPlayer = (RelativeLayout) findViewById(R.id.rl_player);
        rlPublisher = (RelativeLayout) findViewById(R.id.rl_publisher);

        boolean isDebug = PreferencesUtil.readBoolean(getString(R.string.key_setting_is_debug), getResources().getBoolean(R.bool.defaultDebug));
        if (isDebug) {
            ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
            View ktvboxallinfo = stub.inflate();
            ktvboxInfo = (TextView) ktvboxallinfo.findViewById(R.id.tv_ktvboxInfo);
            ktvboxboundName = (TextView) ktvboxallinfo.findViewById(R.id.tv_ktvboundName);
            ktvboxboundRoomNo = (TextView) ktvboxallinfo.findViewById(R.id.tv_ktvRoomNo);
            deviceIdinfo = (TextView) ktvboxallinfo.findViewById(R.id.tv_deviceId);
            groupIdinfo = (TextView) ktvboxallinfo.findViewById(R.id.tv_groupId);
            randomCodeinfo = (TextView) ktvboxallinfo.findViewById(R.id.tv_randomCode);
            if (Constants.getCurrentXmppAccount() != null) {
                TextView tvXmppAccountUid = (TextView) findViewById(R.id.tv_xmpp_account_uid);
                tvXmppAccountUid.setText(Constants.getCurrentXmppAccount().getUid());
            }
            ktvboxInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
            ktvboxInfo.setText(null);
            ktvboxInfo.scrollTo(0, 0);
            ktvboxboundName.setOnClickListener(this);
            ktvboxboundRoomNo.setOnClickListener(this);
            findViewById(R.id.btn_request_music_test).setOnClickListener(this);
        } else {
            ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
            ViewGroup parent = (ViewGroup) stub.getParent();
            parent.removeView(stub);
        }
        // Full-window image overlay with a 30 dp margin, attached to the decor view so it sits
        // above the layout; ShowImageController draws chat images into it.
        mBv = new BlindsView(this);
        mBv.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(DipUtil.getIntDip(30), DipUtil.getIntDip(30), DipUtil.getIntDip(30), DipUtil.getIntDip(30));
        @SuppressWarnings("ConstantConditions") ViewGroup content = ((ViewGroup) getWindow().getDecorView());
        content.addView(mBv, params);
        mShowChatImage = new ShowImageController(this, mBv);
        // Invisible WebView added for BoxCommandGameDisplayController, which shows or hides it
        // when game commands arrive.
        android.webkit.WebView gameView = new android.webkit.WebView(this);
        gameView.setVisibility(View.INVISIBLE);
        content.addView(gameView);
        BoxCommandGameDisplayController.getInstance().init(gameView);
        mVoicePlayer = new PlayerVoiceController();
        // Each voice message, as it plays, also posts the sender's nickname followed by a fixed
        // expression token as danmaku, so viewers see who is talking.
        mVoicePlayer.setPlayListener(new PlayerVoiceController.OnVoicePlayListener() {
            @Override
            public void who(String nickName) {
                if (!TextUtils.isEmpty(nickName)) {
                    handleGroupMessage(String.format("%s:/a005", nickName));
                }
            }
        });
        // Frame-rate overlay on the danmaku view only in debug mode.
        mDanmakuView.showFPS(isDebug);
    }

    // 调试界面：模拟送礼物、切换推流、切换音频输入
    @Override
    public void onClick(View v) {
        // These ids are only wired in the debug panel, so this handler is reached only in debug
        // builds of the screen.
        switch (v.getId()) {
            case R.id.tv_ktvRoomNo:

                // Fixed sample gift, parsed like a real GIFT body so the animation and danmaku
                // paths can be tried without a phone.
                String json = "{\"content\":\"1个心相印送给大家\",\"iosImageUrl\":\"commodity\\/1398843743606_35.zip\",\"num\":1,\"nickName\":\"test_user\",\"giftName\":\"心相印\",\"androidImageUrl\":\"commodity\\/1398843746424_35.zip\",\"giftId\":\"34\",\"imageMin\":\"commodity\\/1403508387482_含情脉脉_240.png\"}";
                GiftMessage giftMessage = new Gson().fromJson(json, GiftMessage.class);
                handleControllerShow(giftMessage);
                String content = String.format("%s:%s个%s送给大家", "礼物测试", giftMessage.getNum(), giftMessage.getGiftName());
                handleGroupMessage(content);
                break;
            case R.id.tv_ktvboundName:
                // Toggles the whole publish engine, unlike livePublishEnable, which only toggles
                // uploading.
                if (boxCommandLivePublishController.isRunning()) {
                    boxCommandLivePublishController.stop();
                } else {
                    boxCommandLivePublishController.start();
                }
                break;
            case R.id.btn_request_music_test:
                HDMIInputController.getInstance().toggleAudioIn();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "--Main-->onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "--Main-->onResume");
        // UdpEcho exists only after initMode found a bound group, hence the null checks here and
        // in onPause.
        if (mUdpEcho != null) {
            mUdpEcho.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "--Main-->onPause");
        if (mUdpEcho != null) {
            mUdpEcho.pause();
        }
    }

    @Override
    protected void onStop() {
        // On stop the publish view is turned off, using a command built with type 2 and the
        // display-off position.
        BoxCommandBodyForLive boxCommandBodyForPublish = new BoxCommandBodyForLive(2, BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_OFF.getValue());
        boxCommandLivePublishController.preLivePublish(boxCommandBodyForPublish, getParentBoxLivePublishUrl());
        super.onStop();
        Log.i(TAG, "--Main-->onStop");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "--Main-->>onDestory");
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void finish() {
        RecordController.stopSaveToFile();//防止文件没有关闭
        removeRecordFinishMsg();
        boxCommandLivePlayController.destroy();
        boxCommandLivePublishController.destroy();
        HDMIInputController.getInstance().onDestroy();
        this.timer.cancel();
        mDanmakuView.release();
        if (receiver != null) {
            // Unregistering a receiver that is not registered throws, so the error is swallowed
            // and teardown continues.
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        requestMusicController.close(false);
        requestMusicController.destory();
        recordedVideoController.destory();
        // Effect devices are only opened on legal devices in initEffective, so they are only
        // closed under the same check.
        if (Constants.isLegelDevice()) {
            EffectiveController.getInstance().closeDevices();
        }
        commodityControllerShow.destory();
        if (kFunController != null) {
            kFunController.destory();
        }
        AdvController.getInstance().destory();
        if (mUdpEcho != null) {
            mUdpEcho.stop();
        }
        super.finish();
    }

    /**
     * Adds one right-to-left scrolling danmaku at the view's current time. Needs mParser, set by
     * initDanmakuConfig; nothing is shown while danmaEnable is false. ExpressionManager.parse
     * turns expression tokens in the text into inline drawables, and each line gets a random
     * colour.
     */
    public void handleGroupMessage(final String groupChatMessageText) {
        if (danmaEnable && mDanmakuView != null) {
            BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            if (danmaku != null) {
                danmaku.padding = 10;
                danmaku.time = mDanmakuView.getCurrentTime();
                // Size scales with screen density: at density 1.5 the text is 45 × 1.5 = 67.5 px.
                danmaku.textSize = 45 * (mParser.getDisplayer().getDensity());
                danmaku.textShadowColor = Color.WHITE;
                danmaku.paintWidth = 1000;
                danmaku.text = groupChatMessageText;
                danmaku.textWithDrawable = ExpressionManager.parse(groupChatMessageText);
                danmaku.textColor = Color.parseColor(RandomUtils.getGroupMessageTextColor());
                mDanmakuView.addDanmaku(danmaku);
            }
        }
    }

    //礼物动画处理
    private void handleControllerShow(GiftMessage giftMessage) {
        if (giftMessage.getGiftId().equals("0")) {
            commodityControllerShow.showKissGif(giftMessage.getNickName());
        } else {
            commodityControllerShow.showHtml(new CommodityEntity(giftMessage.getNum(),
                    giftMessage.getNickName(), "" + giftMessage.getGiftId(), giftMessage
                    .getAndroidImageUrl()), giftMessage.getNickName());
        }
    }

    public RecordedVideoController getRecordedVideoController() {
        return recordedVideoController;
    }

    /**
     * Reports the box's wired IP, Wi-Fi IP and SSID for this device id; it is called from the
     * timer thread and from the receiver.
     */
    private void updateBoxIpStatus() {
        BoxIpModel boxIps = Utils.getBoxIps(this);
        Logger.e(TAG, "updateBoxIpStatus: " + boxIps);
        UploadBoxIpTask.UploadBoxIpRequest request = new UploadBoxIpTask.UploadBoxIpRequest(MApplication.getDeviceId_2(),
                boxIps.getIp(), boxIps.getWifiIP(), boxIps.getWifiSSID());
        UploadBoxIpTask task = new UploadBoxIpTask(this, request);
        task.start();
    }

    /**
     * 设置直播显示
     */
    private void livePlaySwitch(String operator) {
        if (liveMessage != null && boxCommandLivePlayController.isRunning() == false) {
            livePlaySwitch(true, operator);
        } else {
            if (boxCommandLivePlayController.isRunning()) {
                livePlaySwitch(false, operator);
            }
        }
    }

    /**
     * Refused while a recorded video plays. Opening needs a liveMessage with a non-zero start time
     * and a non-empty other id, shows the stream on the right, pauses any playing song and hides
     * lyrics; closing reverses each of these steps.
     */
    public void livePlaySwitch(boolean open, String operator) {
        Log.i(TAG, "livePlaySwitch:" + open);
        if (recordedVideoController.isRunning()) {
            Utils.showBigToast(this, "请先关闭回放");
            return;
        }
        if (open) {//配置流基本信息
            if (liveMessage == null
                    || liveMessage.getStartTime() == 0
                    || StringUtil.isEmpty(liveMessage.getOtherId())) {
                return;
            }
            //展示模式为靠右展示
            BoxCommandBodyForLive boxCommandBodyForPlay = new BoxCommandBodyForLive(1);
            boxCommandBodyForPlay.setPosition(BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT.getValue());
            boxCommandLivePlayController.setStartTime(liveMessage.getStartTime());
            boxCommandLivePlayController.livePlay(boxCommandBodyForPlay, liveMessage.getAppPlayUrl());
            // Only a song that is running and not already paused is paused, and the flag records
            // that this method did it.
            if (songPlayIsRunning() && !songPlayIsPaused()) {
                willResumeSongPlay = true;
                resumeOrPauseSongPlay();
            }
            setLyricVisible(false);
            if (getPlaceType() == 1) {
                setKTVBackground(true, false);
            }
            if (operator != null) {
                String notifyText = getString(R.string.display_action, operator, "开启了投射");
                // Removes any "null:" from the formatted notice before showing it.
                handleGroupMessage(notifyText.replace("null:", ""));
            }
        } else {
            BoxCommandBodyForLive boxCommandBodyForPlay = new BoxCommandBodyForLive(1);
            boxCommandBodyForPlay.setPosition(BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_OFF.getValue());
            //当有歌曲在播放的时候需要通知，在直播停止的时候
            boxCommandLivePlayController.livePlay(boxCommandBodyForPlay, "");
            // Resumes only a song this class paused; a song the user paused stays paused.
            if (willResumeSongPlay) {
                willResumeSongPlay = false;
                resumeOrPauseSongPlay();
            }
            setLyricVisible(true);
            // HDMI preview gets video and audio back once playback no longer covers it.
            if (HDMIInputController.getInstance().isPreviewEnable()) {
                setKTVBackground(true, true);
            }
            if (operator != null) {
                String notifyText = getString(R.string.display_action, operator, "关闭了投射");
                handleGroupMessage(notifyText.replace("null:", ""));
            }
        }
    }

    private void resumeOrPauseSongPlay() {
        requestMusicController.resumeOrPauseSongPlay();
    }

    private void setLyricVisible(boolean visible) {
        requestMusicController.setLyricVisible(visible);
    }

    /**
     * Both helpers treat a missing song controller as not running and not paused.
     */
    private boolean songPlayIsRunning() {
        return requestMusicController.getSongPlayController() != null ? requestMusicController.getSongPlayController().isRunning() : false;
    }

    private boolean songPlayIsPaused() {
        return requestMusicController.getSongPlayController() != null ? requestMusicController.getSongPlayController().isPause() : false;
    }

    /**
     * Toggle used by LIVE_COMMAND type 2, based on whether the stream is currently uploading.
     */
    private void livePublishSwitch(String operator) {
        if (boxCommandLivePublishController.isUploadingToServer()) {
            livePublishEnable(false, operator);
        } else {
            livePublishEnable(true, operator);
        }

    }

    /**
     * 利用时序来控制，点播，回放，EK不会同时存在
     */
    private void livePublishEnable(boolean open, String operator) {
        boxCommandLivePublishController.setNeedOpenPublish(open);
        if (boxCommandLivePublishController.isRunning() == false) {
            Log.i(TAG, "engine is not running!");
            return;
        } else if (recordedVideoController.isRunning()) {
            //只有互斥的模式
            Utils.showBigToast(MainActivity.this, "请先关闭回放");
            return;
        }
        boolean isUploadingToServer = boxCommandLivePublishController.isUploadingToServer();
        if (open) {
            // Start and end are only sent on an actual change, so repeated calls are no-ops:
            // opening while uploading, or closing while idle, does nothing.
            if (isUploadingToServer == false) {
                boxCommandLivePublishController.startOrEndLive(GroupLiveCheck.StartOrEnd.START, getParentBoxLivePublishUrl());
                boxCommandLivePublishController.takeSnapshotDelayed();
                if (operator != null) {
                    String notifyText = getString(R.string.display_action, operator, "开启了直播");
                    handleGroupMessage(notifyText.replace("null:", ""));
                }
                // Logs the upload address in the debug panel; handleBoxInfoMessage ignores it when
                // the panel is absent.
                handleBoxInfoMessage("直播上传地址:" + Constants.SERVER_URLS.get("livePublishUrl"));
            }
        } else {
            if (isUploadingToServer) {
                boxCommandLivePublishController.startOrEndLive(GroupLiveCheck.StartOrEnd.END, getParentBoxLivePublishUrl());
                if (operator != null) {
                    String notifyText = getString(R.string.display_action, operator, "关闭了直播");
                    handleGroupMessage(notifyText.replace("null:", ""));
                }
            }
        }
    }

    /**
     * Toggle used by BOX_TAPED_SWITCH_COMMAND, based on whether a file is being saved.
     */
    private void recorderSwitch(String operator) {
        if (RecordController.isSavingToFile()) {
            recorderSwitch(false, operator);
        } else {
            recorderSwitch(true, operator);
        }
    }

    public void recorderSwitch(boolean enable) {
        recorderSwitch(enable, null);
    }

    public boolean isRecordEnable() {
        return recordEnable;
    }

    private boolean recordEnable;

    /**
     * Does nothing unless the recorder engine runs, and refuses while recorded video plays.
     * Otherwise it records the wish, starts or stops file saving only on a real change, and
     * updates the record tag on the publish view.
     */
    public void recorderSwitch(boolean enable, String operator) {
        if (RecordController.recorderIsRunning() == false) {
            Log.i("jitx", "recorder is not running!");
            return;
        } else if (recordedVideoController.isRunning()) {
            //只有互斥的模式
            Utils.showBigToast(MainActivity.this, "请先关闭回放");
            return;
        }
        // Stored before the transition checks, so the record tag matches the wish even when saving
        // was already in the requested state.
        recordEnable = enable;
        if (RecordController.isSavingToFile() && !enable) {//正在保存的状态，并且关闭
            Log.i("jitx", "recorder stop!");
            if (operator != null) {
                String notifyText = getString(R.string.display_action, operator, "关闭了录播");
                handleGroupMessage(notifyText);
            }
            RecordController.stopSaveToFile();
            removeRecordFinishMsg();
        } else if (!RecordController.isSavingToFile() && enable) {//没有保存的状态下开启
            Log.i("jitx", "recorder  start!");
            if (operator != null) {
                String notifyText = getString(R.string.display_action, operator, "开启了录播");
                handleGroupMessage(notifyText);
            }
            SongsEntity presentSongsEntity;
            // In KFun mode the file is only opened if KFun accepted the record start, and it is
            // rotated every ten minutes with no song attached.
            if (isKFunMode()) {
                if (kFunController.startRecord(null)) {
                    RecordController.startSaveToFile(null);
                    sendRecordFinishMsg(null);
                }
            } else {
                // In the other modes the file is tagged with the song now playing; rotation is
                // scheduled only when there is no song or it has no music, since no song end will
                // close the file then.
                presentSongsEntity = requestMusicController.getPresentSongsEntity();
                RecordController.startSaveToFile(presentSongsEntity);
                if (presentSongsEntity == null || presentSongsEntity.isNoMusic()) {
                    sendRecordFinishMsg(presentSongsEntity);
                }
            }
        }
        boxCommandLivePublishController.setTvPublishRecordTagVisible(recordEnable);
    }

    /**
     * Throttled entry for every mode change. Any pending mode message is dropped first, so only
     * the latest request in a burst is applied. Example: changes at t=0 and t=1000 ms: the second
     * is 1000 ≤ 3000 ms after the first, so it is posted with a 3000 ms delay and runs at about
     * t=4000 ms.
     */
    private void dealWithBoxMode(String operator, BoxCommandBodyForModeType targetMode) {
        boxModeHandler.removeMessages(MSG_WHAT_BOX_MODE);//这个消息最终会被实现
        Message msg = boxModeHandler.obtainMessage(MSG_WHAT_BOX_MODE);
        Bundle data = new Bundle();
        data.putString(BOX_MODE_OPERATOR, operator);
        data.putSerializable(BOX_MODE_TYPE, targetMode);
        msg.setData(data);
        // Only the immediate path updates lastChangeModeTime here; the delayed path relies on the
        // handler stamping it when the change is applied.
        if (System.currentTimeMillis() - lastChangeModeTime > BOX_MODE_CHANGE_INTERVAL) {
            lastChangeModeTime = System.currentTimeMillis();
            boxModeHandler.sendMessage(msg);
        } else {
            boxModeHandler.sendMessageDelayed(msg, BOX_MODE_CHANGE_INTERVAL);
        }
    }

    /**
     * Called from each health check. Advertisements stop when HDMI input is previewing or a USB
     * camera feeds a running publisher, unless the usage introduction is playing; otherwise the
     * free background advertisement starts.
     */
    private void advCheck() {
        Log.i(TAG, "adv check ");
        if ((HDMIInputController.getInstance().isHdmiInputted()
                && HDMIInputController.getInstance().isPreviewRunning())
                || (boxCommandLivePublishController.isUsbCameraInputted()
                && boxCommandLivePublishController.isRunning())) {
            if (AdvController.getInstance().getAdvType() != AdvType.KTV_USAGE) {
                Log.i(TAG, "adv will stop! ");
                AdvController.getInstance().stop();
            }
        } else {
            Log.i(TAG, "adv will start! ");
            AdvController.getInstance().start(AdvType.FREE_BACKGROUND, true, null);
        }

    }


    private String[] guideEffect;
    private List<Effective> effectives;

    /**
     * Builds the guide list from enabled effects whose names match the guide array, in the array's
     * order. Each entry is checked against every enabled effect, so two enabled effects with the
     * same name are both added.
     */
    private void preShowEffectGuideData() {
        guideEffect = getResources().getStringArray(R.array.effect_type_guide);
        HashMap<String, Effective> enabledEffectives = EffectiveController.getInstance().getEnabledEffectives();
        effectives = new ArrayList<>();
        for (int i = 0; i < guideEffect.length; i++) {
            for (Map.Entry<String, Effective> effectiveEntry : enabledEffectives.entrySet()) {
                if (TextUtils.equals(guideEffect[i], effectiveEntry.getValue().getName())) {
                    effectives.add(effectiveEntry.getValue());
                }
            }
        }
    }

    /**
     * Shows one guide per round and triggers that effect. The fade-out end calls this again with
     * the shortened list, so the list is consumed head first. When it is empty the guide view is
     * removed from its parent, and later calls find no view and do nothing.
     */
    public void showEffectGuide(final List<Effective> effectives, final String[] guideEffect) {
        ImageView ivEffectGuide = (ImageView) findViewById(R.id.iv_effect_guide);
        if (effectives != null && !effectives.isEmpty()) {
            if (ivEffectGuide != null) {
                Effective effective = effectives.get(0);
                // Removing the head here is what moves the chain forward; the same list object is
                // passed into the next round.
                effectives.remove(effective);
                // Only the first two guide names have pictures; a later effect keeps the previous
                // picture. A name that does not match the first entry needs at least two entries
                // in guideEffect.
                if (effective.getName().equals(guideEffect[0])) {
                    ivEffectGuide.setImageResource(R.drawable.ic_effect_guide_1);
                } else if (effective.getName().equals(guideEffect[1])) {
                    ivEffectGuide.setImageResource(R.drawable.ic_effect_guide_2);
                }
                ivEffectGuide.setImageAlpha(255);
                ivEffectGuide.setVisibility(View.VISIBLE);
                ObjectAnimator animatorForDisAppear = ObjectAnimator.ofInt(ivEffectGuide, "alpha", 255, 0);
                animatorForDisAppear.setDuration(3000);
                animatorForDisAppear.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        showEffectGuide(effectives, guideEffect);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Each guide stays fully visible for 7 s and then fades over 3 s, so two matching
                // effects give guides at about 0 s and 10 s, and the view is removed at about 20
                // s.
                animatorForDisAppear.setStartDelay(7000);
                animatorForDisAppear.start();
                EffectiveController.getInstance().execute(effective.getCharset());
            }
        } else {
            if (ivEffectGuide != null) {
                FrameLayout parent = (FrameLayout) ivEffectGuide.getParent();
                parent.removeView(ivEffectGuide);
            }
        }
    }

    /**
     * Replaces any pending rotation with a new one 10 × 60 × 1000 = 600000 ms ahead; the entity
     * travels in msg.obj to the FINISH_RECORD branch.
     */
    public void sendRecordFinishMsg(SongsEntity scheduleVideoEntity) {
        removeRecordFinishMsg();
        boxModeHandler.sendMessageDelayed(boxModeHandler.obtainMessage(FINISH_RECORD, scheduleVideoEntity), 10 * 60 * 1000);
    }

    public void removeRecordFinishMsg() {
        boxModeHandler.removeMessages(FINISH_RECORD);
    }

    /**
     * Opening sets the flag before posting, and closing posts before clearing it, so in both cases
     * the notice itself still appears as danmaku.
     */
    private void setDanmaVisible(boolean visible, String operator) {
        if (visible) {
            danmaEnable = visible;
            String notifyText = getString(R.string.display_action, operator, "打开了弹幕");
            handleGroupMessage(notifyText);
        } else {
            String notifyText = getString(R.string.display_action, operator, "关闭了弹幕");
            handleGroupMessage(notifyText);
            danmaEnable = visible;
        }
    }

    /**
     * Hides the signal mark when the network is back and shows the looping animation otherwise;
     * starting is skipped while it already runs.
     */
    private void setNetStatueAnimation(boolean isAvailable) {
        if (isAvailable) {
            signalMarkImgView.setVisibility(View.INVISIBLE);
            animationDrawable.stop();//停止动画
        } else {
            if (animationDrawable.isRunning() == false) {
                signalMarkImgView.setVisibility(View.VISIBLE);
                animationDrawable.start();
            }
        }

    }

    /**
     * Every place-type branch in this class compares against this value, fixed at 3.
     */
    public int getPlaceType() {
        return 3;
    }

    /**
     * 按当前推流显示位置重新开启推流预览
     */
    private void setBarBackground(boolean enable) {
        BoxCommandBodyForLive.DisplayType displayType = boxCommandLivePublishController.getDisplayType();
        if (displayType == null) {
            displayType = BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_CENTER;
        }
        BoxCommandBodyForLive boxCommandBodyForPublish1 = new BoxCommandBodyForLive(1, displayType.getValue());
        boxCommandLivePublishController.preLivePublish(boxCommandBodyForPublish1, getParentBoxLivePublishUrl());
    }

    /**
     * Switches HDMI input video and audio independently; the mode handler uses (true,true) for
     * standby and (false,false) when songs play.
     */
    private void setKTVBackground(boolean videoEnable, boolean audioEnable) {
        HDMIInputController.getInstance().setVideoEnable(videoEnable);
        HDMIInputController.getInstance().setAudioEnable(audioEnable);
    }

    private void setQRCodeAndWifiInfoVisibility(int visibility) {
        ll_qr_code_info.setVisibility(visibility);
    }

    /**
     * The full-screen scan guide replaces the small QR corner; hideUserGuide does not bring the
     * corner back, as callers set it separately.
     */
    private void showUserGuide() {
        rlQRCodeScanGuide.setVisibility(View.VISIBLE);
        setQRCodeAndWifiInfoVisibility(View.GONE);
    }

    private void hideUserGuide() {
        rlQRCodeScanGuide.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh QR code from the device id, the stored group fields and a new random code, so
     * each call invalidates the previous code. The introduction advertisement plays only while no
     * group is bound.
     */
    private void refreshQRCodeView() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = MApplication.getDeviceId_2();
        String groupId = sPrefs.getString("group_id", "");
        String groupHead = sPrefs.getString("group_head", "");
        String groupOwnerId = sPrefs.getString("groupOwnerId", "");
        String groupGuid = sPrefs.getString("group_guid", "");
        String randomCode = RandomUtils.getRandomNum();
        initQRCode = new QRCode(deviceId, groupId, randomCode, groupHead, groupGuid);
        initQRCode.setGroupOwnerId(groupOwnerId);
        setQRCodeImageView(initQRCode);
        showIntroduction(TextUtils.equals(groupId, ""));//已经绑定群组后，不在显示广告
    }

    /**
     * 播放KTV介绍
     */
    private void showIntroduction(boolean showAdv) {
        if (showAdv) {
            AdvController.getInstance().start(AdvType.KTV_USAGE, false, new AdvController.OnFinishedListener() {
                @Override
                public void OnFinished() {
                    Log.i(TAG, "KTV_USAGE  OnFinished");
                    showIntroduction(false);
                    showUserGuide();
                }
            });
        } else {
            AdvController.getInstance().stop();
            getDecorView().setBackgroundColor(Color.BLACK);
        }
    }

    private BlindsView mBv;

    // 初始化弹幕
    protected void initDanmakuConfig() {
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(0, 3).setDuplicateMergingEnabled(false);

        // The parser yields an empty set, so nothing is preloaded and every danmaku comes from
        // handleGroupMessage at run time.
        mParser = new BaseDanmakuParser() {
            @Override
            protected IDanmakus parse() {
                return new Danmakus();
            }
        };
        mDanmakuView.setCallback(new DrawHandler.Callback() {
            IDanmakuView mView = mDanmakuView;

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void prepared() {
                mView.start();
            }
        });
        mDanmakuView.prepare(mParser);
        mDanmakuView.enableDanmakuDrawingCache(true);
    }

    // region 关于二维码的相关内容

    private void setQRCodeImageView(QRCode qrCode) {
        if (qrCode != null) {
            String deviceId = qrCode.getDeviceId();
            String randomCode = qrCode.getRandomCode();
            if (deviceId != null && randomCode != null) {
                if (!StringUtil.isEmpty(qrCode.getGroupHead())) {
                    // Uses the group head image as the logo when present; otherwise the load is
                    // cleared, so a previous group's logo does not remain.
                    AsyncImageManager.downloadAsync(ivKTVCustomLogo, FileUtils.getMediaUrl(qrCode.getGroupHead()), R.drawable.ic_qr_code_default);
                } else {
                    AsyncImageManager.downloadAsync(ivKTVCustomLogo, null);
                }
                ViewGroup.LayoutParams layoutParams = ktvBoxCode.getLayoutParams();
                // 按控件的宽高生成二维码图片
                Bitmap bitmap = QRCodeUtil.createImage(qrCode.getStringFromQRCode(), layoutParams.width, layoutParams.height);
                ktvBoxCode.setImageBitmap(bitmap);
                // The guide's ImageView is looked up once and cached in the tag, and both views
                // then share the same drawable.
                if (ktvBoxCode.getTag() == null) {
                    ImageView tempKtvBoxCode = (ImageView) rlQRCodeScanGuide.findViewById(R.id.iv_ktvBoxCode);
                    ktvBoxCode.setTag(tempKtvBoxCode);
                }
                ((ImageView) ktvBoxCode.getTag()).setImageDrawable(ktvBoxCode.getDrawable());
                // deviceIdinfo is non-null only in debug mode, and it stands in for the other two
                // debug fields, which are set at the same time.
                if (deviceIdinfo != null) {
                    deviceIdinfo.setText(deviceId);
                    groupIdinfo.setText(qrCode.getGroupId());
                    randomCodeinfo.setText(randomCode);
                }
                Log.i("TAG", "本地初始化的二维码：" + qrCode.getStringFromQRCode());
            }
        } else {
            ToastUtil.showErrorToast("信息不完整,二维码更新失败");
        }
    }

    // endregion

    // region 关于日志

    public void handleBoxInfoMessage(String message) {
        if (ktvboxInfo != null) {
            if (ktvboxInfo.getText().length() > 5000) {
                ktvboxInfo.setText("");
            }
            // Pattern without zero padding: 9:05:03 prints as 9:5:3, and the message follows the
            // time with no separator.
            SimpleDateFormat sdf = new SimpleDateFormat("H:m:s");
            ktvboxInfo.append("\n");
            ktvboxInfo.append(sdf.format(Calendar.getInstance().getTime()));
            ktvboxInfo.append(message);
            scrollBoxInfoToEnd();
        }
    }

    /**
     * scroll log to end
     */
    private void scrollBoxInfoToEnd() {
        final Layout layout = ktvboxInfo.getLayout();
        if (layout != null) {
            int scrollDelta = layout.getLineBottom(ktvboxInfo.getLineCount() - 1) - ktvboxInfo.getScrollY() - ktvboxInfo.getHeight();
            if (scrollDelta > 0) {
                ktvboxInfo.scrollBy(0, scrollDelta);
            }
        }
    }
    // endregion

    private final class KtvboxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BoxBroadcastAction.ACTION_LOCAL_LOG)) {
                handleBoxInfoMessage("[netState]" + intent.getStringExtra("log"));
            } else if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                if (PreferencesUtil.readBoolean(getString(R.string.auto_open_wifi_ap), getResources().getBoolean(R.bool.auto_open_wifi_ap_default))) {
                    Log.i(TAG, "wifi_state:" + intent.getIntExtra("wifi_state", -1) + WifiApManager.getInstance().getWifiApState());
                    switch (intent.getIntExtra("wifi_state", -1)) {
                        case 0:
                        case 11:
                            WifiApManager.getInstance().setWifiApEnabled(wifiConfiguration, true);
                            break;
                        case 12:
                            updateBoxIpStatus();
                            break;
                        case 13:
                            if (mUdpEcho != null) {
                                Logger.e(TAG, "!!!---CONNECTIVITY_CHANGE----!!!");
                                mUdpEcho.resetEchoContents();
                            }
                            updateBoxIpStatus();
                            break;
                        default:
                            break;
                    }
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isAvailable = NetUtil.isNetAvailable();
                setNetStatueAnimation(isAvailable);
                if (isAvailable) {
                    if (NetUtil.getConnectedNetType() == ConnectivityManager.TYPE_ETHERNET) {
                        initWifiHotSpot();
                        updateBoxIpStatus();
                        if (mUdpEcho != null) {
                            Logger.e(TAG, "!!!---CONNECTIVITY_CHANGE----!!!");
                            mUdpEcho.resetEchoContents();
                        }
                    }
                }
            } else if (intent.getAction().equals("android.hardware.usb.action.USB_CAMERA_PLUG_IN_OUT")) {
                Bundle bundle = intent.getExtras();
                int UsbCameraState = bundle.getInt("UsbCameraState");
                String toastStr = null;
                toastStr = UsbCameraState != 0 ? getString(R.string.usb_camera_plug_in) : getString(R.string.usb_camera_plug_out);
                Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
                boxCommandLivePublishController.setUsbCameraInputted(UsbCameraState != 0);
                if (boxCommandLivePublishController.getCameraId() == 1) {
                    if (UsbCameraState != 0) {
                        if (boxCommandLivePublishController.isRunning()) {
                            boxCommandLivePublishController.startPreview();
                        }
                    } else {
                        if (boxCommandLivePublishController.isRunning()) {
                            boxCommandLivePublishController.stopPreview();
                        }
                    }
                }
            } else if (intent.getAction().equals("android.intent.action.HDMIINSTATUS_CHANGED")) {
                boolean hdmiin_pluged = intent.getBooleanExtra("hdmiinstatus", false);
                Log.i(TAG, "hdmiin device pluged :" + hdmiin_pluged);
            } else if (intent.getAction().equals(BoxBroadcastAction.ACTION_NEW_GROUP_MESSAGE)) {
                ChatMessageEntityItem chatMessageEntityItem = (ChatMessageEntityItem) intent.getSerializableExtra("message");
                GroupChatMessage groupChatMessage = (GroupChatMessage) chatMessageEntityItem.getMessageEntity();
                if (groupChatMessage != null && groupChatMessage.getMediaInfo() != null) {
                    handleBoxInfoMessage(String.format("[%s]%s", groupChatMessage.getMediaInfo()
                            .getMediaType().toString(), groupChatMessage.getBody()));
                    Log.i("GROUP_MESSAGE", groupChatMessage.getFromUserNickName() + ":" + groupChatMessage.getMediaInfo().getMediaType().toString() + "," + groupChatMessage.getBody());
                    switch (groupChatMessage.getMediaInfo().getMediaType()) {
                        // Stores the stream details for later playback and closes playback at once
                        // when the body reports online as 0. Opening happens only through
                        // LIVE_COMMAND.
                        case LIVE:
                            //点击"关闭直播"的时候，下面返回的是0，所以此处判断防止崩溃
                            liveMessage = new Gson().fromJson(groupChatMessage.getBody(), new TypeToken<LiveMessage>() {
                            }.getType());
                            liveMessage.setGroupId(groupChatMessage.getGroupId());
                            if (liveMessage.getOnline() == 0) {
                                livePlaySwitch(false, null);
                            }
                            break;
                        case TEXT:
                            textMessage = new TextMessage(groupChatMessage.getFromUserNickName(), groupChatMessage.getBody());
                            handleGroupMessage(textMessage.textMessageShow());
                            break;
                        case GIFT:
                            GiftMessage giftMessage = new Gson().fromJson(groupChatMessage.getBody(), GiftMessage.class);
                            handleControllerShow(giftMessage);
                            String content;
                            // A gift addressed to someone other than the group owner is shown as
                            // going to that person by nickname; a gift to the owner or with an
                            // empty recipient id is shown as going to the group owner.
                            if (!TextUtils.equals(initQRCode.getGroupOwnerId(), giftMessage.getToUserId()) && !TextUtils.equals("", giftMessage.getToUserId())) {
                                content = String.format("%s:%s,%s个%s送给你", groupChatMessage.getFromUserNickName(), giftMessage.getToNickName(), giftMessage.getNum(), giftMessage.getGiftName());
                            } else {
                                content = String.format("%s:%s个%s送给群主", groupChatMessage.getFromUserNickName(), giftMessage.getNum(), giftMessage.getGiftName());
                            }
                            handleGroupMessage(content);
                            break;
                        case PROP://道具交互的地方
                            // A prop posts a danmaku notice, plays its animation if the preference
                            // allows it, plays its sound, and always triggers the effect for its
                            // charset.
                            Effective effective = new Gson().fromJson(groupChatMessage.getBody(), Effective.class);
                            handleGroupMessage(String.format("%s赠送给大家一个" + effective.getName() + effective.getTag(),
                                    groupChatMessage.getFromUserNickName()));
                            if (PreferencesUtil.getPreferences().getBoolean(getString(R.string.open_prop_animation), getResources().getBoolean(R.bool.open_prop_animation))) {
                                commodityControllerShow.showPropGift(effective.getUid());
                            }
                            //根据道具uid，来决定播放哪个语音
                            commodityControllerShow.playPropSound(effective.getUid());
                            //根据charset,来决定播放哪个效果
                            EffectiveController.getInstance().execute(effective.getCharset());
                            break;
                        // Location messages go through the same image overlay as images, using the
                        // body as a media path.
                        case LOCATION:
                        case IMAGE:
                            String imageFileUrl = FileUtils.getMediaUrl(groupChatMessage.getBody());
                            mShowChatImage.addImage(imageFileUrl, groupChatMessage.getFromUserNickName());
                            break;
                        case VOICE:
                            String voiceFileUrl = groupChatMessage.getBody();
                            // mVoicePlayer is created in findViewById; the check covers a message
                            // arriving before that.
                            if (mVoicePlayer != null) {
                                mVoicePlayer.addVoice(voiceFileUrl, groupChatMessage.getFromUserNickName());
                            }
                            break;
                    }
                }
            } else if (intent.getAction().equals(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE)) {
                ChatMessageEntityItem chatMessageEntityItem = (ChatMessageEntityItem) intent.getSerializableExtra("message");
                Log.i(TAG, "BOX_MESSAGE" + chatMessageEntityItem.getMessageEntity().toJsonObject().toString());
                if (chatMessageEntityItem != null) {
                    TVBoxMessage tvBoxMessage = (TVBoxMessage) chatMessageEntityItem.getMessageEntity();
                    TVBoxMessageType type = TVBoxMessageType.getTypeFromInt(tvBoxMessage.getType());
                    handleBoxInfoMessage(String.format("[%1$s:%2$s]%3$s", type.toString(), type.getType(), tvBoxMessage.getBody()));
                    Log.i("BOX_MESSAGE", chatMessageEntityItem.getMessageEntity().getFromUserNickName() + ":" + type.toString() + "," + tvBoxMessage.getBody());
                    if (type != null) {
                        switch (type) {
                            case VALID_QR_CODE://本地返回OK的扫描信息
                                BoxCommandBodyForValidQRCode boxCommandBodyForValidQRCode = new Gson().fromJson(tvBoxMessage.getBody(), BoxCommandBodyForValidQRCode.class);
                                BoxCommandBodyForValidQRCode.BoxBoundType boxBoundType = BoxCommandBodyForValidQRCode.BoxBoundType.getBoxBoundType(boxCommandBodyForValidQRCode.getType());
                                switch (boxBoundType) {
                                    // An initialise message for this device id means the server
                                    // unbound it: the event is reported to analytics and the box
                                    // ends live publishing, clears group data and finishes.
                                    case TV_BOX_MESSAGE_TYPE_INITIALIZE://初始化
                                        if (boxCommandBodyForValidQRCode.getDeviceId().equals(MApplication.getDeviceId_2())) {
                                            MobclickAgent.reportError(MainActivity.this, MApplication.getDeviceId_2() + "接收到服务器解绑信息");
                                            resetBoxAndClearData();
                                        }
                                        break;
                                    case TV_BOX_MESSAGE_TYPE_SCAN://扫描
                                        Log.i(TAG, BoxCommandBodyForValidQRCode.BoxBoundType.TV_BOX_MESSAGE_TYPE_SCAN.toString());
                                        // Scans are checked against initQRCode, the code currently
                                        // on screen, so a scan of an older code can be told apart.
                                        ValidateQRCodeController.getInstance().scan(MainActivity.this, boxCommandBodyForValidQRCode,
                                                initQRCode, null);
                                        break;
                                    case TV_BOX_MESSAGE_TYPE_BIND:
                                        ValidateQRCodeController.getInstance().bind(MainActivity.this, boxCommandBodyForValidQRCode,
                                                initQRCode, new QRCodeScanListener() {
                                                    @Override
                                                    public void onGetScanResult(boolean success, boolean needReinit) {
                                                        if (success) {
                                                            // A successful bind whose data differs from local
                                                            // state wipes songs and recordings and finishes the
                                                            // activity; otherwise the mode is re-read, a new QR
                                                            // code is drawn and it is hidden after the
                                                            // configured delay.
                                                            if (needReinit) {//绑定和本地数据已经不一样了，需要全部全本地,包括歌曲
                                                                SongDbHelper dbHelper = new SongDbHelper();
                                                                dbHelper.deleteAll();
                                                                dbHelper.close();
                                                                RecordController.clearDir();
                                                                resetBox();
                                                            } else {
                                                                initMode();
                                                                refreshQRCodeView();
                                                                scheduleQRCodeHide();
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case LIVE_COMMAND:
                                BoxCommandBodyForLive boxCommandBodyForLive = new Gson().fromJson(tvBoxMessage.getBody(), BoxCommandBodyForLive.class);
                                // Type 1 toggles live playback and type 2 toggles publishing;
                                // other types are ignored.
                                if (boxCommandBodyForLive.getType() == 1) {
                                    livePlaySwitch(tvBoxMessage.getFromUserNickName());
                                } else if (boxCommandBodyForLive.getType() == 2) {
                                    livePublishSwitch(tvBoxMessage.getFromUserNickName());
                                }
                                break;
                            case BULLET_SCREEN_COMMAND:
                                // Toggles the current danmaku state rather than setting it.
                                setDanmaVisible(!danmaEnable, tvBoxMessage.getFromUserNickName());
                                break;
                            case QR_CODE_COMMAND://二维码命令
                                setQRCodeAndWifiInfoVisibility(ll_qr_code_info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                break;
                            case VOLUME_COMMAND://音量命令
                                // Volume actions that map to no known type are dropped; in KFun
                                // mode they go to KFun instead of the local volume.
                                BoxCommandBodyForVolume boxCommandBodyForVolume = new Gson().fromJson(tvBoxMessage.getBody(), BoxCommandBodyForVolume.class);
                                BoxCommandBodyForVolumeType boxCommandBodyForVolumeType = BoxCommandBodyForVolumeType.getBoxCommandBodyForVolumeTypeByValue(boxCommandBodyForVolume.getAction());
                                if (boxCommandBodyForVolumeType != null) {
                                    if (isKFunMode()) {
                                        kFunController.handleVolume(boxCommandBodyForVolumeType);
                                    } else {
                                        VolumeController.volumeChange(boxCommandBodyForVolumeType.getDirection());
                                    }
                                }
                                break;
                            case OPERATOR_CMD://点歌命令
                                Type _type = new TypeToken<BoxCommandBodyForOperate<SongsEntity>>() {
                                }.getType();
                                BoxCommandBodyForOperate<SongsEntity> boxCommandBodyForOperate = new Gson().fromJson(tvBoxMessage.getBody(), _type);
                                // KFun gets the first chance to handle the operation; when it
                                // declines, or KFun mode is off, the local song controller handles
                                // it.
                                if (!isKFunMode() || !kFunController.handleOperate(boxCommandBodyForOperate, tvBoxMessage.getFromUserNickName())) {
                                    BoxCommandBodyForOperateType boxCommandBodyForOperateType0 = BoxCommandBodyForOperateType.getBoxCommandBodyForOperateTypeByValue(boxCommandBodyForOperate.getType());
                                    if (boxCommandBodyForOperateType0 != null) {
                                        // A batch command carries its operations under item.list
                                        // in the body. Each one is executed in order, and a body
                                        // that cannot be read is logged and skipped.
                                        if (boxCommandBodyForOperateType0 == BoxCommandBodyForOperateType.MULTI) {
                                            String json;
                                            try {
                                                json = new JSONObject(tvBoxMessage.getBody()).optJSONObject("item").optString("list");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                            TypeToken<List<BoxCommandBodyForOperate<SongsEntity>>> typeToken = new TypeToken<List<BoxCommandBodyForOperate<SongsEntity>>>() {

                                            };
                                            List<BoxCommandBodyForOperate<SongsEntity>> boxCommandBodyForOperates = new Gson().fromJson(json, typeToken.getType());
                                            if (boxCommandBodyForOperates != null && !json.isEmpty()) {
                                                for (final BoxCommandBodyForOperate<SongsEntity> boxCommandBodyForOperate1 : boxCommandBodyForOperates) {
                                                    requestMusicController.execute(boxCommandBodyForOperate1, true, tvBoxMessage.getFromUserNickName());
                                                }
                                            }
                                            break;
                                        }
                                        requestMusicController.execute(boxCommandBodyForOperate, true, tvBoxMessage.getFromUserNickName());
                                    }
                                }
                                break;
                            case GAME_COMMAND://游戏命令
                                BoxCommandBodyForGameDisplay gameControl = new Gson().fromJson(tvBoxMessage.getBody(), BoxCommandBodyForGameDisplay.class);
                                BoxCommandGameDisplayController.getInstance().display(gameControl);
                                break;
                            case BOX_MODE_COMMAND://输入模式命令
                                // Requested modes go through dealWithBoxMode, so remote changes
                                // share the same three-second throttle as local ones.
                                BoxCommandBodyForMode boxCommandBodyForMode = new Gson().fromJson(tvBoxMessage.getBody(), BoxCommandBodyForMode.class);
                                if (boxCommandBodyForMode != null) {
                                    BoxCommandBodyForModeType boxCommandBodyForOperateTypeByValue = BoxCommandBodyForModeType.getBoxCommandBodyForOperateTypeByValue(boxCommandBodyForMode.getMode());
                                    if (boxCommandBodyForOperateTypeByValue != null) {
                                        dealWithBoxMode(tvBoxMessage.getFromUserNickName(), boxCommandBodyForOperateTypeByValue);
                                    }
                                }
                                break;
                            case BOX_TAPED_SWITCH_COMMAND://录像命令
                                recorderSwitch(tvBoxMessage.getFromUserNickName());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    //导入数据文件，启动线程、默认变量初始化等
    private void initData() {
        commodityControllerShow = new CommodityControllerShow(MainActivity.this);
        initGroupLiveInfo();
        new GetPopularConfigTask(MainActivity.this, null, null).start();
    }

    /**
     * 查询已绑定群组的直播信息
     */
    private void initGroupLiveInfo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String groupId = pref.getString("group_id", "");
        if (!groupId.equals("")) {
            CheckGroupLiveTask.CheckGroupLiveTaskRequest request = new CheckGroupLiveTask.CheckGroupLiveTaskRequest(groupId);
            CheckGroupLiveTask task = new CheckGroupLiveTask(this, request, new OnTaskCompleteListener<BaseBoxModel<GroupLiveCheck>>() {
                @Override
                public void onTaskComplete(BaseBoxModel<GroupLiveCheck> modelBaseBoxModel) {
                    liveMessage = modelBaseBoxModel.getItems().getLiveMessage();
                }

                @Override
                public void onTaskLoadMoreComplete(BaseBoxModel<GroupLiveCheck> groupLiveCheckBaseBoxModel) {

                }

                @Override
                public void onTaskFailed(String reason, int failCode) {

                }

                @Override
                public void onTaskCancel() {

                }
            });
            task.start();
        }
    }

    /**
     * Bound boxes ask the server for their mode and start UDP echo for the group; an unbound box
     * does neither, so mUdpEcho stays null.
     */
    private void initMode() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String groupId = pref.getString("group_id", "");
        Log.i("nero", "initMode:" + groupId);
        if (!TextUtils.equals(groupId, "")) {
            GetModeByDeviceIdTask.GetModeByDeviceIdRequest request = new GetModeByDeviceIdTask.GetModeByDeviceIdRequest(MApplication.getDeviceId_2());
            GetModeByDeviceIdTask getModeByDeviceIdTask = new GetModeByDeviceIdTask(this, request, new OnTaskCompleteListener<Integer>() {
                @Override
                public void onTaskComplete(Integer modelBaseBoxModel) {
                    // A mode value with no matching type yields null, which the handler's mode
                    // condition ignores.
                    BoxCommandBodyForModeType model = BoxCommandBodyForModeType.getBoxCommandBodyForOperateTypeByValue(modelBaseBoxModel);
                    dealWithBoxMode("", model);

                }

                @Override
                public void onTaskLoadMoreComplete(Integer baseBoxModel) {

                }

                @Override
                public void onTaskFailed(String error, int errorCode) {
                    // Error code 12 triggers unbinding the group, which clears local data when the
                    // server confirms.
                    if (errorCode == 12) {
                        unBindGroupTask();
                    }
                }

                @Override
                public void onTaskCancel() {

                }
            });
            getModeByDeviceIdTask.start();
            //初始化udp广播程序
            mUdpEcho = UdpEcho.getInstance();
            mUdpEcho.setGroupId(groupId);
            mUdpEcho.start();
        }
    }

    /**
     * Places the QR corner from a numeric preference: 1 bottom-start, 2 bottom-end, 3 end-centre;
     * any other number keeps the layout's gravity. A non-numeric value throws from parseInt.
     */
    private void initQRCodeLocation() {
        View view = findViewById(R.id.ll_qr_code_info);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        String QRCodeLocation = PreferencesUtil.readString(getString(R.string.qr_code_location), getString(R.string.qr_code_location_default));
        switch (Integer.parseInt(QRCodeLocation)) {
            case 1:
                layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case 2:
                layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case 3:
                layoutParams.gravity = Gravity.END | Gravity.CENTER;
                break;
        }
        view.setVisibility(View.GONE);//在初始化的时候设置不可见
    }

    /**
     * Only place type 1 binds the HDMI preview to the camera surface; with place type 3 nothing is
     * set up here.
     */
    private void initHDMIIn() {
        if (getPlaceType() == 3) {
        } else if (getPlaceType() == 1) {
            HDMIInputController.getInstance().init(this, camera_surface);
        }
    }

    //点播初始化和回调
    private void initRequestMusic() {
        initLyricView();
        requestMusicController.init(this);
    }

    // 按设置替换歌词控件的类型，并保持其在父布局中的位置
    private void initLyricView() {
        View lyricView = findViewById(R.id.lyricView);
        ViewGroup parent = (ViewGroup) lyricView.getParent();
        int index = parent.indexOfChild(lyricView);
        parent.removeView(lyricView);
        String lyricType = PreferencesUtil.readString(getString(R.string.lyric_type), getString(R.string.lyric_type_default));
        switch (lyricType) {
            case "1":
                lyricView = new DoubleLinesLyricView(this);
                break;
            case "2":
                lyricView = new LyricListView(this);
                break;
            default:
                break;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, DipUtil.getIntDip(200));
        params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(R.dimen.app_margin_20);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        lyricView.setLayoutParams(params);
        parent.addView(lyricView, index);
        // The new view takes the placeholder's id so later lookups by R.id.lyricView find it.
        lyricView.setId(R.id.lyricView);
    }

    /**
     * Shows the hotspot credentials, pushes them to a reachable router that answers the expected
     * probe, and when auto-open is on rebuilds the hotspot configuration and cycles the hotspot so
     * the new settings apply.
     */
    private void initWifiHotSpot() {
        final String wifiApName = BoxSettingFragment.getWIFIName();
        final String wifiApPassword = BoxSettingFragment.getWIFIPassword();
        if (!TextUtils.isEmpty(wifiApName) && !TextUtils.isEmpty(wifiApPassword)) {
            tvWifiInfo.setText(getString(R.string.wifi_ap_name_and_password_display, wifiApName, wifiApPassword));
        }

        final String eth0Ip = Utils.getEth0IpAddr();
        if (!TextUtils.isEmpty(eth0Ip)) {
            final String rIp = com.fenteria.router.Utils.getRouterIpAddr(eth0Ip);
            // Reconfigures the router only when name, password or router address changed since the
            // last call.
            if (!wifiApName.equals(wifiName) || !wifiApPassword.equals(wifiPassword) || !routerIp.equals(rIp)) {
                wifiName = wifiApName;
                wifiPassword = wifiApPassword;
                routerIp = rIp;
                Router.isOurRouter("admin", "admin", rIp, new CommandResultListener() {
                    @Override
                    public void success(String message) {
                        String routerAddr = com.fenteria.router.Utils.getRouterIpAddr(eth0Ip);
                        Logger.e(TAG, "yes is our router,router addr:" + routerAddr);
                        Router.setRouterParam("admin", "admin", routerAddr, wifiApName, wifiApPassword, 200);
                        // The router is rebooted two seconds after its parameters are sent; the
                        // timer cancels itself after that one run.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                Logger.e(TAG, "reboot router!!!!");
                                Router.reboot("admin", "admin", routerIp);
                            }
                        }, 2000);
                    }

                    @Override
                    public void fail(int errorCode) {
                        Logger.e(TAG, "not our router:" + errorCode + " router addr:" + com.fenteria.router.Utils.getRouterIpAddr(eth0Ip));
                    }
                });
            }
        }

        boolean autoOpenWifiAp = PreferencesUtil.readBoolean(getString(R.string.auto_open_wifi_ap), getResources().getBoolean(R.bool.auto_open_wifi_ap_default));
        if (autoOpenWifiAp) {
            wifiConfiguration = WifiApManager.getInstance().createWifiInfo(wifiApName, wifiApPassword, WIFI_AP_AUTH_TYPE.TYPE_WPA);
            if (TextUtils.equals(wifiApName, "")) {
                tvWifiInfo.setVisibility(View.GONE);
            } else {
                tvWifiInfo.setVisibility(View.VISIBLE);
                if (TextUtils.equals(wifiApPassword, "")) {
                    tvWifiInfo.setText(getString(R.string.wifi_ap_name_and_password_display_no_password, wifiApName));
                } else {
                    tvWifiInfo.setText(getString(R.string.wifi_ap_name_and_password_display, wifiApName, wifiApPassword));
                }
                // The echo contents are reset two seconds later so they carry the new hotspot
                // details.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mUdpEcho != null) {
                            mUdpEcho.resetEchoContents();
                        }
                    }
                }, 2000);
            }

            // The scan guide's Wi-Fi label is cached in the tag once and kept in sync with the
            // corner label.
            if (tvWifiInfo.getTag() == null) {
                TextView tvWiFiInfo = (TextView) rlQRCodeScanGuide.findViewById(R.id.tv_wifi_info);
                tvWifiInfo.setTag(tvWiFiInfo);
            }
            ((TextView) tvWifiInfo.getTag()).setText(tvWifiInfo.getText());
            // An active hotspot is switched off first, and the receiver turns it back on with the
            // new configuration. If client Wi-Fi is on it is turned off instead; only when both
            // are off is the hotspot enabled directly.
            if (WifiApManager.getInstance().isWifiApEnabled()) {
                WifiApManager.getInstance().setWifiApEnabled(wifiConfiguration, false);
            } else {
                if (WifiApManager.getInstance().isWifiEnabled()) {
                    WifiApManager.getInstance().setWifiEnabled(false);
                } else {
                    WifiApManager.getInstance().setWifiApEnabled(wifiConfiguration, true);
                }
            }
        }
    }

    /**
     * Both controllers get their container views here, before initMode can send mode commands to
     * them.
     */
    private void initLivePlayerAndPublisher() {
        //初始化直播相关
        boxCommandLivePlayController.init(MainActivity.this, rlPlayer);
        boxCommandLivePublishController.init(MainActivity.this, rlPublisher);
        boxCommandLivePublishController.setConfigForGroupLive();
    }

    /**
     * Shows the signal animation until the XMPP service reports connected; it depends on initView
     * having assigned animationDrawable.
     */
    private void initXmppStatus() {
        if (XmppManager.getInstance().getServiceState() == XmppManager.SERVICE_STATE.CONNECTED) {
            signalMarkImgView.setVisibility(View.INVISIBLE);
            animationDrawable.stop();
        } else {
            signalMarkImgView.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
    }

    /**
     * Effects are only set up on legal devices with known store room details; each effect received
     * later has its sound preloaded, unless the activity is finishing.
     */
    private void initEffective() {
        if (Constants.isLegelDevice()) {
            StoreRoomInfo storeRoomInfo = Constants.getCurrentStoreRoomInfo();
            if (storeRoomInfo != null) {
                EffectiveController.getInstance().init(this, storeRoomInfo.getStoreId(), new EffectiveControllerListener() {
                    @Override
                    public void onReceiveStageEffectiveComplete(Effective effective) {
                        if (isFinishing() == false) {
                            if (effective == null || commodityControllerShow == null) {
                                return;
                            }
                            commodityControllerShow.initEffectivesSound(effective);
                        }
                    }
                });
            }
        }
    }

    private void regReceiver() {
        receiver = new KtvboxReceiver();
        registerReceiver(receiver, BoxBroadcastAction.getMainFilter());
    }

    /**
     * Sets up danmaku, fills the debug room fields when the panel exists, and binds the signal
     * animation drawable.
     */
    protected void initView() {
        initDanmakuConfig();
        if (ktvboxboundRoomNo != null) {
            StoreRoomInfo info = Constants.getCurrentStoreRoomInfo();
            ktvboxboundRoomNo.setText(info.getRoomNo());
            ktvboxboundName.setText(info.getRoomName());
        }
        signalMarkImgView.setBackgroundResource(R.drawable.animation_xmpp_signalmark);
        animationDrawable = (AnimationDrawable) signalMarkImgView.getBackground();
    }


    /**
     * Hides the QR corner after the configured number of minutes, default "1", which gives 1000 ×
     * 60 × 1 = 60000 ms; 0 keeps it visible. An earlier pending hide is cancelled so only the
     * latest schedule counts.
     */
    private void scheduleQRCodeHide() {
        int QRCodeHideInMinute = Integer.parseInt(PreferencesUtil.readString(getString(R.string.qr_code_hide_in_minute), "1"));
        if (QRCodeHideInMinute != 0) {
            if (taskQRCodeHide != null) {
                taskQRCodeHide.cancel();
            }
            taskQRCodeHide = new TimerTask() {
                @Override
                public void run() {
                    // The timer runs off the UI thread, so the visibility change is posted to it
                    // and skipped if the activity is closing.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                setQRCodeAndWifiInfoVisibility(View.GONE);
                            }
                        }
                    });
                }
            };
            timer.schedule(taskQRCodeHide, 1000 * 60 * QRCodeHideInMinute);
        }
    }

    // region 关于后退键,菜单键
    private MainMenuPopupWindow mainMenuPopupWindow;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The first back press only warns and opens a two-second window; returning false
                // without calling super keeps the activity open.
                if (isExit == false) {
                    isExit = true;
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    MainHandlerUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isExit = false;
                        }
                    }, 2000);
                    return false;
                } else {
                    // A second press within the window exits the whole process on YunOS; elsewhere
                    // it falls through to the default back handling.
                    if (Constants.isYunOS()) {
                        ActivityMgr.getInstance().finishActivities();
                        System.exit(0);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                showMainMenu();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isExit = false;

    /**
     * The menu is created once and reused; camera switching is offered only for place type 2.
     */
    private void showMainMenu() {
        if (mainMenuPopupWindow == null) {
            mainMenuPopupWindow = new MainMenuPopupWindow(this) {
                @Override
                protected void onSwitchCamera(View view) {
                    // Toggles between camera ids 0 and 1: switching to 1 needs the USB camera
                    // plugged, switching to 0 needs HDMI input. The new id is saved and the
                    // publish preview and music background are refreshed.
                    int cameraId = Integer.parseInt(PreferencesUtil.readString(MainActivity.this.getString(R.string.camera_id), MainActivity.this.getString(R.string.camera_id_default)));
                    if (cameraId == 0) {
                        if (boxCommandLivePublishController.isUsbCameraInputted() == false) {
                            ToastUtil.showErrorToast(MainActivity.this.getString(R.string.usb_camera_not_plugged));
                            return;
                        }
                        cameraId = 1;
                    } else {
                        if (HDMIInputController.getInstance().isHdmiInputted() == false) {
                            ToastUtil.showErrorToast(MainActivity.this.getString(R.string.hdmi_camera_not_plugged));
                            return;
                        }
                        cameraId = 0;
                    }
                    PreferencesUtil.writeString(MainActivity.this.getString(R.string.camera_id), Integer.toString(cameraId));
                    MainActivity.this.setBarBackground(true);
                    MainActivity.requestMusicController.refreshBackground();
                }

                @Override
                protected void onQRCodeDisplayClick(View view) {
                    MainActivity.this.setQRCodeAndWifiInfoVisibility(ll_qr_code_info.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }

                @Override
                protected void onBoxResetClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage("确定要解绑群组并重置吗?")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    unBindGroupTask();
                                }
                            }).create();
                    alertDialog.show();
                    // Focus goes to the confirm button so a remote control can confirm with one
                    // press.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }

                @Override
                protected void onRebootAppClick(View view) {
                    // Asks for a restart by broadcast, lets the analytics agent record the kill,
                    // then finishes every activity and kills this process.
                    MainActivity.this.sendBroadcast(new Intent("action_restart_mystyle"));
                    MobclickAgent.onKillProcess(MainActivity.this);
                    ActivityMgr.getInstance().finishActivities();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

                @Override
                protected void onCloseEkClick(View view) {
                    noticeServerCloseEK();
                }
            };
        }

        mainMenuPopupWindow.canSwitchCamera(getPlaceType() == 2);
        mainMenuPopupWindow.show();
    }

    /**
     * Closing the mode uses the INIT path. An unbound box closes it locally, and a bound box first
     * tells the server and closes only after it succeeds; a failure leaves the mode unchanged.
     */
    private void noticeServerCloseEK() {
        //没有绑定群组时直接在本地关闭
        if (Constants.getCurrentGroupID() == null) {
            dealWithBoxMode(null, BoxCommandBodyForModeType.INIT);
        } else {
            SwitchModeByDeviceIdTask.SwitchModeByDeviceIdRequest request = new SwitchModeByDeviceIdTask.SwitchModeByDeviceIdRequest(MApplication.getDeviceId_2(), BoxCommandBodyForModeType.INIT.getValue());
            SwitchModeByDeviceIdTask task = new SwitchModeByDeviceIdTask(MainActivity.this, request, new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskComplete(Boolean hashModel) {
                    dealWithBoxMode(null, BoxCommandBodyForModeType.INIT);
                }

                @Override
                public void onTaskLoadMoreComplete(Boolean aBoolean) {

                }

                @Override
                public void onTaskFailed(String error, int errorCode) {

                }

                @Override
                public void onTaskCancel() {

                }
            });
            task.start();
        }
    }

    /**
     * Asks the server to unbind this device. A true result clears local data and finishes the
     * activity, false shows an error toast, and task failures are ignored.
     */
    private void unBindGroupTask() {
        FenteriaRequest request = new UnBindGroupTask.UnBindGroupRequest(MApplication.getDeviceId_2());
        OnTaskCompleteListener<Boolean> listener = new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean hashModel) {
                if (hashModel) {
                    resetBoxAndClearData();
                } else {
                    ToastUtil.showErrorToast("解绑失败");
                }
            }

            @Override
            public void onTaskLoadMoreComplete(Boolean aBoolean) {

            }

            @Override
            public void onTaskFailed(String error, int code) {

            }

            @Override
            public void onTaskCancel() {
            }
        };
        UnBindGroupTask task = new UnBindGroupTask(MainActivity.this, request, listener);
        task.start();
    }

    /**
     * Ends this screen with RESULT_OK so the caller can tell a reset from a normal exit; the exit
     * animation is skipped and a pending QR hide is cancelled first.
     */
    private void resetBox() {
        if (taskQRCodeHide != null) {
            taskQRCodeHide.cancel();
        }
        setHasFinishAnimation(true);//清空了数据以后就不需要出现退出动画了
        setResult(RESULT_OK);//退出的状态
        finish();
    }

    /**
     * Ends live publishing before the group data it depends on is cleared.
     */
    private void resetBoxAndClearData() {
        boxCommandLivePublishController.startOrEndLive(GroupLiveCheck.StartOrEnd.END, getParentBoxLivePublishUrl());
        clearGroupData();
        resetBox();
    }

    /**
     * Static and based on the application context, so it can run without this activity. It removes
     * the stored group keys with a synchronous commit, then clears cached media, the song database
     * and the recording directory.
     */
    public static void clearGroupData() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance());
        SharedPreferences.Editor editorInit = preference.edit();
        editorInit.remove("group_id");
        editorInit.remove("group_guid");
        editorInit.remove("group_head");
        editorInit.remove("group_name");
        editorInit.remove("place_type");
        editorInit.commit();
        //删除音视频文件
        MApplication.getInstance().startClearCacheFolder();
        SongDbHelper songDbHelper = new SongDbHelper();
        songDbHelper.deleteAll();
        songDbHelper.close();
        RecordController.clearDir();
    }

    // endregion

    public static String getParentBoxLivePublishUrl() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance());
        String boxUid = pref.getString("uid", "");
        return Constants.SERVER_URLS.get("livePublishUrl") + boxUid;
    }

    //初始化视频控制器，为录播做准备
    private void initVideoController() {
        recordedVideoController = new RecordedVideoController(MainActivity.this, findViewById(R.id.rl_recorded));
        recordedVideoController.init();
    }

    /**KFun下载*/
    private void downloadKfunDBIfNeed() {
        KFunDbDownloadController controller = new KFunDbDownloadController(this);
        controller.setDownloadListener(new KFunDbDownloadController.DownloadListener() {
            @Override
            public void success(String absPath) {

            }

            @Override
            public void fail(String failReason) {
                Logger.e(TAG, "download db fail --> " + failReason);
            }
        });
        controller.download();
    }
//////////////////////////////////////////////Kfun的处理//////////////////////////////////////////////

    private boolean isKFunMode() {
        BoxCommandBodyForModeType mode = getBoxMode();
        if (mode == BoxCommandBodyForModeType.PREVIEW
                || mode == BoxCommandBodyForModeType.LIVE) {
            return kFunController != null && kFunController.isConnected();
        }
        return false;
    }

//////////////////////////////////////////////广告处理的东西//////////////////////////////////////////////////////

    private void initAdv() {//初始化广告
        AdvController.getInstance().init(this);
    }

}
