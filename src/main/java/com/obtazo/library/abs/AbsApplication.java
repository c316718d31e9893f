/*
 * Base Application that, on creation, records version, package, label, device id and the current
 * process name into static fields shared through getInstance(). Only in the process whose name
 * equals the package name does it install itself as the default uncaught-exception handler and
 * register and open the download database. It then picks cache and file folders, and a media
 * receiver picks them again whenever storage is mounted or ejected. The order in onCreate matters:
 * instance, PACKAGENAME and PROCESS_NAME must be set before isOnMainProcess() or the path code
 * runs. Subclasses extend it through initDB(), onInitFilePath() and getDB_NAME().
 */
package com.obtazo.library.abs;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public abstract class AbsApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {
    /**
     * Set at the start of onCreate; getInstance() returns null before that.
     */
    protected static AbsApplication instance;
    /**
     * 1MB 的字节数，1048576B = 1MB
     */
    protected static int MB = 1024 * 1024;
    /**
     * Keeps its default of 1 if the package lookup below throws.
     */
    public static int VERSION_CODE = 1;
    public static String VERSION, PACKAGENAME, APPNAME;
    public static String MAC_ADDRESS;
    public static String DEVICEID;
    /**
     * 当前进程的名称
     */
    public static String PROCESS_NAME;
    /**
     * Instance fields that initFilePath() reassigns on every media broadcast; the path getters
     * return null until a folder is chosen.
     */
    private File CACHE_DIR, FILE_DIR;

    @Override
    public void onCreate() {
        // Set first because getFileDir(), reached through initFilePath(), and getMAC_ADDRESS()
        // both go through getInstance().
        instance = this;

        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            VERSION = packageInfo.versionName;
            VERSION_CODE = packageInfo.versionCode;
            PACKAGENAME = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, PACKAGENAME stays null and isOnMainProcess() returns false,
            // since equals(null) is false.
            e.printStackTrace();
        }

        APPNAME = packageManager.getApplicationLabel(getApplicationInfo()).toString();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        DEVICEID = telephonyManager.getDeviceId();

        // Must come before isOnMainProcess(), which dereferences PROCESS_NAME.
        PROCESS_NAME = getCurProcessName();

        // Secondary processes, whose names differ from the package name, skip the handler and
        // database setup but still choose folders and register the receiver.
        if (isOnMainProcess()) {
            // 注册异常捕获事件
            Thread.setDefaultUncaughtExceptionHandler(this);
            initApplication();
        }

        initFilePath();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI, and a filter with no data scheme would not match
        // intents that carry data.
        iFilter.addDataScheme("file");
        registerReceiver(new MyReceiver(), iFilter);
    }

    /**
     * Fallback order is external cache, then internal cache, then the files dir. getFileDir()
     * keeps any FILE_DIR already set, so FILE_DIR is cleared first to choose the external folder
     * afresh.
     */
    private void initFilePath() {
        if (hasSdCard()) {
            CACHE_DIR = getExternalCacheDir();
            FILE_DIR = null;
            FILE_DIR = getFileDir();
        } else {
            CACHE_DIR = getCacheDir();
            FILE_DIR = CACHE_DIR;
        }
        // Covers a null external or internal cache directory; both fields then fall back to the
        // internal files directory.
        if (CACHE_DIR == null) {
            CACHE_DIR = getFilesDir();
            FILE_DIR = CACHE_DIR;
        }
        // Runs after every selection, including re-selections triggered by MyReceiver.
        onInitFilePath();
    }

    protected void onInitFilePath() {
    }

    /**
     * Caches the lower-cased Wi-Fi MAC address on first success; while getMacAddress() returns
     * null nothing is cached and each call asks again.
     */
    public static String getMAC_ADDRESS() {
        if (MAC_ADDRESS == null) {
            WifiManager wifi = (WifiManager) getInstance().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String temp = info.getMacAddress();
            if (temp != null) {
                MAC_ADDRESS = temp.toLowerCase();
            }
        }
        return MAC_ADDRESS;
    }

    protected void initDB() {
        registerDB(DownloadInfo.class, DownloadInfoDbHelper.class);
    }

    /**
     * Registration goes into AbsDbHelper's static registry; initDB() adds only the download pair,
     * so overriding subclasses can add pairs of their own here.
     */
    protected void registerDB(Class<? extends AbsDBModel> model, Class<? extends AbsDbHelper<?>> helper) {
        AbsDbHelper.registerDB(model, helper);
    }

    private void initApplication() {
        initDB();
        // Runs after initDB() so the helper is opened only once the pairs are registered; the
        // handle is closed at once.
        new DownloadInfoDbHelper().getWritableDatabase().close();
    }

    /**
     * Static and relies on onCreate having set PROCESS_NAME; called earlier it throws
     * NullPointerException.
     */
    public static boolean isOnMainProcess() {
        return PROCESS_NAME.equals(PACKAGENAME);
    }

    /**
     * 获取当前运行的进程名
     */
    public String getCurProcessName() {
        // Matches this pid against the running processes; with no match it returns "", which makes
        // isOnMainProcess() false.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public static AbsApplication getInstance() {
        return instance;
    }

    /**
     * 启动一个线程，开始清理缓存文件夹
     */
    public void startClearCacheFolder() {
        // Deletion runs on a new thread; the completion toast is shown even when CACHE_DIR is null
        // and nothing was deleted.
        new Thread() {
            public void run() {
                if (CACHE_DIR != null) {
                    Log.i("nero", "共删除：" + clearCacheFolder(CACHE_DIR));
                }
                ToastUtil.showOkToast("清理缓存完成");
            }
        }.start();
    }

    /**
     * 清理缓存文件，返回删除的文件数
     */
    private static int clearCacheFolder(File dir) {
        // Recurses depth-first so a folder is emptied before its own delete() is tried, since
        // File.delete() fails on a non-empty folder. For a folder "a" holding two files the count
        // is 2 + 1 = 3. The root passed in is never deleted.
        int deletedFiles = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child != null) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child);
                    }
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            }
        }
        return deletedFiles;
    }

    /**
     * 获得缓存文件夹地址
     */
    public String getCachePath() {
        return CACHE_DIR != null ? CACHE_DIR.getPath() : null;
    }

    /**
     * 获得存储文件夹地址
     */
    public String getFileDirPath() {
        return FILE_DIR != null ? FILE_DIR.getPath() : null;
    }

    /**
     * 获得存储文件夹，并创建
     */
    public File getFileDir() {
        // Lazily picks <external storage>/<PACKAGENAME> when mounted, otherwise the internal
        // cache, and falls back to the files directory; mkdirs() leaves an existing folder as it
        // is.
        if (FILE_DIR == null) {
            if (hasSdCard()) {
                FILE_DIR = new File(Environment.getExternalStorageDirectory(), PACKAGENAME);
            } else {
                FILE_DIR = getInstance().getCacheDir();
            }
            if (FILE_DIR == null) {
                FILE_DIR = getInstance().getFilesDir();
            }
            FILE_DIR.mkdirs();
        }
        return FILE_DIR;
    }

    /**
     * 判断sdcard是否存在
     */
    public static boolean hasSdCard() {
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mount is treated as no card.
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * 当程序出现未捕获异常的时候，此处进行拦截
     */
    public void uncaughtException(Thread t, Throwable e) {
        // Outside the main process only the stack trace is printed.
        e.printStackTrace();
        if (isOnMainProcess()) {
            ToastUtil.showErrorToast("抱歉 程序出错 即将退出");

            try {
                // The 2000 ms pause gives the error toast time to show before the activities are
                // finished and the process is killed.
                Thread.sleep(2000);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            AbsActivityManager.getInstance().finishActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * 返回数据库名称，默认是包名
     */
    public String getDB_NAME() {
        // Defaults to the package name; subclasses can override it.
        return PACKAGENAME;
    }

    private final class MyReceiver extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // Re-choosing the folders keeps CACHE_DIR and FILE_DIR in step with the current
                // storage state.
                initFilePath();
            }
        }
    }
}
