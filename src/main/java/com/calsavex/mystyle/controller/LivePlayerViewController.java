package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.mystyle.utils.Utils;
import com.lorvalio.ysmplayer.FlyRtmpPlayer;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

import java.util.Random;

/**
 *  RTMP播放控制器类<br/>
 *  功能列表：<br/>
 *           创建视频显示控件并播放RTMP视频流<br/>
 *
 *  注意事项：<br/>
 *          视频窗口大小改变时须重新设置播放器的显示控件大小<br/>
 */
public final class LivePlayerViewController {

    /**
     * 日志Tag
     */
	private static final String TAG = "LivePlayerViewController";
	
	/**
	 * 播放窗口全屏时的高度与宽度
	 */
	public static int PLAYER_FULLSCREEN_HEIGHT = 0;
	public static int PLAYER_FULLSCREEN_WIDTH = 0;
	
	/**
	 * 播放窗口正常大小时的高度与宽度
	 */
	public static int PLAYER_NORMAL_HEIGHT = 0;
	public static int PLAYER_NORMAL_WIDTH = 0;
	
	/**
	 * RTMP播放器对象
	 */
	private FlyRtmpPlayer rtmpPlayer = null;
	
	/**
	 * 主活动窗口对象
	 */
	private Activity mainActivity = null;
	
	/**
	 * 媒体事件回调类
	 */
	private IFlyMediaCallback iFlyMediaCallback = null;
	
	/**
	 * 视频显示控件
	 */
	private SurfaceView sView = null;
	
	/**
	 * 播放器容器
	 */
	private ViewGroup viewGroup;
	
	/**
	 * 控制类初始化函数
	 * @param activity 主界面
	 * @param group 播放器容器
	 * @param callback 事件回调函数
	 */
	public LivePlayerViewController(Activity activity, ViewGroup group, IFlyMediaCallback callback) {
		mainActivity = activity;
		viewGroup = group;
		iFlyMediaCallback = callback;
		
		
		// 获取屏幕全屏, 半屏时的播放视频窗口高度与宽度
		PLAYER_FULLSCREEN_HEIGHT = Utils.getRealSize(mainActivity).y;
		// The full-screen window takes the real screen size and the normal one is half of it
		// each way: 1080x1920 gives 540x960. These are static,
		// so the last controller built sets them for all.
		PLAYER_FULLSCREEN_WIDTH = Utils.getRealSize(mainActivity).x;
		PLAYER_NORMAL_HEIGHT = PLAYER_FULLSCREEN_HEIGHT / 2;
		PLAYER_NORMAL_WIDTH = PLAYER_FULLSCREEN_WIDTH / 2;
	}
	
	/**
	 * 视频播放器初始化<br>
	 * @return boolean 初始化操作结果,true:成功, false:失败
	 */
	public boolean initPlayerView() {
		rtmpPlayer = new FlyRtmpPlayer(mainActivity);
		boolean retVal = false;
		// 设置播放状态变化通知回调函数
		if (iFlyMediaCallback != null)
			rtmpPlayer.setStatusCallback(iFlyMediaCallback);
		
		if (viewGroup != null) {
			// 按容器大小创建视频显示控件，并放在容器最底层
			ViewGroup.LayoutParams lp = viewGroup.getLayoutParams();
			sView = rtmpPlayer.getVideoView(new Point(lp.width, lp.height));
			// Index 0 puts the video beneath the container's other children.
			viewGroup.addView(sView, 0);
			sView.setId(new Random().nextInt());
			sView.setVisibility(View.INVISIBLE);
			sView.setZOrderMediaOverlay(true);
			// 初始化播放器
			if (rtmpPlayer.initPlayer()) {
				retVal = true;
			} else {
				retVal = false;
				Log.e(TAG, "rtmpPlayer init failed!");
			}
		}
		
		return retVal;
	}

	/**
	 *  获取播放器对象<br>
	 * @return 播放器对象
	 */
	public FlyRtmpPlayer getRtmpPlayer() {
		return rtmpPlayer;
	}
	
	/**
	 * 获取播放器控件对象<br>
	 * @return 返回播放器控件对象
	 */
	public SurfaceView getSurfaceView() {
		return sView;
	}
	
	/**
	 * SurfaceView发生改变的情况下重新设置播放器的显示控件大小<br>
	 */
	public void changeSurfaceViewLayoutParams() {
		// 按实际视频的宽高比和当前容器高度计算显示窗口大小
		Point srcVideoSize = rtmpPlayer.getSourceVideoSize();
		// With no known source height nothing changes, which also avoids dividing by zero.
		if (srcVideoSize.y > 0) {
			int surfaceHeight = 0;
			int surfaceWidth = 0;
			if (viewGroup.getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT)
				surfaceHeight = PLAYER_FULLSCREEN_HEIGHT;
			else
				surfaceHeight = viewGroup.getLayoutParams().height;
			// Width follows the source aspect ratio at the chosen height: 1280x720 at height 960
			// gives 1706 after integer truncation.
			surfaceWidth = srcVideoSize.x * surfaceHeight / srcVideoSize.y;

			// 设置SurfaceView窗口大小
			rtmpPlayer.setVideoViewSize(surfaceWidth, surfaceHeight);
			// These are RelativeLayout params, so the container must be a RelativeLayout for
			// centering to apply.
			RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
			surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			sView.setLayoutParams(surfaceViewLayoutParams);
		}

	}

	/**
	 * 开始播放<br>
	 */
	public void startPlay(String url) {
		// 根据输入URL进行播放操作
	    if (rtmpPlayer.isRunning())
	    	rtmpPlayer.stop();
	    // initPlayerView must have run first; rtmpPlayer is null until then.
	    rtmpPlayer.start(url);
	}
	
	/**
	 * 停止播放<br>
	 */
	public void stopPlay() {
		rtmpPlayer.stop();
		rtmpPlayer.clearView();
	}

	/**
	 * 停止并销毁播放器<br>
	 */
	public void destroy() {
		// 释放播放器资源
		rtmpPlayer.stop();
		rtmpPlayer.destroyPlayer();
	}
}
