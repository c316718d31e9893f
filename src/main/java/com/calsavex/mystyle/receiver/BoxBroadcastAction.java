/*
 * Holds the action strings used for broadcasts in the app and builds the IntentFilters that
 * receivers register with. Some actions are bare strings, some are prefixed with the package name
 * and a dot, and others are system action strings. PACKAGE_NAME is read from the application
 * singleton when the class is first loaded, so that singleton must exist before any constant or
 * filter here is used.
 */
package com.calsavex.mystyle.receiver;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calsavex.mystyle.application.MApplication;

/**
 * broadcast constance
 *
 */
public final class BoxBroadcastAction {

    /**
     * Evaluated once at class initialization; for a package "a.b" this yields "a.b.", so
     * ACTION_LOCAL_LOG becomes "a.b.action_local_log".
     */
    private static final String PACKAGE_NAME = MApplication.getInstance()
            .getPackageName() + ".";

    public static final String ACTION_RESTART_MYSTYLE = "action_restart_mystyle";

    public static final String ACTION_NEW_SYSTEM_MESSAGE = "action_new_system_message";

    public static final String ACTION_RECEIVE_GOLD = "action_receive_gold";

    public static final String ACTION_NEW_CHAT = "action_new_chat";

    public static final String ACTION_NEW_ROOM_MESSAGE = "action_new_room_message";

    public static final String ACTION_NEW_P2P_MESSAGE = "action_new_p2p_message";

    public static final String ACTION_NEW_USEREVENT_MESSAGE = "action_new_userevent_message";

    public static final String ACTION_NEW_LIVE_MESSAGE = "action_new_live_message";

    public static final String ACTION_NEW_FOCUS = "action_new_focus";

    public static final String ACTION_CITY_RESET = "action_city_reset";

    /**
     * The prefixed actions are not compile-time constants, so callers read them at runtime instead
     * of having them inlined.
     */
    public static final String ACTION_LOCAL_LOG = PACKAGE_NAME + "action_local_log";

    public static final String ACTION_SEND_MESSAGE = PACKAGE_NAME + "action_send_message";

    public static final String ACTION_NEW_GROUP_MESSAGE = PACKAGE_NAME + "action_new_group_message";

    public static final String ACTION_NEW_KTV_BOX_MESSAGE = PACKAGE_NAME + "action_new_ktv_box_message";

    public static final String ACTION_SEND_MESSAGE_RESULT = "action_send_message_result";

    public static final String ACTION_USER_LOGOUT = "action_user_logout";

    public static final String ACTION_GROUP_RANK_CHANGED = "action_group_rank_changed";

    public static final String ACTION_EXPRESSION_PAUSE = "action_expression_pause";
    public static final String ACTION_EXPRESSION_RESUME = "action_expression_resume";

    public static final String USB_CAMERA_PLUG_IN_OUT = "android.hardware.usb.action.USB_CAMERA_PLUG_IN_OUT";

    public static final String HDMI_STATUS_CHANGED = "android.intent.action.HDMIINSTATUS_CHANGED";


    /**
     * Holds the same string as WIFI_AP_STATE_CHANGED_ACTION; the filters below use only the
     * latter.
     */
    public static final String _STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    /**
     * The application-level filter matches only the KTV box message action.
     */
    public static IntentFilter getApplicationFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE);
        return filter;
    }

    /**
     * main交互用
     *
     * @return filter for the main screen
     */
    public static IntentFilter getMainFilter() {
        // Mixes system events (connectivity, USB camera plug, HDMI input, Wi-Fi hotspot state)
        // with three app actions. ACTION_NEW_KTV_BOX_MESSAGE also appears in the application
        // filter, so receivers registered with either filter get it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(USB_CAMERA_PLUG_IN_OUT);
        filter.addAction(HDMI_STATUS_CHANGED);
        filter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(ACTION_LOCAL_LOG);
        filter.addAction(ACTION_NEW_GROUP_MESSAGE);
        filter.addAction(ACTION_NEW_KTV_BOX_MESSAGE);
        return filter;
    }

    /**
     * 只监听网络变化
     *
     * @return filter with the connectivity action only
     */
    public static IntentFilter getLoadingFilter() {
        // The loading screen needs only connectivity changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }
}
