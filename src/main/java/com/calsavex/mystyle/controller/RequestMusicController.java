/*
 * Runs song-request playback on the box screen. Server commands come in through execute and become
 * messages for a private looper thread. That thread picks, checks and starts songs, and posts view
 * updates back to the UI thread. presentSongsEntity holds the song being played and
 * nextSongsEntity the queued one; MSG_SWITCH, MSG_NEXT, MSG_ON_COMPLETE and MSG_ON_ERROR move
 * songs between them, and MSG_START hands one to songStartTask, which blocks the looper thread
 * until the UI-thread start attempt ends. The request list lives in listHeadViewController,
 * refreshed by MSG_GET_LIST; init must run before start, execute or close, and destory quits the
 * thread.
 */
package com.calsavex.mystyle.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteria.lyric.LyricRender;
import com.calsavex.mystyle.abs.AbsSongPlayController;
import com.calsavex.mystyle.adapter.KtvPlayerAdapter;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.CommonList;
import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.VodList;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperate;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperateType;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.ktvbox.task.GetGroupCheckCountTask;
import com.calsavex.mystyle.ktvbox.task.GetPopularByKtvTask;
import com.calsavex.mystyle.ktvbox.task.GetPopularByRoomTask;
import com.calsavex.mystyle.ktvbox.task.GetVodListByDeviceIdTask;
import com.calsavex.mystyle.ktvbox.task.ReceiveBoxMsgBySongTask;
import com.calsavex.mystyle.listener.SongControlListener;
import com.calsavex.mystyle.utils.FileUtils;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.MyAnimationUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * SongControlListener lets the play controller report onError, onComplete and onShowNextNotice
 * back here. OnCompletionListener is registered on the recorded-video controller so that the end
 * of a replay closes it. Runnable is the UI-thread refresh that MSG_CHECK posts through
 * runOnUiThread.
 */
public final class RequestMusicController implements SongControlListener,MediaPlayer.OnCompletionListener,Runnable {
    
    /**
     * Created on the looper thread started in init, so it stays null for a short time after init
     * returns. Every caller checks for null and drops the message.
     */
    private Handler handler;
    /**
     * Message codes for MyHandler. MSG_START carries the SongsEntity to play in msg.obj. MSG_NEXT
     * asks applyNextSong for a playable song and does nothing while one is already queued.
     */
    private static final int MSG_START = 1;
    private static final int MSG_NEXT = 2;
    private static final int MSG_CHECK = 3;
    /**
     * MSG_GET_LIST through MSG_ON_ERROR are chained from MSG_CHECK, so they take the values 4 to 7
     * and stay distinct from the first three. MSG_SWITCH is the only one besides MSG_START that
     * carries a song in msg.obj.
     */
    private static final int MSG_GET_LIST = MSG_CHECK + 1;
    private static final int MSG_SWITCH = MSG_GET_LIST + 1;
    private static final int MSG_ON_COMPLETE = MSG_SWITCH + 1;
    private static final int MSG_ON_ERROR = MSG_ON_COMPLETE + 1;
    
    /** 信息提示出现前的延迟 */
    private static final int APPEAR_DELAY = 0 * 1000;
    /** 信息提示停留时间 */
    private static final int DISAPPEAR_DELAY = 10 * 1000;
    /** 信息提示消失动画时长 */
    private static final int DISAPPEAR_IN_MS = 10 * 1000;
    /** 信息提示出现动画时长 */
    private static final int APPEAR_IN_MS = 20 * 1000;

    /**
     * Both animators are created lazily on first use and then reused; each restart first ends or
     * cancels a run that is still going.
     */
    private ObjectAnimator animatorForDisAppear;
    private ObjectAnimator animatorForAppear;

    /**
     * Set by start and cleared by close. The UI runnables in close and songStartTask read it when
     * they finally run, so a start that lands before close's runnable keeps the views shown, and a
     * close stops a pending song start.
     */
    private boolean isRunning;
    private LyricRender lyricRender;
    /**
     * Written only inside songStartTask's UI runnable, and only while it is null. It is cleared by
     * close and by MSG_ON_COMPLETE. Several checks treat null as nothing playing and ask MSG_NEXT
     * for a song.
     */
    private SongsEntity presentSongsEntity;
    /**
     * Queued song. MSG_SWITCH sets it to the requested song, applyNextSong sets it to the first
     * playable entry, and a successful start clears it. MSG_NEXT searches only while it is null.
     */
    private SongsEntity nextSongsEntity;
    /**
     * Set by onShowNextNotice and cleared on every successful start. refreshParentAndNextSong
     * shows the next-song row only while it is true.
     */
    private boolean isShowNextNotice;
    private TextView txt_group_check_count;
    private GetGroupCheckCountTask getGroupCheckCountTask;
    private ForegroundColorSpan colorSpan;
    /**
     * Throttles the group-request query. At 0, or above 6, a request is sent. A positive result
     * sets it to 1, and each later call counts 2 to 7, so the 7th call after a positive result
     * queries again. While results are 0 it stays 0, and every call queries.
     */
    private int groupCheckCount;
    /**
     * Cycles 0 to 5 in setRankList, so the ranking list switches source after every three visible
     * refreshes.
     */
    private int count;

    public SongsEntity getPresentSongsEntity() {
        return presentSongsEntity;
    }

    private AbsSongPlayController songPlayController;
    
    /**
     * One adapter serves both rankings. setRankList swaps its list between list and list2, and the
     * task callbacks refresh it only when it is showing the list they just filled.
     */
    private final KtvPlayerAdapter playerAdapter = new KtvPlayerAdapter(DipUtil.getIntDip(65));
    /**
     * The room ranking in list and the KTV ranking in list2 are filled in place by the task
     * callbacks. Keeping the same objects is what lets the playerAdapter.getList() == list checks
     * work.
     */
    private final List<KtvPlayerModel> list = new ArrayList<>();
    private final List<KtvPlayerModel> list2 = new ArrayList<>();
    private GetPopularByRoomTask getPopularByRoomTask;
    private GetPopularByKtvTask getPopularByKtvTask;
    /**
     * list_item_heigh is the list height left after both headers. list_count is how many 65.2 dp
     * items fit in it. Both are recomputed in changeHeaderViewHeight.
     */
    private int list_item_heigh;
    private int list_count = 10;
    /**
     * Time of the last REPLAY or NEXT that actually switched songs. Commands within 3000 ms of it
     * are still announced but do not switch again.
     */
    private long last_switch_time;
    
    /**最小宽度占屏比*/
    public static final double MIN_SONG_LIST_WIDTH_PERCENT = 0.25;

    public AbsSongPlayController getSongPlayController() {
        return songPlayController;
    }

    private MainActivity mActivity;

    private int headerView_height;
    private View headerView;
    /**
     * Consecutive playback errors counted in MSG_ON_ERROR. songStartTask sets it to 3 when all of
     * its play attempts fail.
     */
    private int errorCount;
    private ListHeadViewController listHeadViewController;

    private TextView tvNextSongName;
    private TextView tvParentSongName;
    private ImageView ivParentSongSingerHead;
    private ImageView ivNextSongSingerHead;
    private ImageView ivMute;
    
    /**
     * True when opening a recorded replay paused a song that was playing. RECORDED_VIDEO_CLOSE
     * then resumes that song and clears the flag.
     */
    private boolean willResumeSongPlay;
    
    private GetVodListByDeviceIdTask getVodListByDeviceIdTask;
    //已点歌曲提示控件
    private ViewGroup llSelectedSongsParent;
    private RelativeLayout rlSelectedSongParent;
    private RelativeLayout rlSelectedSongNext;
    private TextView tvParentSongSingerName;
    private TextView tvParentSongIndex;
    private TextView tvNextSongIndex;
    private TextView tvNextSongSingerName;

