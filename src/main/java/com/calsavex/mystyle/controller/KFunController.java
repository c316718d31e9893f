/*
 * Bridges the app and a song console reached through KFunManager, in both directions, as one
 * shared instance. Commands from group members (volume, mute, handleOperate) are sent to the
 * manager, while the manager calls back through the SimpleTcpListener methods, which turn console
 * events into server tasks: order, operate, playlist sync, link status and play start and end
 * reports. currentSong, check_count and lastUpdateTime carry state between these callbacks.
 * getInstance refreshes boxId and mActivity on every call, init hooks this class up as the
 * manager's listener, and destory undoes that.
 */
package com.calsavex.mystyle.controller;

import android.text.TextUtils;

import com.fenteria.PannelAction;
import com.fenteria.SimpleTcpListener;
import com.fenteria.model.Song;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperate;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperateType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForVolumeType;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.ktvbox.task.OperaCommandTask;
import com.calsavex.mystyle.ktvbox.task.ReceiveBoxMsgBySongTask;
import com.calsavex.mystyle.ktvbox.task.SetBoxLinkVODStatusTask;
import com.calsavex.mystyle.ktvbox.task.SynchronizeVodListTask;
import com.calsavex.mystyle.ktvbox.task.VodOrderSongTask;
import com.calsavex.mystyle.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 阳光快盾逻辑控制层 内部使用{@link com.calsavex.mystyle.controller.KFunManager}
 */
public final class KFunController implements SimpleTcpListener {
    /**
     * Holds the console connection; every command and every callback of this class goes through
     * this one manager.
     */
    private final KFunManager kFunManager = new KFunManager();

	private static final String TAG = KFunController.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static KFunController instance;
	/**
	 * Used to post group notices and to read the recording settings; set to null by destory, after
	 * which needRecord returns false.
	 */
	private MainActivity mActivity;
	/**
	 * Uid of the current account, sent as both boxId and playerId in every server request; keeps
	 * its last value when getInstance finds no account.
	 */
	private String boxId;

	/** 设置歌曲常量 */
	public final static int NEXT = 1;
	public final static int RESING = 2;
	public final static int MUTE = 3;
	public final static int TOP = 4;
	public final static int DEL = 5;
	public final static int START = 6;
	public final static int RESUME_PAUSE = 7;
	public final static int PLAYBACK = 8;
	public final static int CLOSE = 9;

	/**
	 * Fixed source value sent with every operate and order request.
	 */
	private static final int source = 2;
	private Song currentSong;
	/**
	 * Counts syncSongList calls since the last sync.
	 */
	private int check_count;
	/**
	 * Time of the last connected report in ms; 0 makes the next onTcpConnected report at once.
	 */
	private long lastUpdateTime = 0;

	private KFunController() {

	}

	/**
	 * Every call, not only the first, replaces boxId and the activity, so group notices go to the
	 * activity of the latest caller.
	 */
	public static KFunController getInstance(MainActivity mainActivity) {
		if (null == instance) {
			instance = new KFunController();

		}
		XmppAccount currentXmppAccount = Constants.getCurrentXmppAccount();
		if (null != currentXmppAccount) {
			instance.boxId = currentXmppAccount.getUid();
		}
		instance.mActivity = mainActivity;
		return instance;
	}

	/**
	 * The listener set here is what routes console events back into the callbacks of this class.
	 */
	public void init(String ip) {
		kFunManager.init(ip);
		kFunManager.setSongChangeListener(this);
	}

	/**
	 * Stops the TCP link first, then unhooks this listener and drops the activity.
	 */
	public void destory() {
        kFunManager.stopTcp();

		kFunManager.setSongChangeListener(null);
		mActivity = null;
	}

