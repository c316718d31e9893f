/*
 * Reacts to system and app broadcasts. At boot it starts XmppService flagged as a new boot. On a
 * connectivity change it rebroadcasts network availability as a local log. It logs Wi-Fi hotspot
 * state and, on the restart action, reopens the loading screen after a delay. Any other action is
 * only logged.
 */
package com.calsavex.mystyle.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.calsavex.mystyle.ktvbox.LoadingActivity;
import com.calsavex.mystyle.service.XmppService;
import com.calsavex.mystyle.utils.NetUtil;

public final class BoxReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        Log.i("nero", "BoxReceiver:" + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            Intent intent_xmpp = new Intent(context, XmppService.class);
            // XmppService checks only that this extra is present, not its value, to decide whether
            // to unbind the group.
            intent_xmpp.putExtra("isNewBoot", true);
            context.startService(intent_xmpp);

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // 特殊处理，仅做广播日志用
            boolean isNetAvailable = NetUtil.isNetAvailable();
            Intent intent_log = new Intent(BoxBroadcastAction.ACTION_LOCAL_LOG);
            // The boolean is sent as the text "true" or "false", and getMainFilter includes
            // ACTION_LOCAL_LOG so the main screen can receive it.
            intent_log.putExtra("log", isNetAvailable + "");
            context.sendBroadcast(intent_log);

        } else if (BoxBroadcastAction.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
            // With the default of -1, an intent lacking the extra matches neither case and logs
            // nothing.
            int state = intent.getIntExtra("wifi_state", -1);
            switch (state) {
                case 13:
                    Log.i("WIFI_AP", "WIFI_AP_STATE_ENABLED");
                    break;
                case 12:
                    Log.i("WIFI_AP", "WIFI_AP_STATE_ENABLING");
                    break;
            }

        } else if (BoxBroadcastAction.ACTION_RESTART_MYSTYLE.equals(action)) {
            // The 3000 ms delay runs on a new thread so that onReceive returns at once; if the
            // sleep is interrupted, the activity simply starts early.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(context, LoadingActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }.start();
        }
    }


}