    /**
     * Size of the single page, page 0, requested by MSG_GET_LIST. ADD refetches only while fewer
     * than this many songs are listed.
     */
    private static final int PAGE_SIZE = 5;
    
    private TextView tv_headerView;
    
    private ListView song_listView;//人气榜列表

    /**
     * Binds the controller to an activity. destory first releases any earlier player, tasks and
     * looper thread. Then the list headers are inflated, the views are looked up, the list width
     * is set from getSongListWidth, and a fresh looper thread is started. Because destory nulls
     * handler, the thread is normally started here. handler stays null until that thread runs, and
     * its first MSG_CHECK fires DISAPPEAR_IN_MS later.
     */
    @SuppressLint("WrongViewCast") 
    public void init(MainActivity activity) {
        // 释放之前的资源
        destory();
        mActivity = activity;
        
        headerView = View.inflate(mActivity, R.layout.item_list_header, null);
        tv_headerView = (TextView) View.inflate(activity, R.layout.layout_ktv_textview, null);
        // After its first layout, the second header is fixed at 40 dp and the listener removes
        // itself, so this runs once. The same 40 dp is subtracted as tv_height in
        // changeHeaderViewHeight.
        tv_headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                tv_headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                tv_headerView.getLayoutParams().height = DipUtil.getIntDip(40);
                tv_headerView.requestLayout();
            }
        });
        listHeadViewController = new ListHeadViewController(headerView, tv_headerView);
        // The parent is cast to LinearLayout here but kept as a ViewGroup field. Both notice rows
        // are found inside it.
        llSelectedSongsParent = (LinearLayout) activity.findViewById(R.id.ll_selected_songs_parent);
        song_listView = (ListView) activity.findViewById(R.id.song_listView);
        ivMute = (ImageView) activity.findViewById(R.id.iv_mute);
        song_listView.setFocusable(false);
        song_listView.setItemsCanFocus(false);
        
        rlSelectedSongParent = (RelativeLayout) llSelectedSongsParent.findViewById(R.id.rl_selected_song_parent);
        // The current-song row and the next-song row use the same child ids, so each child is
        // looked up inside its own RelativeLayout to avoid getting the other row's view.
        tvParentSongIndex = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_parent).findViewById(R.id.tv_song_index);
        ivParentSongSingerHead = (ImageView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_parent).findViewById(R.id.iv_song_singer_head);
        tvParentSongName = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_parent).findViewById(R.id.tv_song_name);
        tvParentSongSingerName = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_parent).findViewById(R.id.tv_song_singer_name);
        
        rlSelectedSongNext = (RelativeLayout) llSelectedSongsParent.findViewById(R.id.rl_selected_song_next);
        tvNextSongIndex = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_next).findViewById(R.id.tv_song_index);
        ivNextSongSingerHead = (ImageView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_next).findViewById(R.id.iv_song_singer_head);
        tvNextSongName = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_next).findViewById(R.id.tv_song_name);
        tvNextSongSingerName = (TextView) llSelectedSongsParent.findViewById(R.id.rl_selected_song_next).findViewById(R.id.tv_song_singer_name);

        // The cast assumes the list sits in a FrameLayout. Its width is set before the first
        // layout so the list fills the space beside the video.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) song_listView.getLayoutParams();
        params.width = getSongListWidth();
        song_listView.requestLayout();
        
        // The headers are added before setAdapter, as older ListView versions require; the header
        // item count then shifts adapter positions by two.
        song_listView.addHeaderView(headerView);
        song_listView.addHeaderView(tv_headerView);
        song_listView.setAdapter(playerAdapter);
        // Once the list has a real height, the header and item sizes are computed. While the
        // activity is null or finishing, the listener stays registered and does nothing.
        song_listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                if(mActivity != null) {
                    if(!mActivity.isFinishing()){
                        song_listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        changeHeaderViewHeight();
                    }
                }
            }
        });

        setLyricRender((LyricRender) activity.findViewById(R.id.lyricView));

        if (handler == null) {

            // The handler is created after Looper.prepare on this new thread, so every
            // handleMessage call runs off the UI thread. Looper.loop blocks here until destory
            // calls quitSafely on this looper.
            new Thread() {
                public void run() {
                    // 必须要先调用此方法用来给当前线程初始化一个Looper
                    Looper.prepare();
                    handler = new MyHandler();
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    handler.sendEmptyMessageDelayed(MSG_CHECK, DISAPPEAR_IN_MS);

                    Looper.loop();
                }
            }.start();
        }
    }

    /**
     * The list is translucent only when the space left by the video is narrower than the list.
     * Because getSongListWidth never returns less than leftSpace, that happens only when the
     * minimum width wins and the list overlaps the video.
     */
    public void refreshBackground() {
        // 根据视频显示宽度和实际播放器宽度来刷新背景色
        int leftSpace = DipUtil.getScreenWidth() - LivePublisherViewController.publishFullScreenWidth;
        song_listView.setBackgroundResource(leftSpace < getSongListWidth() ? com.fenteria.lyric.R.color.black_transparent : com.fenteria.lyric.R.color.black);
    }

    /**
     * Returns the larger of the space beside the video and 25% of the screen. Example: a screen
     * 1920 px wide with a 1600 px video leaves 320 px, the minimum is 480 px, so 480 is returned.
     * With a 1200 px video, 720 px is returned.
     */
    public static int getSongListWidth() {
        int leftSpace = DipUtil.getScreenWidth() - LivePublisherViewController.publishFullScreenWidth;
        int minLeftSpace = (int) (DipUtil.getScreenWidth() * MIN_SONG_LIST_WIDTH_PERCENT);
        return Math.max(leftSpace, minLeftSpace);
    }

    /**
     * Synchronized with execute and close. The remove-then-send pair replaces any delayed
     * MSG_CHECK with an immediate one. If no controller is playing, the present song is restarted
     * through MSG_SWITCH and the volume is reset to default; with no present song only the volume
     * reset happens.
     */
    public synchronized void start() {
        isRunning = true;
        refreshBackground();
        if (handler != null) {
            handler.removeMessages(MSG_CHECK);
            handler.sendEmptyMessage(MSG_CHECK);
        }

        setListViewVisible(View.VISIBLE);
        
        if(songPlayController == null || !songPlayController.isRunning()){
            if (presentSongsEntity != null) {
                switchSong(presentSongsEntity);
            }

            VolumeController.volumeChangeToDefault();
        }

    }

    /**
     * Queues a check without removing pending ones, unlike start, so a delayed MSG_CHECK can still
     * fire later.
     */
    public void check() {
        if (handler != null) {
            handler.sendEmptyMessage(MSG_CHECK);
        }
    }

    /**
     * Posted to the UI thread by MSG_CHECK. It rotates the ranking list and shows the lyrics again
     * only when the player is running and not paused.
     */
    @Override
    public void run() {
        setRankList();
        if(songPlayController != null){
            setListViewVisible(View.VISIBLE);

            if(songPlayController.isRunning() && ! songPlayController.isPause()){
                lyricRender.setVisibility(View.VISIBLE);
                songPlayController.setIsLyricStop(false);
            }
        }
    }

    /**
     * Called from MSG_CHECK on the looper thread. The task is built once, and only when the
     * preference group_id is non-empty, so with no group nothing is ever requested. After that,
     * groupCheckCount decides whether this call sends a request.
     */
    private void startGetGroupCheckCountTask() {
        final MainActivity mActivity = this.mActivity;
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (getGroupCheckCountTask == null) {
            // 获取群组组ID
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String group_id = preferences.getString("group_id", "");
            if (group_id.isEmpty()) {
                return;
            }
            txt_group_check_count = (TextView) mActivity.findViewById(R.id.txt_group_check_count);
            colorSpan = new ForegroundColorSpan(Color.parseColor("#ec8703"));

            getGroupCheckCountTask = new GetGroupCheckCountTask(mActivity, new GetGroupCheckCountTask.GetGroupCheckCountRequest(group_id), new OnTaskCompleteListener<GetGroupCheckCountTask.GetGroupCheckCountResult>() {
                @Override
                public void onTaskComplete(GetGroupCheckCountTask.GetGroupCheckCountResult result) {
                    // Only a positive count shows the notice. The number is colored from index 2,
                    // just after the leading character and space. For a count of 12 the span
                    // covers indexes 2 to 4.
                    if (result.totalCount > 0) {
                        groupCheckCount = 1;
                        String num = String.valueOf(result.totalCount);
                        SpannableStringBuilder builder = new SpannableStringBuilder("有 " + num + " 个用户申请入群，请管理员处理。");
                        builder.setSpan(colorSpan, 2, 2 + num.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txt_group_check_count.setText(builder);
                        MyAnimationUtil.show(txt_group_check_count);
                        txt_group_check_count.setVisibility(View.VISIBLE);
                        // Hidden again after DISAPPEAR_IN_MS unless something already hid it. The
                        // activity check covers the delay.
                        MainHandlerUtil.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mActivity.isFinishing() && txt_group_check_count.getVisibility() == View.VISIBLE) {
                                    MyAnimationUtil.hide(txt_group_check_count);
                                    txt_group_check_count.setVisibility(View.GONE);
                                }
                            }
                        }, DISAPPEAR_IN_MS);
                    }
                }

                @Override
                public void onTaskLoadMoreComplete(GetGroupCheckCountTask.GetGroupCheckCountResult result) {
                }

                @Override
                public void onTaskFailed(String msg, int code) {
                }

                @Override
                public void onTaskCancel() {
                }
            });
        }
        // Trace: the first call finds 0, resets it and requests. A positive result sets it to 1,
        // the next six calls raise it to 7, and the seventh call finds 7 > 6 and requests again.
        if (groupCheckCount == 0 || groupCheckCount > 6) {
            groupCheckCount = 0;
            getGroupCheckCountTask.start();
        } else {
            groupCheckCount++;
        }
    }

    /**
     * Runs on the UI thread from run. flag 0 to 2 shows the room ranking and 3 to 5 the KTV
     * ranking, and count wraps to 0 after 5. While the list is hidden, count does not move.
     */
    private void setRankList() {
        if(song_listView != null && song_listView.getVisibility() == View.VISIBLE){
            int flag=count%6;
            if(flag < 3) {
                listHeadViewController.setTextValue("本房间人气榜");
                playerAdapter.setList(list);
            }else {
                listHeadViewController.setTextValue("KTV人气榜");
                playerAdapter.setList(list2);
            }

            if(flag == 5) {
                count = 0;
            }else {
                count++;
            }
        }
    }

    public LyricRender getLyricRender () {
        return lyricRender;
    }

    /**
     * The lyric view is sized to the video width minus its own margins, so the lyrics stay over
     * the video and never under the ranking list. The cast assumes a FrameLayout parent.
     */
    private void setLyricRender(LyricRender lyricRender) {
        this.lyricRender = lyricRender;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lyricRender.getLayoutParams();
        params.width = LivePublisherViewController.publishFullScreenWidth - params.leftMargin - params.rightMargin;
        lyricRender.requestLayout();
    }

    /**
     * 服务器发送消息处理
     */
    public synchronized void execute(final BoxCommandBodyForOperate<SongsEntity> operate, boolean isMessage, String operator) {
        // An unknown type value maps to null, and the whole command is then ignored without any
        // logging or announcement.
        BoxCommandBodyForOperateType type = BoxCommandBodyForOperateType.getBoxCommandBodyForOperateTypeByValue(operate.getType());
        if (type != null) {
            // NEXT and REPLAY are only allowed in VIDEO_AND_VOD mode. Before switching, any
            // recorded replay is closed through a recursive execute, which works because
            // synchronized is reentrant, and live projection is turned off.
            final AbstractSet<BoxCommandBodyForOperateType> noLogTypes = EnumSet.noneOf(BoxCommandBodyForOperateType.class);
            noLogTypes.add(BoxCommandBodyForOperateType.NEXT);
            noLogTypes.add(BoxCommandBodyForOperateType.REPLAY);
            if (noLogTypes. contains(type)) {
                if (getBoxMode() != BoxCommandBodyForModeType.VIDEO_AND_VOD) {
                    // In any other mode these two commands are dropped entirely, including the
                    // group announcement.
                    return ;
                }
                if (recordedVideoIsRunning()) {
                    BoxCommandBodyForOperate<SongsEntity> message=new BoxCommandBodyForOperate<SongsEntity>(BoxCommandBodyForOperateType.RECORDED_VIDEO_CLOSE.getValue());
                    execute(message, true, operator);
                }
                
                if (livePlayerIsRunning()) {
                    mActivity.livePlaySwitch(false,operator);
                }
            }
            
            // The item may be null, for example for the RECORDED_VIDEO_CLOSE commands built in
            // this class, so only the log line guards it. Cases that use it assume it is present.
            final SongsEntity songsEntity = operate.getItem();
            if(songsEntity != null){
                Log.i("nero", "execute:" + type.getDescription() + ":" + songsEntity.getUid());
            } else {
                Log.i("nero", "execute:" + type.getDescription() + ":" + songsEntity);
            }

            // Fetched once for RESUME_OR_PAUSE and RECORDED_VIDEO_OPEN, which both allow null.
            // RECORDED_VIDEO_CLOSE fetches it again.
            RecordedVideoController recordedVideoController = this.mActivity.getRecordedVideoController();
            switch (type) {
            case ADD:
                // The new song is saved, and its files are fetched unless already cached. The list
                // is refetched only when it holds fewer than PAGE_SIZE songs, since it only ever
                // holds the first page.
                AbsDbHelper.saveOrUpdateDBModel(songsEntity, false);
                downloadSong(songsEntity);
                // 获取点歌列表功能
                if(listHeadViewController.getList() == null || listHeadViewController.getList().size() < PAGE_SIZE) {
                    getVodList();
                }
                break;
            case REPLAY:
                // Restarts the present song through MSG_SWITCH. Example: presses at 0 ms and 2000
                // ms switch once, because 2000 is not over 3000; a press at 3500 ms switches
                // again. Each press is announced.
                long currentTime = System.currentTimeMillis();
                if (currentTime - last_switch_time > 3000) {
                    last_switch_time = currentTime;
                    switchSong(this.presentSongsEntity);
                }
                mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "重放了歌曲"));
                break;
            case NEXT:
                currentTime = System.currentTimeMillis();
                if (currentTime - last_switch_time > 3000) {
                    last_switch_time = currentTime;
                    // Switches to the command's item. A null item, or one with an empty uid, makes
                    // MSG_SWITCH only stop playback.
                    switchSong(songsEntity);
                }
                mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "切歌"));
                break;
            case MUTE:
                manageVolume();
                break;
            case DELETE:
            	// The list is refreshed and the song removed from the database. If it is playing,
            	// it is stopped. If it is the queued song, the queue is cleared and MSG_NEXT picks
            	// another, so a deleted song is never started from the queue.
            	getVodList();

                if (songsEntity != null) {
                    AbsDbHelper.deleteDBModel(songsEntity);

                    SongsEntity doubleCheckSongsEntity = presentSongsEntity;
                    if (doubleCheckSongsEntity != null && doubleCheckSongsEntity.getUid().equals(songsEntity.getUid())) {
                        stopPlay();
                    } else if ((doubleCheckSongsEntity = nextSongsEntity) != null && doubleCheckSongsEntity.getUid().equals(songsEntity.getUid())) {
                        nextSongsEntity = null;
                        if(handler != null){
                            handler.removeMessages(MSG_NEXT);
                            handler.sendEmptyMessage(MSG_NEXT);
                        }
                    }
                }
               
                break;
            case TOP:
                // 置顶的时候需要刷新列表
                getVodList();
                mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "置顶了歌曲"));
                break;
            // A running recorded replay takes priority and has its own pause state and title. Only
            // when no replay is running is the song player toggled and the action announced.
            case RESUME_OR_PAUSE:
                if(recordedVideoController != null && recordedVideoController.isRunning()){
                    if(! recordedVideoController.isPause()){
                        recordedVideoController.pause();
                        recordedVideoController.setTitle("回放暂停");
                    } else {
                        recordedVideoController.resume();
                        recordedVideoController.setTitle("回放中");
                    }
                } else {
                    resumeOrPauseSongPlay(operator, true);
                }
                break;
            case RECORDED_VIDEO_OPEN:
                // Refused while live projection runs, so a replay never shares the screen with it.
                // A playing song is paused and marked for resume. Lyrics and HDMI input audio are
                // turned off, and this class listens for the replay's end.
                if (livePlayerIsRunning()) {
                    Utils.showBigToast(this.mActivity, "请先关闭投屏");
                    return;
                }
                
                if(recordedVideoController != null){
                    if(songPlayController != null && songPlayController.isRunning() && ! songPlayController.isPause()){
                        willResumeSongPlay = true;
                        resumeOrPauseSongPlay();
                    }
                    
                    setLyricVisible(false);
                    
                    HDMIInputController.getInstance().setAudioEnable(false);
                    
                    // The replay path is the records directory path followed by the song's video
                    // path string as given, with no separator added.
                    final String newVideoPath = RecordController.getRecordsDir().getPath() + songsEntity.getVideoPath();
                    recordedVideoController.setOnCompletionListener(this);
                    recordedVideoController.start(newVideoPath);
                    recordedVideoController.setTitle("回放中");
                    mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "开启了回放"));
                }
                break;
            case RECORDED_VIDEO_CLOSE:
            	// Does nothing unless a replay is running. It undoes what RECORDED_VIDEO_OPEN did:
            	// it resumes the paused song, shows lyrics, and restores HDMI audio only if the
            	// preview is on. Only commands that came as messages and name an operator are
            	// announced.
            	recordedVideoController=mActivity.getRecordedVideoController();
                if(recordedVideoController.isRunning()){
                    recordedVideoController.stop();
                    if(willResumeSongPlay){
                        willResumeSongPlay = false;
                        resumeOrPauseSongPlay();
                    }
                    setLyricVisible(true);
                    
                    if(HDMIInputController.getInstance().isPreviewEnable()){
                        HDMIInputController.getInstance().setAudioEnable(true);
                    }
                    if (isMessage&&operator!=null) {
                    	 mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "关闭了回放"));
					}
                }
                break;
                default:break;
            }
        }
    }
    
    public void setLyricVisible(boolean visible){
        if(lyricRender != null){
            lyricRender.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles without any announcement. This is the form the replay open and close paths use.
     */
    public void resumeOrPauseSongPlay() {
        resumeOrPauseSongPlay(null, false);
    }

    /**
     * Does nothing unless the player is running. After the toggle, a recording already being saved
     * is paused or resumed to match the player, so the saved file skips the paused stretch.
     */
    public void resumeOrPauseSongPlay(String operator, boolean showMessage) {
        if(songPlayController != null && songPlayController.isRunning()){
            if(! songPlayController.isPause()){
                songPlayController.pause();
                if (showMessage&&operator!=null) {
               	 mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "暂停了歌曲"));
                }
            } else {
                songPlayController.resume();
                setLyricVisible(true);
                if (showMessage&&operator!=null) {
               	 mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, operator, "播放了歌曲"));
                }
            }
            
            if(RecordController.isSavingToFile()){
                if(songPlayController.isPause()){
                    RecordController.pauseSaveToFile();
                }else {
                    RecordController.resumeSaveToFile();
                }
            }
        }
        
    }

    /**
     * The recorded replay finished. Closing it goes through execute as a non-message command with
     * no operator, so nothing is announced.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        BoxCommandBodyForOperate<SongsEntity> message=new BoxCommandBodyForOperate<SongsEntity>(BoxCommandBodyForOperateType.RECORDED_VIDEO_CLOSE.getValue());
        execute(message, false, null);
    }

    private BoxCommandBodyForModeType getBoxMode() {
        return mActivity.getBoxMode();
    }

    /**
     * Stops and releases the player on the calling thread and clears pending song messages. The
     * list is cleared here only when a handler exists. The UI part runs later and is skipped if
     * start has set isRunning again in the meantime.
     */
    public synchronized void close(final boolean showToast) {

        isRunning = false;
        if (handler != null) {
            handler.removeMessages(MSG_NEXT);
            handler.removeMessages(MSG_START);
            listHeadViewController.getList().clear();
        }
        nextSongsEntity = null;
        presentSongsEntity = null;

        if (songPlayController != null) {
        	songPlayController.stop();
            songPlayController.destory();
            songPlayController = null;
        }

        final MainActivity mActivity = this.mActivity;
        if (mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isRunning) {
                        lyricRender.setVisibility(View.GONE);
                        setListViewVisible(View.GONE);

                        rlSelectedSongParent.setVisibility(View.GONE);
                        rlSelectedSongNext.setVisibility(View.GONE);
                        listHeadViewController.getList().clear();
                        listHeadViewController.notifyDataSetChanged();
                        if (showToast) {
                            Utils.showBigToast(mActivity, "点歌关闭，不再播放伴奏");
                        }
                    }
                }
            });
        }
    }

    /**
     * Pending start, next and switch messages are dropped first, so when several switches arrive
     * quickly only the last one runs.
     */
    private void switchSong(SongsEntity songsEntity) {
        if(handler != null){
            handler.removeMessages(MSG_START);
            handler.removeMessages(MSG_NEXT);
            handler.removeMessages(MSG_SWITCH);
            handler.obtainMessage(MSG_SWITCH, songsEntity).sendToTarget();
        }
    }

    /**
     * The mute icon follows the controller's state after the toggle: visible while muted,
     * invisible otherwise.
     */
    private void manageVolume() {
        VolumeController.muteToggle();
        if (ivMute != null) {
            ivMute.setVisibility(VolumeController.isMute() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Touches views, so callers post it to the main thread. The next-song row appears only while
     * isShowNextNotice is set, a next song exists, and its uid differs from the present song. When
     * both songs are null the panel fades out.
     */
    private void refreshParentAndNextSong() {
        final SongsEntity parentSong = presentSongsEntity;
        if (parentSong != null) {
            rlSelectedSongParent.setVisibility(View.VISIBLE);
            tvParentSongIndex.setText("正在播放");
            tvParentSongName.setText(parentSong.getSongName());
            tvParentSongSingerName.setText(parentSong.getNickName());
            AsyncImageManager.downloadAsync(ivParentSongSingerHead, FileUtils.getMediaUrl(parentSong.getHeadPath()), R.drawable.app_icon);
        } else {
            rlSelectedSongParent.setVisibility(View.GONE);
            tvParentSongIndex.setText("没有了");
            tvParentSongName.setText(null);
            tvParentSongSingerName.setText(null);
            AsyncImageManager.downloadAsync(ivParentSongSingerHead, null, R.drawable.app_icon);
        }
        final SongsEntity nextSong = nextSongsEntity;
        if (isShowNextNotice && nextSong != null && (parentSong == null || !parentSong.getUid().equals(nextSong.getUid()))) {
            rlSelectedSongNext.setVisibility(View.VISIBLE);
            tvNextSongIndex.setText("下一首");
            tvNextSongName.setText(nextSong.getSongName());
            tvNextSongSingerName.setText(nextSong.getNickName());
            AsyncImageManager.downloadAsync(ivNextSongSingerHead, FileUtils.getMediaUrl(nextSong.getHeadPath()), R.drawable.app_icon);
        } else {
            // 如果当前两个条目都不存在，就会执行动画，即时其可见性为gone
            rlSelectedSongNext.setVisibility(View.GONE);
            tvNextSongIndex.setText(null);
            tvNextSongName.setText(null);
            tvNextSongSingerName.setText(null);
            AsyncImageManager.downloadAsync(ivNextSongSingerHead, null, R.drawable.app_icon);
        }
        if (parentSong == null && nextSong == null) {
            stepDisAppearAnimate();
        }
    }

    /**
     * The play controller is created lazily and reused for every song, with this class as its
     * listener. The return value is play's result, which songStartTask retries on false.
     */
    private boolean startPlay(SongsEntity songsEntity) {
        MApplication.setAudioInput();
        if (songPlayController == null) {
            songPlayController = new SongPlayController(mActivity, lyricRender);
            songPlayController.setSongControlListener(this);
        }
        return songPlayController.play(songsEntity);
    }

    /**
     * 已点歌曲提示淡出的动画
     */
    private void stepDisAppearAnimate() {
        // Built once. It fades from opaque to transparent and sets the panel GONE when it ends,
        // after a DISAPPEAR_DELAY start delay.
        if (animatorForDisAppear == null) {
            animatorForDisAppear = ObjectAnimator.ofFloat(llSelectedSongsParent, "alpha", 1.0f, 0.0f);
            animatorForDisAppear.setDuration(DISAPPEAR_IN_MS);
            animatorForDisAppear.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    llSelectedSongsParent.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animatorForDisAppear.setStartDelay(DISAPPEAR_DELAY);
        }
        // end() jumps a running fade to its end, and its listener sets GONE. The two lines after
        // it then make the panel visible and opaque again before the fade restarts.
        if (animatorForDisAppear.isRunning()) {
            animatorForDisAppear.end();
        }
        llSelectedSongsParent.setVisibility(View.VISIBLE);
        llSelectedSongsParent.setAlpha(1.0f);
        animatorForDisAppear.start();
    }
    
    /**
     * Only stops the controller and keeps it for the next song, unlike close and destory, which
     * also release it.
     */
    private void stopPlay() {
        if(songPlayController != null){
            songPlayController.stop();
        }
    }

    /**
     * 释放播放控制器、请求任务和消息线程
     */
    public void destory() {
        // The player is released first, then all three network tasks are cancelled and cleared, so
        // the next init builds them again.
        if (songPlayController != null) {            
            songPlayController.stop();
            songPlayController.destory();
            songPlayController = null;
        }
        
        if(getPopularByRoomTask != null){
            getPopularByRoomTask.cancel();
            getPopularByRoomTask = null;
        }
        if(getPopularByKtvTask != null){
            getPopularByKtvTask.cancel();
            getPopularByKtvTask = null;
        }
        
        if(getVodListByDeviceIdTask != null){
            getVodListByDeviceIdTask.cancel();
            getVodListByDeviceIdTask = null;
        }

        // quitSafely lets messages that are already due finish and drops the delayed ones. handler
        // is nulled so every later send is skipped.
        if (handler != null) {
            handler.getLooper().quitSafely();
            handler = null;
        }

        // The adapter's list is detached before both ranking lists are cleared.
        playerAdapter.setList(null);
        list.clear();
        list2.clear();
    }

    /**
     * Replaces any pending error message with one, so a burst of errors counts once toward
     * errorCount.
     */
    @Override
    public void onError() {
        Log.i("nero", "onError");
        if(handler != null){
            handler.removeMessages(MSG_ON_ERROR);
            handler.sendMessage(handler.obtainMessage(MSG_ON_ERROR));
        }
    }

    /**
     * MSG_ON_ERROR also calls this, so every error ends in the completion path.
     */
    @Override
    public void onComplete() {
        Log.i("nero", "onComplete");
        if(handler != null){
            handler.removeMessages(MSG_ON_COMPLETE);
            handler.sendMessage(handler.obtainMessage(MSG_ON_COMPLETE));
        }
    }

    /**
     * Reports PLAY_END to the server for this song, then removes the first list entry with the
     * same uid. The loop breaks right after the remove, and the list view refresh is posted to the
     * UI thread.
     */
    private void removeSong(final SongsEntity presentSongsEntity) {
        ReceiveBoxMsgBySongTask receiveBoxMsgBySongTask = new ReceiveBoxMsgBySongTask(mActivity,
            new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(MApplication.getDeviceId_2(), presentSongsEntity.getUid(), ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.PLAY_END.getValue()), null);
        receiveBoxMsgBySongTask.start();
        List<SongsEntity> list_song = listHeadViewController.getList();
        for(SongsEntity songsEntity : list_song) {
            if(TextUtils.equals(songsEntity.getUid(), presentSongsEntity.getUid()) && mActivity != null && !mActivity.isFinishing()) {
                list_song.remove(songsEntity);
                //需要即时显示界面
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listHeadViewController.notifyDataSetChanged();
                    }
                });
                break;
            }
            //删除此缓存文件
            FileUtil.deleteCache(presentSongsEntity.getFilePath());

            //删除歌词缓存
            FileUtil.deleteCache(presentSongsEntity.getLyricPath());
        }
    }

    /**
     * Ignored when nothing is playing. Otherwise the panel fades in and MSG_NEXT looks for a
     * queued song, so the next-song row can be filled while the current song ends.
     */
    @Override
    public void onShowNextNotice() {
        if(presentSongsEntity==null){
            return;
        }
        isShowNextNotice = true;
        stepAppearAnimate();
        if(handler != null){
            handler.removeMessages(MSG_NEXT);
            handler.sendEmptyMessage(MSG_NEXT);
        }
    }

    /**
     * 已点歌曲提示淡入的动画
     */
    private void stepAppearAnimate() {
        // Alpha is set to 0 before starting, so the fade always begins from transparent, even if
        // an earlier fade-out left it partly visible.
        llSelectedSongsParent.setVisibility(View.VISIBLE);
        llSelectedSongsParent.setAlpha(0.0f);
        if (animatorForAppear == null) {
            animatorForAppear = ObjectAnimator.ofFloat(llSelectedSongsParent, "alpha", 0.0f, 1.0f);
            animatorForAppear.setDuration(APPEAR_IN_MS);
            animatorForAppear.setStartDelay(0);
            animatorForAppear.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    llSelectedSongsParent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        }

        // A running fade-in is cancelled, and the listener ignores cancel, so the restart begins
        // from alpha 0 for a full APPEAR_IN_MS.
        if (animatorForAppear.isRunning()) {
            animatorForAppear.cancel();
        }
        animatorForAppear.start();
    }

    /**
     * Runs on the looper thread started in init. Every message is dropped while the activity is
     * null or finishing.
     */
    private final class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            final MainActivity mActivity = RequestMusicController.this.mActivity;
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            
            switch (msg.what) {
            case MSG_CHECK:
                // Only the two VOD modes fetch the list and look for a song. The group-request
                // check runs for any mode that is not null.
                BoxCommandBodyForModeType boxCommandBodyForModeType=getBoxMode();
                Log.i("nero", "MSG_CHECK:" + boxCommandBodyForModeType);
                
                if(boxCommandBodyForModeType != null) {
                    switch(boxCommandBodyForModeType){
                    case LIVE_AND_VOD:
                    case VIDEO_AND_VOD:
                        getVodList();
                        // Nothing playing, so a search is queued right away, without waiting for
                        // the list refresh that getVodList delays by 3 s.
                        if (presentSongsEntity == null) {
                            sendEmptyMessage(MSG_NEXT);
                        }
                        // Ranking rotation and lyric visibility touch views, so they are done by
                        // run on the UI thread.
                        mActivity.runOnUiThread(RequestMusicController.this);
                        break;
                    default:break;
                    }
                    
                    // 申请入群人数
                    startGetGroupCheckCountTask();
                }
                break;
            case MSG_GET_LIST:
                // The task and its listener are built once and started again on each refresh. The
                // rankings are requested on every refresh as well.
                if(getVodListByDeviceIdTask == null) {
                    getVodListByDeviceIdTask = new GetVodListByDeviceIdTask(mActivity, new GetVodListByDeviceIdTask.GetVodListByDeviceIdRequest(MApplication.getDeviceId_2(), 0, PAGE_SIZE));
                    getVodListByDeviceIdTask.addListenerWithOutPost(new OnTaskCompleteListener<BaseBoxModel<VodList>>() {

                        @Override
                        public void onTaskComplete(final BaseBoxModel<VodList> result) {
                            // An empty request list while recording is enabled and idle starts a
                            // recording not tied to any song and sends the record-finish message.
                            if (result.getItems().getList().isEmpty() && mActivity.isRecordEnable() && !RecordController.isSavingToFile()) {
                                RecordController.startSaveToFile(null);
                                mActivity.sendRecordFinishMsg(null);
                            }

                            List<SongsEntity> list = result.getItems().getList();
                            // Each listed song is stored and its files fetched if missing.
                            // downloadFinish may then queue MSG_NEXT when nothing is playing.
                            for (SongsEntity songsEntity : list) {
                                AbsDbHelper.saveOrUpdateDBModel(songsEntity, true);
                                downloadSong(songsEntity);
                            }
                            // 必须在主线程进行
                            final List<SongsEntity> copy_list = list;
                            // The list is handed over on the UI thread, and only while the
                            // activity is still alive.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mActivity.isFinishing()) {
                                        listHeadViewController.setList(copy_list);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTaskLoadMoreComplete(BaseBoxModel<VodList> result) {
                        }

                        @Override
                        public void onTaskFailed(String msg, int code) {
                            // Failure code 12 drops any pending list refresh. Other failures leave
                            // pending refreshes alone.
                            if(code == 12) {
                                removeMessages(MSG_GET_LIST);
                            }
                        }

                        @Override
                        public void onTaskCancel() {
                        }
                    });
                }
                getVodListByDeviceIdTask.start();
                // 请求房间榜
                getRoomTask();
                // 请求KTV排行
                getKTVTask();
                break;
            // songStartTask waits until the UI-thread start attempt has finished, so no other
            // message runs on this thread while a song is starting.
            case MSG_START:
                songStartTask((SongsEntity) msg.obj);
                break;
            case MSG_NEXT:
                if (nextSongsEntity == null) {
                    applyNextSong();
                }
                break;
            case MSG_SWITCH:
                SongsEntity songsEntity = (SongsEntity) msg.obj;
                // A null song, or one with an empty uid, only stops the player and queues nothing.
                if (songsEntity == null || StringUtil.isEmpty(songsEntity.getUid())) {
                    Log.i("nero", "switchSong:" + songsEntity);
                    stopPlay();
                } else {
                    Log.i("nero", "switchSong:" + songsEntity.getUid());

                    SongDbHelper songDbHelper = new SongDbHelper();
                    // The song is reloaded from the database by uid. A song that was never stored
                    // or has been deleted is ignored.
                    songsEntity = songDbHelper.queryOne(songsEntity.getUid());
                    songDbHelper.close();

                    if (songsEntity == null) {
                        Log.i("nero", "点歌列表中未找到");
                        return;
                    }
                    Log.i("nero", "switchSong:" + songsEntity.getSongName());

                    RecordedVideoController recordedVideoController = mActivity.getRecordedVideoController();
                    if (recordedVideoController.isRunning()) {
                        recordedVideoController.stop();
                    }
                    // The target becomes the queued song, replacing anything MSG_NEXT had picked.
                    // If the player is running it is only stopped here; MSG_ON_COMPLETE starts
                    // nextSongsEntity. Otherwise the song is started directly.
                    removeMessages(MSG_NEXT);
                    nextSongsEntity = songsEntity;

                    if (songPlayController != null && songPlayController.isRunning()) {
                        stopPlay();
                    } else {
                        obtainMessage(MSG_START, songsEntity).sendToTarget();
                    }
                }
                break;
            case MSG_ON_COMPLETE:
                // Pending starts and searches are cleared, and the per-song recording stops,
                // before the next song is chosen.
                removeMessages(MSG_START);
                removeMessages(MSG_NEXT);
                RecordController.stopSaveToFile();

                final SongsEntity presentSong = presentSongsEntity;
                final SongsEntity nextSong = nextSongsEntity;
                if (presentSong != null) {
                    // The finished song leaves the list unless it is also the queued song, as
                    // after REPLAY, which queues the present song again. Nothing happens when no
                    // song was present.
                    if (nextSong == null || !nextSong.getUid().equals(presentSong.getUid())) {
                        removeSong(presentSong);
                    }
                    presentSongsEntity = null;
                    if (nextSong != null) {
                        obtainMessage(MSG_START, nextSong).sendToTarget();
                    } else {
                        sendEmptyMessage(MSG_NEXT);
                    }
                }
                break;
            case MSG_ON_ERROR:
                // Trace: errors with errorCount 0, 1 and 2 only count up. The next error finds 3,
                // shows the failure toast, removes the song, and resets the count to 0. Every
                // error then continues as a completion.
                if(errorCount >= 3) {
                    SongsEntity errorSongsEntity = presentSongsEntity;
                    if (errorSongsEntity != null) {
                        ToastUtil.showErrorToast(errorSongsEntity.getSongName() + " 无法播放");
                        removeSong(errorSongsEntity);
                    }
                    errorCount = 0;
                }else {
                    errorCount++;
                }
                onComplete();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Debounces list refreshes to 3000 ms after the last request. Example: ADD, then TOP one
     * second later, gives one request 3 s after TOP. Nothing is queued before init's thread
     * creates the handler.
     */
    private void getVodList() {
        final Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_GET_LIST);
        handler.sendEmptyMessageDelayed(MSG_GET_LIST, 3000);
    }

    /**
     * Songs without accompaniment count as downloaded at once. Otherwise each missing file is
     * downloaded on the download pool, and downloadFinish runs after the last needed file.
     */
    private void downloadSong(final SongsEntity songsEntity) {
        //无伴奏的歌曲无需下载，直接视为下载完成
        if (songsEntity.isNoMusic()) {
            downloadFinish(songsEntity);
            return;
        }

        File file = MApplication.getInstance().getCacheDir();
        file.getFreeSpace();

        // With no lyric path, only the song file is checked. Its local name is derived from the
        // URL, and an existing file skips the download.
        if (StringUtil.isEmpty(songsEntity.getLyricPath())) {
            String filename = FileUtil.urlToFilename(songsEntity.getFilePath());
            File file2 = new File(filename);
            if (file2.exists()) {
                downloadFinish(songsEntity);
            } else {
                // 使用线程池来进行歌词和视频的下载
                ThreadPoolManager.downloadExecute(new Runnable() {
                    @Override
                    public void run() {
                        FileDownLoadManager.download(songsEntity.getFilePath(), new FileDownLoadManager.DownloadObserver() {
                            @Override
                            public void onDownloadFinish(String url, File file) {
                                downloadFinish(songsEntity);
                            }
                        });
                    }
                });
            }

        } else {
            Boolean isExists = false;
            Boolean isExists2 = false;
            String filename = FileUtil.urlToFilename(songsEntity.getLyricPath());
            File file2 = new File(filename);
            if (file2.exists()) {
                isExists = true;
            }
            String filename2 = FileUtil.urlToFilename(songsEntity.getFilePath());
            File file222 = new File(filename2);
            if (file222.exists()) {
                isExists2 = true;
            }
            // Four cases. Both files present finishes at once. Both missing downloads the lyrics
            // and then the song file, chained. Otherwise only the missing one is downloaded.
            if (isExists && isExists2) {
                downloadFinish(songsEntity);
            } else if (!isExists && !isExists2) {
                ThreadPoolManager.downloadExecute(new Runnable() {
                    @Override
                    public void run() {
                        FileDownLoadManager.download(songsEntity.getLyricPath(), new FileDownLoadManager.DownloadObserver() {

                            @Override
                            public void onDownloadFinish(String url, File file) {

                                FileDownLoadManager.download(songsEntity.getFilePath(), new FileDownLoadManager.DownloadObserver() {
                                    @Override
                                    public void onDownloadFinish(String url, File file) {
                                        downloadFinish(songsEntity);
                                    }
                                });
                            }
                        });
                    }
                });
            } else if (!isExists) {
                ThreadPoolManager.downloadExecute(new Runnable() {
                    @Override
                    public void run() {
                        FileDownLoadManager.download(songsEntity.getLyricPath(), new FileDownLoadManager.DownloadObserver() {

                            @Override
                            public void onDownloadFinish(String url, File file) {
                                downloadFinish(songsEntity);
                            }
                        });
                    }
                });
            } else {
                ThreadPoolManager.downloadExecute(new Runnable() {
                    @Override
                    public void run() {
                        FileDownLoadManager.download(songsEntity.getFilePath(), new FileDownLoadManager.DownloadObserver() {
                            @Override
                            public void onDownloadFinish(String url, File file) {
                                downloadFinish(songsEntity);
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Marks the song downloaded and swaps it into the request list at the entry with the same uid.
     * It then starts a song or asks for the next one only when nothing is playing.
     */
    private void downloadFinish(final SongsEntity songsEntity) {
        songsEntity.setIsDown("1"); // 下载完成的时候需要通知服务器
        List<SongsEntity> list = listHeadViewController.getList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUid().equals(songsEntity.getUid())) {
                list.set(i, songsEntity);
                break;
            }
        }

        // A song without accompaniment starts at once when the request list is empty. Otherwise
        // MSG_NEXT chooses in list order.
        if (songsEntity.isNoMusic()) {
            if (presentSongsEntity == null && handler != null) {
                if (list.isEmpty()) {
                    handler.removeMessages(MSG_START);
                    handler.obtainMessage(MSG_START, songsEntity).sendToTarget();
                } else {
                    handler.removeMessages(MSG_NEXT);
                    handler.sendEmptyMessage(MSG_NEXT);
                }
            }
        } else {
            // The database copy decides whether the server still needs a DOWNLOAD_COMPLETE report.
            // After the report succeeds, the stored row is updated so it is sent only once. If the
            // song has no row, nothing is reported or started.
            SongDbHelper dbHelper = new SongDbHelper();
            SongsEntity model = dbHelper.queryOne(songsEntity.getUid());
            dbHelper.close();

            if (model != null) {
                if (!"1".equals(model.isDown)) {
                    ReceiveBoxMsgBySongTask receiveBoxMsgBySongTask = new ReceiveBoxMsgBySongTask(mActivity,
                        new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(MApplication.getDeviceId_2(), songsEntity.getUid(), ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.DOWNLOAD_COMPLETE.getValue()),
                        new OnTaskCompleteListener<Boolean>() {
                            @Override
                            public void onTaskComplete(final Boolean result) {
                                songsEntity.setIsDown("1");
                                AbsDbHelper.updateDBModel(songsEntity, false);
                            }

                            @Override
                            public void onTaskLoadMoreComplete(Boolean result) {
                            }

                            @Override
                            public void onTaskFailed(String msg, int code) {
                            }

                            @Override
                            public void onTaskCancel() {
                            }
                        });
                    receiveBoxMsgBySongTask.start();
                }
                if (presentSongsEntity == null && handler != null) {
                    handler.removeMessages(MSG_NEXT);
                    handler.sendEmptyMessage(MSG_NEXT);
                }
            }
        }
    }

    /**
     * 从点歌列表中选出下一首可播放的歌曲
     */
    private void applyNextSong() {
        // The list is scanned in order, skipping the present song by uid. The first song without
        // accompaniment, or whose file already exists on disk, is chosen. Songs still downloading
        // are skipped and logged.
        SongsEntity nextSongsEntity = null;
        boolean flag = false;
        SongsEntity parentSongsEntity = this.presentSongsEntity;
        List<SongsEntity> list_song = listHeadViewController.getList();
        if (!list_song.isEmpty()) {
            for (SongsEntity songsEntity : list_song) {
                // 跳过当前正在播放的歌曲
                if(parentSongsEntity != null && parentSongsEntity.getUid().equals(songsEntity.getUid())) {
                    continue;
                }
                if (songsEntity.isNoMusic()) {// 无伴奏则直接播放
                    nextSongsEntity = songsEntity;
                    flag = true;
                    break;
                } else {
                    // 已下载完毕才播放
                    File file = new File(FileUtils.urlToFilename(songsEntity.getFilePath()));
                    if (file.exists()) {
                        nextSongsEntity = songsEntity;
                        flag = true;
                        break;
                    } else {
                        Log.i("nero", "未下完：" + songsEntity.getSongName() + ":" + songsEntity.getIsDown());
                    }
                }
            }

            // With nothing playing, a found song is started directly and not stored in
            // nextSongsEntity, so the next-song row is not updated.
            if (parentSongsEntity == null) {
                if (flag) {
                    if(handler != null){
                        handler.removeMessages(MSG_START);
                        handler.obtainMessage(MSG_START, nextSongsEntity).sendToTarget();
                    }
                    return;
            
                }
            }
        }else if(this.presentSongsEntity == null && !flag){
            lyricRender.rend(null);
            MainHandlerUtil.post(new Runnable() {
                
                @Override
                public void run() {
                    if(llSelectedSongsParent.getVisibility() == View.VISIBLE){
                        refreshParentAndNextSong();
                    }
                    lyricRender.setVisibility(View.GONE);
                }
            });
            return;
        }
        
        // Updates the queue only on a change: none to a song, a song to none, or a different
        // songId. Example: queued A, found A, nothing happens; found B, it stores B and refreshes
        // the panel.
        if ((this.nextSongsEntity != null || nextSongsEntity != null) && (this.nextSongsEntity == null && nextSongsEntity != null || this.nextSongsEntity != null && nextSongsEntity == null || !this.nextSongsEntity.songId.equals(nextSongsEntity.songId))) {
            this.nextSongsEntity = nextSongsEntity;
            MainHandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    refreshParentAndNextSong();
                }
            });
        }

    }

    /**
     * Called on the looper thread. The start runs on the main thread 100 ms later while this
     * thread waits on the controller's monitor. It returns at once while a recorded replay is
     * running.
     */
    private void songStartTask(final SongsEntity songsEntity) {
        Log.i("nero", "songStartTask:" + songsEntity.getSingerName() + ":" + songsEntity.getSongName());
        if (recordedVideoIsRunning()) {
            return;
        }

        // A one-element array, because the posted runnable can only capture final locals but must
        // report back that it has finished.
        final boolean[] done = new boolean[1];
        MainHandlerUtil.postDelayed(new Runnable() {

            @Override
            public void run() {
                // While the controller is closed, or a song is already present, the runnable only
                // signals done.
                if (isRunning) {
                    setListViewVisible(View.VISIBLE);
                    lyricRender.setVisibility(View.VISIBLE);
                    if (presentSongsEntity == null) {
                        presentSongsEntity = songsEntity;
                        BoxCommandBodyForModeType boxCommandBodyForModeType = getBoxMode();
                        if (boxCommandBodyForModeType != null) {
                            int count = 0;
                            switch (boxCommandBodyForModeType) {
                            case LIVE_AND_VOD:
                            case VIDEO_AND_VOD:
                                boolean result;
                                // Up to three play attempts. Example: false, false, true stops
                                // with count 3 and result true; three falses stop with count 3 and
                                // result false.
                                do {
                                    result = startPlay(songsEntity);
                                    count++;
                                } while (!result && count < 3);

                                setListViewVisible(View.VISIBLE);
                                if (result) {
                                    nextSongsEntity = null;
                                    isShowNextNotice = false;

                                    // The recording is restarted per song. Songs without
                                    // accompaniment also get the record-finish message, since
                                    // there is no backing track.
                                    RecordController.stopSaveToFile();
                                    mActivity.removeRecordFinishMsg();
                                    if (mActivity.isRecordEnable()) {
                                        RecordController.startSaveToFile(songsEntity);
                                        if(songsEntity.isNoMusic()){
                                            mActivity.sendRecordFinishMsg(songsEntity);
                                        }
                                    }

                                    lyricRender.setVisibility(View.VISIBLE);
                                    refreshParentAndNextSong();
                                    stepDisAppearAnimate();

                                    listHeadViewController.setParentSongsEntity(presentSongsEntity);
                                    listHeadViewController.notifyDataSetChanged();

                                    // The server is told playback started. After it confirms, the
                                    // list is refreshed, because the server-side list may have
                                    // changed.
                                    ReceiveBoxMsgBySongTask receiveBoxMsgBySongTask = new ReceiveBoxMsgBySongTask(mActivity,
                                        new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(MApplication.getDeviceId_2(), songsEntity.getUid(), ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.PLAY_START.getValue()),
                                        new OnTaskCompleteListener<Boolean>() {
                                            @Override
                                            public void onTaskComplete(Boolean result) {
                                                getVodList();
                                            }

                                            @Override
                                            public void onTaskLoadMoreComplete(Boolean result) {
                                            }

                                            @Override
                                            public void onTaskFailed(String msg, int code) {

                                            }

                                            @Override
                                            public void onTaskCancel() {
                                            }
                                        });
                                    receiveBoxMsgBySongTask.start();
                                } else {
                                    // Setting the count to 3 makes the coming MSG_ON_ERROR drop
                                    // the song at once. presentSongsEntity is already set, so the
                                    // toast can name it.
                                    errorCount = 3;
                                    onError();
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                
                // Reached on every path of the runnable, so the waiting looper thread is always
                // released once this has run.
                synchronized (RequestMusicController.this) {
                    done[0] = true;
                    RequestMusicController.this.notifyAll();
                }

            }
        }, 100);


        //songStartTask发送后，需要等待歌曲开始播放后,再执行下面的语句。所以如下case块，必须同步
        synchronized(this) {
            // The loop guards against spurious wakeups. wait releases the monitor, so synchronized
            // methods such as execute and start can run while a song is starting.
            try {
                while (!done[0]) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both helpers assume init has run and that the activity returns non-null controllers.
     */
    private boolean recordedVideoIsRunning() {
        return mActivity.getRecordedVideoController().isRunning();
    }

    private boolean livePlayerIsRunning() {
        return mActivity.getBoxCommandLivePlayController().isRunning();
    }

    /**
     * Built once and restarted on every list refresh. The room ranking is refilled in place and
     * redrawn only when the adapter is showing it; a null result leaves it empty.
     */
    private void getRoomTask() {
        if (getPopularByRoomTask == null) {
            getPopularByRoomTask = new GetPopularByRoomTask(mActivity, new GetPopularByRoomTask.GetPoPularRequest(MApplication.getDeviceId_2()), new OnTaskCompleteListener<BaseBoxModel<CommonList<KtvPlayerModel>>>() {

                @Override
                public void onTaskLoadMoreComplete(BaseBoxModel<CommonList<KtvPlayerModel>> result) {

                }

                @Override
                public void onTaskFailed(String msg, int code) {

                }

                @Override
                public void onTaskComplete(BaseBoxModel<CommonList<KtvPlayerModel>> result) {
                    list.clear();
                    if(result != null){
                        list.addAll(result.getItems().getList());
                    }
                    if(playerAdapter.getList() == list){
                        playerAdapter.notifyDataSetChanged();
                    }
                }


                @Override
                public void onTaskCancel() {
                }
            });
        }
        getPopularByRoomTask.start();
    }

    private void getKTVTask() {
        if (getPopularByKtvTask == null) {
            // Uses the room task's request type for the KTV task, with the same device id. The
            // results fill list2 in the same in-place way.
            getPopularByKtvTask = new GetPopularByKtvTask(mActivity, new GetPopularByRoomTask.GetPoPularRequest(MApplication.getDeviceId_2()),
                new OnTaskCompleteListener<BaseBoxModel<CommonList<KtvPlayerModel>>>() {

                    @Override
                    public void onTaskLoadMoreComplete(BaseBoxModel<CommonList<KtvPlayerModel>> result) {

                    }

                    @Override
                    public void onTaskFailed(String msg, int code) {

                    }

                    @Override
                    public void onTaskComplete(BaseBoxModel<CommonList<KtvPlayerModel>> result) {
                        list2.clear();
                        if(result != null) {
                            list2.addAll(result.getItems().getList());
                        }

                        if(playerAdapter.getList() == list2){
                            playerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onTaskCancel() {
                    }
                });
        }
        getPopularByKtvTask.start();
    }
    
    /**
     * The header height is recomputed only when the list goes from not visible to visible. Hiding
     * it, or showing it again while it is already visible, does not trigger a recompute.
     */
    private void setListViewVisible(int visibility){
        if(song_listView.getVisibility() != visibility && visibility == View.VISIBLE){
            changeHeaderViewHeight();
        }
        
        song_listView.setVisibility(visibility);
    }
    
    private void changeHeaderViewHeight() {
        if (headerView != null) {
            // Each call adds a one-shot listener that measures after the next layout. Trace with 1
            // px per dp: list height 1080, header 300, 40 for the text header, gives 740. If the
            // item height is 65, that is 11 items with 25 left over, so each item becomes 65 + 2 =
            // 67.
            headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (mActivity != null) {
                        if (!mActivity.isFinishing() && headerView != null) {
                            headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            headerView_height = headerView.getHeight();
                            int tv_height = DipUtil.getIntDip(40);
                            int screenHeight = song_listView.getHeight();
                            list_item_heigh = screenHeight - headerView_height - tv_height;
                            int itemHeight = DipUtil.getIntDip(65.2f);
                            list_count = list_item_heigh / itemHeight;
                            int modulo = list_item_heigh % itemHeight;
                            // 把剩余高度平分给每个条目
                            if (modulo != 0 && list_count > 0) {
                                playerAdapter.setHeight(modulo / list_count + itemHeight);
                            }
                            // The header is fixed at its measured height, so later layouts keep
                            // the space the item heights were computed against.
                            headerView.getLayoutParams().height = headerView_height;
                            headerView.requestLayout();
                        }
                    }
                }
            });
        }
    }
}