	/**
	 * Returns true only when an address is set and the type is LOWER, MUTE or RAISE. MUTE here
	 * toggles, unlike mute() and unMute().
	 */
	public boolean handleVolume(BoxCommandBodyForVolumeType type) {
		boolean flag = false;
		if (kFunManager.isIpSet()) {
			switch (type) {
			case LOWER:
				Logger.e(TAG, "volume lower");
				kFunManager.volumeDown();
				flag = true;
				break;
			case MUTE:
				Logger.e(TAG, "volume mute");
				kFunManager.toggleMute();
				flag = true;
				break;
			case RAISE:
				Logger.e(TAG, "volume raise");
				kFunManager.volumeUp();
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Sets mute rather than toggling; false means no address was set and nothing was sent.
	 */
	public boolean mute() {
		boolean flag = false;

		if (kFunManager.isIpSet()) {
			kFunManager.mute();
			flag = true;
		}

		return flag;

	}

	public boolean unMute() {
		boolean flag = false;

		if (kFunManager.isIpSet()) {
			kFunManager.unMute();
			flag = true;
		}

		return flag;

	}

	/**
	 * 可以使用暂停、 切歌、置顶、删除 return: true when the console takes the command (not played locally)
	 */
	public boolean handleOperate(BoxCommandBodyForOperate<SongsEntity> operate, String nickName) {
		// Returns false (not handled here) when no console ip is set or the type is not a console
		// command; the group notice for each action is posted here directly.
		PannelAction pannelAction = kFunManager.getPannelAction();
		// Without a panel action there is no console to drive, so the caller gets false.
		if (null == pannelAction) {
			return false;
		}
		BoxCommandBodyForOperateType type = BoxCommandBodyForOperateType.getBoxCommandBodyForOperateTypeByValue(operate
				.getType());
		Logger.e(TAG, "收到控制消息:" + type);
		// Only NEXT, REPLAY, RESUME_OR_PAUSE and TOP post a group notice; ADD, DELETE and MUTE
		// send without one. ADD, DELETE and TOP read songId from the item, so they need an item.
		switch (type) {
		case ADD:
			kFunManager.addSong(operate.getItem().songId);
			// 点歌
			break;
		case DELETE:
			kFunManager.deleteSong(operate.getItem().songId);
			// 删除
			break;
		case MUTE:
			kFunManager.mute();
			break;
		case NEXT: {
			// 切歌
			SongsEntity item = operate.getItem();
			// No item or an empty songId only skips the current song; otherwise that song is moved
			// to the top and played next.
			if (null == item || TextUtils.isEmpty(item.songId)) {
				kFunManager.next();
			} else {
				kFunManager.topAndNext(operate.getItem().songId);
			}

			mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, nickName, "切歌"));
			break;
		}
		case REPLAY:
			kFunManager.replay();
			mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, nickName, "重放了歌曲"));
			break;
		case RESUME_OR_PAUSE:
			kFunManager.resumeOrPause();
			mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, nickName, "暂停了歌曲"));
			break;
		case TOP:
			// 置顶
			Logger.e(TAG, "Let Box Top Song...");
			kFunManager.top(operate.getItem().songId);
			mActivity.handleGroupMessage(mActivity.getString(R.string.display_action, nickName, "置顶了歌曲"));
			break;
		default:
			return false;
		}
		return true;

	}

	public boolean isConnected() {
		return kFunManager.isConnected();
	}

	/**
	 * 连接阳光服务器
	 */
	public void connectToKfunIfNeed() {
        kFunManager.connectToKfunIfNeed();

	}

	/**
	 * 与阳光收到歌曲增删消息同步回调
	 */
	@Override
	public void reSingSong(Song song) {

	}

	/**
	 * A song added at the console is mirrored to the server as an order request.
	 */
	@Override
	public void addSong(Song song) {
		Logger.e(TAG, "notify server add Song");
		notiyfyServerAddSong(song);
	}

	@Override
	public void nextSong(Song song) {
		Logger.e(TAG, "notify server next Song");
		notifyServer(song.id, NEXT);
	}

	@Override
	public void topSong(Song song) {
		Logger.e(TAG, "notify server to top Song");
		notifyServer(song.id, TOP);
	}

	@Override
	public void curSong(List<Song> songs) {
		Logger.e(TAG, "cur song");
	}

	/**
	 * Reports link status 0 every time and resets lastUpdateTime, so the next connect is reported
	 * at once instead of waiting out the minute.
	 */
	@Override
	public void onTcpDisconnected() {
		// 更新服务器状态 0 1
		SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest request = new SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest(
				0, boxId);
		SetBoxLinkVODStatusTask task = new SetBoxLinkVODStatusTask(MApplication.getInstance(), request);
		task.start();
		lastUpdateTime = 0;
	}

	@Override
	public void onVolumeUp(String value) {
		
	}
	
	@Override
	public void onVolumeDown(String value) {
		
	}
	
	/**
	 * The mute state itself is not sent; the server gets type MUTE with song id "0".
	 */
	@Override
	public void onMute(boolean isMuted) {
		notifyServer("0", MUTE);
	}

	@Override
	public void onTcpConnected() {
		// 一分钟内调用一次
		long curTime = System.currentTimeMillis();
		// The connected state is reported at most once per 60,000 ms between disconnects. lastUpdateTime starts at 0,
		// so the first call always reports. Disconnects are reported every time.
		if (curTime - lastUpdateTime > 60 * 1000) {
			Logger.e(TAG, "update box state connected");
			// 更新服务器状态 0 1
			SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest request = new SetBoxLinkVODStatusTask.SetBoxLinkVODStatusRequest(
					1, boxId);
			SetBoxLinkVODStatusTask task = new SetBoxLinkVODStatusTask(MApplication.getInstance(), request);
			task.start();
			// Only a sent report moves the window: with lastUpdateTime 0 the first connect
			// reports, and a second connect 30,000 ms later fails 30,000 > 60,000 and is skipped.
			lastUpdateTime = curTime;
		}
	}

	@Override
	public void onStartNewSong(Song newSong, Song oldSong) {
		// A null new song is only logged; no report is sent and recording is left as is.
		if (newSong == null) {
			Logger.e(TAG, "error new song is null!!!!!!!!!!    old --->" + oldSong);
			return;
		}
		
		// 开始录音，先停止上一个
		final boolean needRecord = needRecord();
		// Recording of the previous song stops before the reports and restarts for the new song at
		// the end, so each file covers one song.
		if (needRecord) {
			RecordController.stopSaveToFile();
		}
		
		//避免阳光发出两次切歌消息
		if (oldSong == null || !newSong.id.equals(oldSong.id)) {
			// The first song after start or after onEmptyList has no previous song, so only the
			// start report goes out.
			if (currentSong != null) {
				// 发送上一首播放完毕消息
				new ReceiveBoxMsgBySongTask(MApplication.getInstance(), new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(
						MApplication.getDeviceId_2(), currentSong.id, ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.PLAY_END.getValue(), 2),
						null).start();
			}

			// Set before the start report so syncSongList and the next end report use this song.
			currentSong = newSong;
			// 发送开始播放消息
			new ReceiveBoxMsgBySongTask(MApplication.getInstance(), new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(
					MApplication.getDeviceId_2(), newSong.id, ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.PLAY_START.getValue(), 2), null)
					.start();
		}
		
		if (needRecord) {
			startRecord(newSong);
		}
	}

	/**
	 * A null argument falls back to currentSong; returns false when neither exists. singer becomes
	 * nickName, with null replaced by an empty string.
	 */
	public boolean startRecord(Song song) {
		if (song == null) {
			song = currentSong;
		}
		
		if (song != null) {
			SongsEntity songsEntity = new SongsEntity();
			songsEntity.uid = song.id;
			songsEntity.nickName = song.singer;
			songsEntity.songName = song.name;
			if (songsEntity.nickName == null) {
				songsEntity.nickName = "";
			}
			RecordController.startSaveToFile(songsEntity);
			return true;
		}
		return false;
	}

	/**
	 * Recording needs an attached activity with recording enabled and the box in LIVE mode.
	 */
	private boolean needRecord() {
		// 判断当前模式是否需要录音
		return (mActivity != null && mActivity.isRecordEnable() && mActivity.getBoxMode() == BoxCommandBodyForModeType.LIVE);
	}

	@Override
	public void onEmptyList() {
		Logger.e(TAG, "on empty list");
		
		// Sends the end report for the last song and clears it, so a later onStartNewSong sends no
		// second end report for it.
		if (currentSong != null) {
			// 发送上一首播放完毕消息
			new ReceiveBoxMsgBySongTask(MApplication.getInstance(), new ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongRequest(
					MApplication.getDeviceId_2(), currentSong.id, ReceiveBoxMsgBySongTask.ReceiveBoxMsgBySongType.PLAY_END.getValue(), 2), null)
					.start();
			currentSong = null;
		}
		
		// 开始录音，先停止上一个
		if (needRecord()) {
			RecordController.stopSaveToFile();
	
			// 抛出一个空的录音完毕消息
			RecordController.startSaveToFile(null);

			if (mActivity != null) {
				mActivity.sendRecordFinishMsg(null);
			}

		}
	}


	@Override
	public void onDelSong(Song song) {
		// Null songs are ignored; otherwise the server gets a DEL for that id.
		if (null != song) {
			notifyServer(song.id, DEL);
		}
	}

	@Override
	public void onSingSong(Song song) {
	}

	/**
	 * 通知服务器消息
	 */
	private void notifyServer(String songId, int type) {
		Logger.e(TAG, "notify server:" + type);
		OperaCommandTask.OperaCommandRequest request = new OperaCommandTask.OperaCommandRequest();
		request.boxId = boxId;
		request.groupId = Constants.getCurrentGroupID();
		request.playerId = boxId;
		request.songId = songId;
		request.type = type;
		request.source = source;
		OperaCommandTask task = new OperaCommandTask(MApplication.getInstance(), request);
		task.start();
	}

	private void notiyfyServerAddSong(Song song) {
		Logger.e(TAG, "add one song:" + song.id + " " + song.name);
		VodOrderSongTask.VodOrderSongRequest request = new VodOrderSongTask.VodOrderSongRequest();
		request.boxId = boxId;
		request.groupId = Constants.getCurrentGroupID();
		request.playerId = boxId;
		request.songId = song.id;
		request.source = source;
		VodOrderSongTask task = new VodOrderSongTask(MApplication.getInstance(), request);
		task.start();

	}

	/**
	 * 同步阳光房间歌单 数据库中currentSong 相同的歌不保存
	 * 
	 */
	public void syncSongList() {
		// The first six calls only count and the seventh syncs and resets to 0, so from 0 a sync
		// happens on every seventh call. A null list leaves the count at 6, so the next call tries
		// again.
		if (check_count < 6) {
			check_count++;
		} else {
			// 同步歌曲
            List<Song> songs = kFunManager.getSongList();
			if (null != songs) {
				Logger.e(TAG, "sync song size = " + songs.size());
				// Works on a copy so reordering leaves the manager's list untouched.
				List<Song> copyList = new ArrayList<Song>(songs);

				if (null != currentSong) {
					// Removes the first entry with the current song's id; the break right after
					// remove stops the for-each from going on over a changed list.
					for (Song song : copyList) {
						if (song.id.equals(currentSong.id)) {
							copyList.remove(song);
							break;
						}
					}
					// 将当前歌曲插入到歌单最前面
					copyList.add(0, currentSong);
				}

				SynchronizeVodListTask.SynchronizeVodListRequest request = new SynchronizeVodListTask.SynchronizeVodListRequest();
				request.boxId = boxId;
				request.groupId = Constants.getCurrentGroupID();
				// Joins ids with commas and drops the trailing one: ids a and b give a,b.
				StringBuilder builder = new StringBuilder();
				for (Song song : copyList) {
					builder.append(song.id);
					builder.append(",");
				}
				if (builder.length() > 0) {
					builder.deleteCharAt(builder.length() - 1);
				}

				String content = builder.toString();
				Logger.e(TAG, "notify server sync ids --> " + content);
				request.songIds = content;

				SynchronizeVodListTask task = new SynchronizeVodListTask(MApplication.getInstance(), request);
				task.start();
				check_count = 0;
			} else {
				Logger.e(TAG, "list is null!!!! never should happen");
			}
		}

	}

}
