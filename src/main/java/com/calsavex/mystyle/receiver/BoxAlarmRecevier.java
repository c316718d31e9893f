/*
 * A broadcast receiver that matches three custom action strings, none of which does any work, plus
 * a helper that reports whether this app's own process is in the foreground.
 */
package com.calsavex.mystyle.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsavex.mystyle.application.MApplication;

import java.util.List;

public class BoxAlarmRecevier extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is dereferenced directly, so an intent without an action throws
        // NullPointerException here.
        if (intent.getAction().equals("COM.LEHU.MYSTYLE.RECEIVER.SENDBROADCAST.ACTION")) {
        } else if (intent.getAction().equals("COM.LEHU.MYSTYLE.RECEIVER.SENDBROADCAST.TOMAINACTIVITY")) {
        } else if (intent.getAction().equals("COM.LEHU.MYSTYLE.RECEIVER.SENDBROADCAST.TOMAINACTIVITYHASFOCUS")) {
        }
    }

    /**
     * if the app is on Foreground
     *
     * @return true if a foreground process has this app's package name
     */
    @Deprecated
    public boolean isAppOnForeground() {
        // Uses the application singleton rather than a passed context, so it can be called outside
        // onReceive.
        ActivityManager activityManager = (ActivityManager) MApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = MApplication.getInstance().getPackageName();

        // A null process list is treated as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            // Only a process named exactly like the package counts, so a secondary process such as
            // "pkg:remote" is ignored, and it must also be at IMPORTANCE_FOREGROUND.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
