/*
 * Manages local recordings made from the live recorder and hands long recordings over for upload.
 * startSaveToFile creates a Record entry and an .mp4 path, makes room on disk if free space is
 * low, and tells LivePublisherViewController to write to that path. stopSaveToFile stops the
 * writer and runs checkRecords on a background thread. checkRecords starts one upload for the
 * first finished record at least 30000 long, and deletes records whose files are missing or
 * shorter. The recording state is static, and the DIR string is used as a lock shared by the class
 * initializer and checkRecords.
 */
package com.calsavex.mystyle.controller;

import android.text.format.Formatter;
import android.util.Log;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.calsavex.mystyle.ktvbox.task.ReceiveBoxVideoTask;
import com.calsavex.mystyle.utils.FileUtils;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DateUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class RecordController {

    /**
     * Also used as the lock object for database access in checkRecords and the static initializer.
     */
    private static final String DIR = "records";
    //500M
    private static final int minSize = 500 * 1024 * 1024;
    //800M
    private static final int spaceSize = 800 * 1024 * 1024;

    /**
     * Tracks only what this class started. Pauses are delegated to LivePublisherViewController and
     * do not change this flag.
     */
    private static boolean isSavingToFile;
    /**
     * The record being written. checkRecords skips it so that a file still being recorded is
     * neither uploaded nor deleted.
     */
    private static Record currentRecord;

    static {
        // Runs once when the class loads. It clears the isSending flag through RecordDbHelper, so
        // that records left marked as sending become eligible again in checkRecords.
        synchronized (DIR) {
            RecordDbHelper dbHelper = new RecordDbHelper();
            dbHelper.update("isSending", false);
            dbHelper.close();
        }
    }

    /**
     * Does nothing while a recording is already in progress.
     */
    public static synchronized void startSaveToFile(SongsEntity songsEntity) {
        if (!isSavingToFile) {
            isSavingToFile = true;
            Record record = new Record();
            File dir = getRecordsDir();
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            // Runs before the new file is created. Any cleanup it starts happens on its own thread
            // and may still be running while recording begins.
            checkFreeSpace(dir);
            // With no song, the record has an empty author and the placeholder name "录像".
            // checkRecords later numbers such records.
            if (songsEntity == null) {
                record.author = "";
                record.name = "录像";
            } else {
                record.author = songsEntity.getNickName();
                record.name = songsEntity.getSongName();
            }

            // The file name is the record name, the formatted current time, a hyphen, and ".mp4".
            StringBuilder sb = new StringBuilder(128);
            sb.append(record.name);
            sb.append(DateUtil.sdf5.format(new Date()));
            sb.append("-");
            sb.append(".mp4");
            File file = new File(dir, sb.toString());
            // Without a song, the record's name becomes the full file name, so it too contains
            // "录像" and can be renamed in checkRecords.
            if (songsEntity == null) {
                record.name = file.getName();
            }
            Log.e("nero", "startSaveToFile:" + record.name);
            // The assignment inside the argument stores the path on the record before it is saved.
            LivePublisherViewController.startSaveToFile(record.path = file
                    .getPath());

            // The id returned by saveDBModel becomes the uid that checkRecords compares against
            // currentRecord.
            record.uid = String.valueOf(AbsDbHelper.saveDBModel(record, true));
            currentRecord = record;
        }
    }

    /**
     * currentRecord is cleared before checkRecords runs, so the recording just finished is
     * eligible for upload or deletion.
     */
    public static synchronized void stopSaveToFile() {
        if (isSavingToFile) {
            Log.e("nero", "stopSaveToFile");
            LivePublisherViewController.stopSaveToFile();
            currentRecord = null;
            isSavingToFile = false;
            checkRecords();
        }
    }

    /**
     * Frees space only when free space falls below minSize (500 MiB). On a background thread it
     * empties the app cache, then deletes record files oldest first until more than spaceSize (800
     * MiB) has been removed.
     */
    private static void checkFreeSpace(final File file) {
        long freeSpace = file.getFreeSpace();
        Log.i("RecordController", "FreeSpace is " + freeSpace);
        if (freeSpace < minSize) {
            Utils.showBigToast(MApplication.getInstance(), "磁盘空间已满，录制作品将覆盖之前作品");
            new Thread() {
                @Override
                public void run() {
                    FileUtil.cleanDirectory(MApplication.getInstance().getCacheDir());

                    File[] files = file.listFiles();
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.compare(lhs.lastModified(), rhs.lastModified());
                        }
                    });
                    // The total is checked before each file is added, so deletion stops only after
                    // the total passes 800 MiB. For example, with oldest files of 500, 400 and 300
                    // MiB, the first two are deleted (900 MiB) and the third is kept.
                    long totleSize = 0;
                    for (File file : files) {
                        if (totleSize > spaceSize) {
                            break;
                        }
                        totleSize += file.length();
                        FileUtil.deleteFile(file);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on a new thread under the DIR lock. Each call starts at most one upload, because the
     * loop returns right after starting it. Other eligible records wait for a later call.
     */
    public static void checkRecords() {

        new Thread() {
            @Override
            public void run() {
                synchronized (DIR) {
                    RecordDbHelper dbHelper = new RecordDbHelper();
                    List<Record> records = dbHelper.query();
                    dbHelper.close();
                    for (Record record : records) {
                        // Skips records already being uploaded and the one currently being
                        // recorded.
                        if ((record.isSending != null && record.isSending)
                                || (currentRecord != null && currentRecord.uid
                                .equals(record.uid))) {
                            continue;
                        }
                        File file = new File(record.path);
                        if (file.exists()) {
                            long duration = FileUtils.getMediaDuration(file);
                            long length = file.length();
                            Log.i("nero", record.path);
                            Log.i("nero", "author:" + record.author);
                            Log.i("nero", "duration:" + duration);
                            Log.i("nero",
                                    "size:"
                                            + Formatter.formatFileSize(
                                            MApplication.getInstance(),
                                            length));
                            // Only files whose duration from FileUtils.getMediaDuration is at
                            // least 30000 are uploaded. Shorter files, and records whose file does
                            // not exist, fall through to deleteRecord.
                            if (duration >= 30000) {
                                // Records with no author get a running number. For example, with a
                                // stored vodCount of 2 the counter becomes 3, and "录像" becomes
                                // "录像3" in both the name and the file path. The path is updated
                                // only if the rename succeeds.
                                if (StringUtil.isEmpty(record.author)) {
                                    int vodCount = PreferencesUtil.readInt(
                                            "vodCount", 0) + 1;
                                    PreferencesUtil.writeInt("vodCount",
                                            vodCount);
                                    record.name = record.name.replace("录像",
                                            "录像" + vodCount);
                                    File temp = new File(file.getPath()
                                            .replace("录像", "录像" + vodCount));
                                    if (file.renameTo(temp)) {
                                        file = temp;
                                        record.path = file.getPath();
                                    }
                                }
                                // The upload request carries only the file name, prefixed with
                                // "/", as its path. It also carries the size and duration measured
                                // above, and an empty author in place of null.
                                ReceiveBoxVideoTask.ReceiveBoxVideoRequest request = new ReceiveBoxVideoTask.ReceiveBoxVideoRequest();
                                request.deviceId = MApplication
                                        .getDeviceId_2();
                                request.name = record.name;
                                request.path = "/" + file.getName();
                                request.size = length;
                                request.time = duration;
                                request.author = record.author;
                                if (request.author == null) {
                                    request.author = "";
                                }
                                // Marking the record as sending and persisting it before the task
                                // starts keeps later checkRecords calls from starting the same
                                // upload again.
                                record.isSending = true;
                                AbsDbHelper.updateDBModel(record, true);
                                new ReceiveBoxVideoTask(MApplication.getInstance(),
                                        request,
                                        new OnTaskCompleteListener<Boolean>() {

                                            // On success, only the database row is deleted; the
                                            // file stays in the records directory.
                                            @Override
                                            public void onTaskComplete(
                                                    Boolean result) {
                                                AbsDbHelper
                                                        .deleteDBModel(record);
                                            }

                                            @Override
                                            public void onTaskLoadMoreComplete(
                                                    Boolean result) {
                                            }

                                            @Override
                                            public void onTaskFailed(
                                                    String errMsg,
                                                    int errorCode) {
                                                // On failure, the flag is cleared so that a later
                                                // checkRecords call retries this record.
                                                record.isSending = false;
                                                AbsDbHelper.updateDBModel(
                                                        record, true);
                                            }

                                            @Override
                                            public void onTaskCancel() {
                                            }
                                        }).start();
                                return;
                            }
                        }

                        deleteRecord(record, file);
                    }
                }
            }
        }.start();
    }

    /**
     * Removes both the file and its database row.
     */
    private static void deleteRecord(Record record, File file) {
        FileUtil.deleteFile(file);
        Log.i("nero", "删除:" + record.name);
        AbsDbHelper.deleteDBModel(record);
    }

    public static boolean recorderIsRunning() {
        return LivePublisherViewController.isEngineRunning();
    }

    public static boolean isSavingToFile() {
        return isSavingToFile;
    }

    public static boolean isSaveToFilePaused() {
        return LivePublisherViewController.isSaveToFilePaused();
    }

    public static boolean pauseSaveToFile() {
        return LivePublisherViewController.pauseSaveToFile();
    }

    public static boolean resumeSaveToFile() {
        return LivePublisherViewController.resumeSaveToFile();
    }

    public static File getRecordsDir() {
        return new File(MApplication.getInstance().getFileDirPath(), DIR);
    }

    /**
     * Resets the running number, deletes every record row, and empties the records directory on
     * the caller's thread. The app cache is emptied on a background thread.
     */
    public static void clearDir() {
        PreferencesUtil.writeInt("vodCount", 0);
        RecordDbHelper dbHelper = new RecordDbHelper();
        dbHelper.deleteAll();
        dbHelper.close();
        FileUtil.cleanDirectory(getRecordsDir());

        new Thread() {
            @Override
            public void run() {
                FileUtil.cleanDirectory(MApplication.getInstance().getCacheDir());
            }
        }.start();
    }
}
