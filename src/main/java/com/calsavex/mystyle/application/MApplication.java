/*
 * Application entry point: it stores the static instance and process name, then sets up crash
 * reporting. On the main process only, it installs itself as the default uncaught exception
 * handler, runs startup checks, starts HttpService and registers a receiver for box messages. Any
 * uncaught exception there shows a toast, waits, broadcasts a restart action, finishes activities
 * and kills the process. Static helpers cover free sd-card space, audio input routing and a cached
 * device id.
 */
package com.calsavex.mystyle.application;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.manager.ExpressionManager;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.service.HttpService;
import com.calsavex.mystyle.service.XmppService;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public final class MApplication extends AbsApplication implements Thread.UncaughtExceptionHandler{

	private static final String TAG = "MApplication";
	public static final String DB_NAME = "mystyle.db";

	private static String deviceId;
	/**
	 * Divisor that turns byte counts into megabytes.
	 */
	private static int MB = 1024 * 1024;

	public static boolean showAnimation;

	public static String goldStr = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because getInstance and the static helpers read it.
		instance = this;
		PROCESS_NAME = getCurProcessName(this);
		// Umeng is kept from catching uncaught exceptions, leaving them to the handler installed
		// below.
		MobclickAgent.setCatchUncaughtExceptions(false);
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		if(isOnMainProcess()){
			Thread.setDefaultUncaughtExceptionHandler(this);
			initApplication();
			Log.e(TAG, "start service");
			startService(new Intent(this, HttpService.class));
			registerReceiver(applicationReceiver, BoxBroadcastAction.getApplicationFilter());
		}
		// Runs in every process, not only the main one.
		settingUpdate();
	}

	private void settingUpdate(){
		String inputSize = PreferencesUtil.readString(getString(R.string.input_surface_view_stretch_model), getString(R.string.input_surface_view_stretch_model_default));
		boolean tag = inputSize.equals("480*160");
		// Any stored value other than 480*160 is overwritten with the default.
		if(!tag){
			PreferencesUtil.writeString(getString(R.string.input_surface_view_stretch_model), getString(R.string.input_surface_view_stretch_model_default));
		}
	}

	@Override
	public void onTerminate() {
		// Mirrors the main-process-only registration; an unregister failure is swallowed.
		if(isOnMainProcess()){
			try{
				unregisterReceiver(applicationReceiver);
			}catch(Exception e){
			}
		}
		super.onTerminate();
	}

	private File PERSIONAL;

	@Override
	protected void onInitFilePath() {
		PERSIONAL = new File(getFileDirPath(), "personal");
		PERSIONAL.mkdirs();
	}

	public static MApplication getInstance() {
		return (MApplication)instance;
	}

	@Override
	public String getDB_NAME() {
		return DB_NAME;
	}

	@Override
	protected void initDB() {
		super.initDB();
		AbsDbHelper.registerDB(SongsEntity.class, SongDbHelper.class);
		AbsDbHelper.registerDB(Record.class, RecordDbHelper.class);

	}

	public static void setAudioInput(){
		// Only on devices approved by Constants.isLegelDevice. setAudioDeviceActive is called by
		// reflection with the list ["AUDIO_CODEC"] and "audio_devices_in_active"; if the method is
		// missing, the error is only printed.
		if (Constants.isLegelDevice()) {
			AudioManager mAudioManager = (AudioManager) getInstance().getSystemService(Context.AUDIO_SERVICE);
			ArrayList<String> temp = new ArrayList<String>();
			temp.add("AUDIO_CODEC");
			try {
				AudioManager.class.getMethod("setAudioDeviceActive", ArrayList.class, String.class).invoke(mAudioManager, temp, "audio_devices_in_active");
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
	}


	private String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches this process's pid against the running processes; an empty string is returned
		// when none matches.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return "";
	}

	public static boolean isSdcardEnough(){
		boolean tag = false;
		if (hasSdCard()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double sdFreeMB = 0;
			// The long-returning StatFs methods exist from API 18; older releases use the int
			// versions. E.g. 25600 free blocks of 4096 bytes gives 104857600 / 1048576 = 100 MB,
			// which passes.
			if (Build.VERSION.SDK_INT >= 18) {
				sdFreeMB = ((double) stat.getAvailableBlocksLong() * (double) stat.getBlockSizeLong())/ MB;
			} else {
				sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize())/ MB;
			}
			// Below 100 MB a toast is shown and false is returned; with no card, the other branch
			// also returns false.
			if(sdFreeMB < 100 ){
				ToastUtil.showErrorToast("sdcard至少需要100M空闲空间进行录音");
			}else{
				tag = true;
			}
		} else {
			ToastUtil.showErrorToast("未检测到sdcard");
		}
		return tag;
	}

	private void initApplication(){
		// The result is ignored; the call is made only for its warning toast.
		isSdcardEnough();
		ExpressionManager.init();
		initFamilyData();
	}

	private void initFamilyData(){
		// Overwrites the camera id with the family default on every start.
		PreferencesUtil.writeString(getString(R.string.camera_id), getString(R.string.camera_id_default_family));
	}

	@SuppressWarnings("unused")
	private static int clearCacheFolder(File dir) {
		int deletedFiles = 0;
		try {
			if (dir!= null && dir.listFiles()!= null && dir.listFiles().length > 0) {
				for (File child:dir.listFiles()) {
					if(child == null){
						continue;
					}
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child);
					}
					if (child.delete()) {
						deletedFiles++;
					}
				}
			}
		}catch (Exception e) {
		}
		return deletedFiles;
	}

	public String getPersonalPath() {
		// PERSIONAL stays null until onInitFilePath has run.
		return PERSIONAL.getPath();
	}

	public File getPersonal() {
		return PERSIONAL;
	}

	/**
	 * 启动消息服务
	 */
	public void imLogin() {
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		// Without a current account, no service is started.
		if(xmppAccount != null){
			Intent intent = new Intent(this,XmppService.class);
			startService(intent);
		}
	}

	@Override
	public void uncaughtException(Thread paramThread, Throwable ex) {
		ex.printStackTrace();
		// The exception is reported in any process; the shutdown below happens only on the main
		// process.
		CrashReport.postCatchedException(ex);
		if(isOnMainProcess()){
			// Recording is stopped before the process is killed further down.
			RecordController.stopSaveToFile();
			ToastUtil.showErrorToast("抱歉 程序出错 即将退出");
			try {
				// The two-second pause gives the error toast time to appear before the process
				// dies.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendBroadcast(new Intent("action_restart_mystyle"));
			MobclickAgent.onKillProcess(MApplication.this);
			ActivityMgr.getInstance().finishActivities();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}


	public static String getDeviceId_2() {
		// Read once and cached; a null or empty value is queried again on the next call.
		if(deviceId == null || deviceId.isEmpty()){
			deviceId = Settings.Secure.getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matched by fully qualified class name; Integer.MAX_VALUE places no limit on how many
		// services are listed.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.calsavex.mystyle.service.KtvBoxService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private final BroadcastReceiver applicationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with any other action are ignored.
			if (intent.getAction().equals(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE)) {
				ChatMessageEntityItem chatMessageEntityItem = (ChatMessageEntityItem) intent.getSerializableExtra("message");
				if (chatMessageEntityItem != null) {
					TVBoxMessage tvBoxMessageEntity = (TVBoxMessage) chatMessageEntityItem.getMessageEntity();
					TVBoxMessageType boxMessageType = TVBoxMessageType.getTypeFromInt(tvBoxMessageEntity.getType());
					// Only BOX_ROOM_RESET acts: it clears the default shared preferences, then
					// relaunches the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
					switch (boxMessageType) {
						case BOX_ROOM_RESET:
							PreferenceManager.getDefaultSharedPreferences(MApplication.this).edit().clear().apply();
							Intent intent1 = getPackageManager().getLaunchIntentForPackage(MApplication.this.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent1);
							break;
					}
				}
			}
		}
	};
}
