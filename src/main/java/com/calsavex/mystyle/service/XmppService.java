/*
 * A started service that keeps the XMPP connection up through the XmppManager singleton and
 * restarts itself. onCreate connects and registers a screen on/off receiver that starts the
 * service again. Each start command reconnects on a background thread, first unbinding the group
 * when launched at boot. Destroy and task removal unregister the receiver and start the service
 * anew. The two static notification flags combine in canNotification.
 */
package com.calsavex.mystyle.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.ktvbox.task.UnBindGroupTask;
import com.calsavex.mystyle.manager.XmppManager;

/**
 * 保持XMPP连接的服务
 */
public final class XmppService extends Service {

    private XmppManager xmppManager;
    /**
     * Static so that only one receiver is registered across service instances; onCreate's null
     * check relies on it, and teardown resets it to null so that the next onCreate registers
     * again.
     */
    private static MyReceiver receiver;

    /**
     * Notification is allowed only while both flags are true.
     */
    public static boolean need_notification = true;
    public static boolean resume_notification = true;

    public enum ServiceType {
        reSendMessage, // 重新发送
        login, // 登录
        logout,//退出
        sendMessage, //  发送消息
        sendUserMessage, // 给用户发单个消息
        sendMessageToHall, // 给大厅发消息
        sendMessageToGroup, // 给群发消息
        chaturl, // 群聊天URL

        need_notification,
        pause_notification, // 暂停通知
        resume_notification, // 恢复通知

        last_start_time
    }

    @Override
    public void onCreate() {

        initXmpp();

        // Screen on/off broadcasts reach only receivers registered at runtime, so it is registered
        // here through the application context, which outlives the service.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            receiver = new MyReceiver();
            MApplication.getInstance().registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Runs off the main thread so that onStartCommand returns at once, with the intent
        // captured as final.
        new Thread() {
            @Override
            public void run() {
                // Only the presence of "isNewBoot", set by BoxReceiver at boot, matters here.
                if (intent != null && intent.hasExtra("isNewBoot")) {
                    unBindGroup();
                }
                initXmpp();
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void unBindGroup() {
        // Local group data is cleared before the unbind request for this device's id is sent.
        MainActivity.clearGroupData();
        FenteriaRequest requestModel = new UnBindGroupTask.UnBindGroupRequest(MApplication.getDeviceId_2());
        new UnBindGroupTask(this, requestModel, null).start();
    }

    public void initXmpp() {
        if (xmppManager == null) {
            xmppManager = XmppManager.getInstance();
        }
        // Every call hands this service to the shared manager as its context, replacing any
        // earlier one.
        xmppManager.context = this;
        xmppManager.connectToServer();
    }

    @Override
    public void onTrimMemory(int level) {
        // Both memory callbacks rerun onCreate, which reconnects, and the null check keeps the
        // receiver from being registered twice.
        onCreate();
    }

    @Override
    public void onLowMemory() {
        onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws, and that exception is
            // ignored here.
            MApplication.getInstance().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        receiver = null;
        Log.e("nero", "XmppService:onDestroy");
        // Starting itself from onDestroy asks the system to create the service again.
        Intent service = new Intent(this, this.getClass());
        startService(service);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("XmppService", "onTaskRemoved:");
        try {
            MApplication.getInstance().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        receiver = null;
        Intent service = new Intent(this, this.getClass());
        startService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean canNotification() {
        return need_notification && resume_notification;
    }

    private static final class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any screen on or off event starts the service; if it is already running, this only
            // calls onStartCommand again, which reconnects.
            context.startService(new Intent(context, XmppService.class));
        }
    }

}
