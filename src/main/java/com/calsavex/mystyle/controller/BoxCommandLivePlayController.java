/*
 * Turns live-cast commands into on-screen playback. init wires up a player container, a
 * chronometer and a LivePlayerViewController. livePlay sizes and positions the container for the
 * requested spot and then starts or repositions the stream, and stop hides it and stops the
 * player. As the player's callback, the class starts the elapsed-time counter when the engine
 * starts; when the engine stops without a prior stop request, it reports an error and cleans up.
 * The isActiveStop flag links those two paths.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.NetUtil;
import com.obtazo.library.util.ToastUtil;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

public final class BoxCommandLivePlayController implements IFlyMediaCallback {
	
	private final static String TAG = "BoxCommandLivePlayController";
	
	private long startTime;
	private Context context;
	private LivePlayerViewController livePlayerViewController;
	private BoxCommandBodyForLive.DisplayType displayType;
	private RelativeLayout rlPlayer;
	private Chronometer playerChronometer;
	private float chronometerTextSize;
	
	private TextView mliveCastTitle = null;
	/**
	 * Set by stop(boolean), then read and cleared by engineStop, so that callback can tell whether
	 * the last stop was requested.
	 */
	private boolean isActiveStop = false;

	public BoxCommandLivePlayController() {
	}

	/**
	 * The context must be an Activity because it is cast for the player controller; the
	 * chronometer's original pixel text size is saved here so livePlay can restore it.
	 */
	public void init(Context context, ViewGroup rlPlayer) {
		this.context = context;
		this.rlPlayer = (RelativeLayout) rlPlayer;
		playerChronometer = (Chronometer) rlPlayer.findViewById(R.id.playerChronometer);
		chronometerTextSize = playerChronometer.getTextSize();
		mliveCastTitle = (TextView) rlPlayer.findViewById(R.id.tv_live_cast_title);
		this.livePlayerViewController = new LivePlayerViewController((Activity) context, rlPlayer, this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LivePlayerViewController.PLAYER_FULLSCREEN_WIDTH, LivePlayerViewController.PLAYER_FULLSCREEN_HEIGHT);
		this.rlPlayer.setLayoutParams(layoutParams);
		livePlayerViewController.initPlayerView();
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) playerChronometer.getLayoutParams();
		// Pins the chronometer to the surface view's top-right corner, so it follows the video
		// when the surface is resized.
		lParams.addRule(RelativeLayout.ALIGN_RIGHT, livePlayerViewController.getSurfaceView().getId());
		lParams.addRule(RelativeLayout.ALIGN_TOP, livePlayerViewController.getSurfaceView().getId());
	}

	public RelativeLayout getRlPlayer() {
		return rlPlayer;
	}

	public void setRlPlayer(RelativeLayout rlPlayer) {
		this.rlPlayer = rlPlayer;
	}

	public LivePlayerViewController getLivePlayerViewController() {
		return livePlayerViewController;
	}

	public void setLivePlayerViewController(LivePlayerViewController livePlayerViewController) {
		this.livePlayerViewController = livePlayerViewController;
	}

	public Chronometer getPlayerChronometer() {
		return playerChronometer;
	}

	public BoxCommandBodyForLive.DisplayType getDisplayType() {
		return displayType;
	}

	public boolean isRunning() {
	return	getLivePlayerViewController().getRtmpPlayer().isRunning();
	}

	/**
	 * Synchronized so that overlapping commands cannot interleave layout and start calls on the
	 * same player.
	 */
	public synchronized void livePlay(BoxCommandBodyForLive boxCommandBody, String livePlayUrl) {
		// Off is detected by comparing the raw position string before the lookup; an unknown
		// position gives a null type, and the command is only logged.
		boolean turnOff = TextUtils.equals(boxCommandBody.getPosition(), BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_OFF.getValue());
		displayType = BoxCommandBodyForLive.DisplayType.getBoxCommandLiveDisplayByValue(boxCommandBody.getPosition());
		if (displayType == null) {
			Log.i(TAG, "displayType is null");
			return;
		} else if (!turnOff) {
			FrameLayout.LayoutParams params;
			switch (displayType) {
				case LIVE_DISPLAY_TOP_LEFT:
					params = new FrameLayout.LayoutParams(LivePlayerViewController.PLAYER_NORMAL_WIDTH, LivePlayerViewController.PLAYER_NORMAL_HEIGHT);
					params.setMargins(20, 20, 0, 0);
					break;
				case LIVE_DISPLAY_BOTTOM_LEFT:
					params = new FrameLayout.LayoutParams(LivePlayerViewController.PLAYER_NORMAL_WIDTH, LivePlayerViewController.PLAYER_NORMAL_HEIGHT);
					params.setMargins(20, 0, 0, 20);
					params.gravity = Gravity.BOTTOM;
					break;
				case LIVE_DISPLAY_TOP_RIGHT:
					params = new FrameLayout.LayoutParams(LivePlayerViewController.PLAYER_NORMAL_WIDTH, LivePlayerViewController.PLAYER_NORMAL_HEIGHT);
					params.setMargins(0, 20, 20, 0);
					params.gravity = Gravity.END;
					break;
				case LIVE_DISPLAY_BOTTOM_RIGHT:
					params = new FrameLayout.LayoutParams(LivePlayerViewController.PLAYER_NORMAL_WIDTH, LivePlayerViewController.PLAYER_NORMAL_HEIGHT);
					params.setMargins(0, 0, 20, 20);
					params.gravity = Gravity.END + Gravity.BOTTOM;
					break;
				case LIVE_DISPLAY_CENTER:
					params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					break;
				case LIVE_DISPLAY_RIGHT:
					params = new FrameLayout.LayoutParams(LivePublisherViewController.publishFullScreenWidth, LivePublisherViewController.publishFullScreenHeight);
					params.gravity = Gravity.END;
					// The float overload takes scaled pixels, so only this right-side layout gets
					// a 22sp counter.
					playerChronometer.setTextSize(22);
					break;
				default:
					return;
			}
			if (displayType != BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT) {
				// Every other position restores the saved size in raw pixels, which matches what
				// getTextSize returned and undoes an earlier right-side command.
				playerChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, chronometerTextSize);
			}
			rlPlayer.setLayoutParams(params);
			// A second command while playing only moves the surface; the URL is not reloaded, so a
			// different stream address is ignored until playback stops.
			if (!livePlayerViewController.getRtmpPlayer().isRunning()) {
				getRlPlayer().setVisibility(View.VISIBLE);
				livePlayerViewController.getSurfaceView().setVisibility(getRlPlayer().getVisibility());
				livePlayerViewController.startPlay(livePlayUrl);
				mliveCastTitle.setText("投屏连接中...");
			} else {
				livePlayerViewController.changeSurfaceViewLayoutParams();
			}
		} else {
			// 收到关闭投屏命令，执行关闭操作
			stop();
		}
	}

	@Override
	public void engineStart() {
		// Sets the base so the counter shows the time since startTime. With startTime 30000 ms
		// before now, the base is elapsedRealtime() minus 30000 and the display starts at 00:30.
		// Mixing the two clocks works because only their differences are used.
		playerChronometer.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startTime));
		playerChronometer.start();
		mliveCastTitle.setText("投屏中");
		livePlayerViewController.changeSurfaceViewLayoutParams();
	}

	@Override
	public void engineStop() {
		playerChronometer.setBase(SystemClock.elapsedRealtime());
		playerChronometer.stop();
		// With no network, the view is hidden and a network toast is shown; this is in addition to
		// the error path below when the stop was not requested.
		if (!NetUtil.isNetAvailable()) {
			rlPlayer.setVisibility(View.INVISIBLE);
			livePlayerViewController.getSurfaceView().setVisibility(rlPlayer.getVisibility());
			ToastUtil.showToast("网络异常，播放停止", Toast.LENGTH_LONG, 1);
		}

		// An unrequested stop shows the error and calls stop(), which sets the flag to true; the
		// reset afterwards clears it, so the next engine stop is judged fresh.
		if (!isActiveStop) {
			ToastUtil.showErrorToast(context.getString(R.string.group_live_play_error));
			stop();
		}
		isActiveStop = false;
	}

	@Override
	public void enginePause() {
		//  暂不使用
	}

	@Override
	public void engineResume() {
		// 暂不使用
	}

	@Override
	public void engineFirstDataArrived() {
		//  暂不使用
	}
	
	@Override
	public void engineError(int errCode, String errString) {
		Log.e("RecorderViewController", "engineError: " + errCode + "\n" +"errString:" + errString);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void destroy() {
		if (livePlayerViewController != null) {
			livePlayerViewController.destroy();
		}
	}

	public void stop() {
		stop(true);
	}

	/**
	 * Passing false marks the stop as unrequested, so the following engineStop shows the play
	 * error and calls stop() again.
	 */
	public void stop(boolean isActiveStop) {
		rlPlayer.setVisibility(View.INVISIBLE);
		livePlayerViewController.getSurfaceView().setVisibility(rlPlayer.getVisibility());
		livePlayerViewController.stopPlay();
		this.isActiveStop = isActiveStop;
	}
}
