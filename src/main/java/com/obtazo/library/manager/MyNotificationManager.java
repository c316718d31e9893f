/*
 * Posts and cancels app notifications that all share one id, so each tag holds at most one
 * notification and a new one with the same tag replaces the old. sendNotification builds the
 * notification, limits sound and vibration to once per three seconds through the shared lastTime,
 * and opens the given intent when tapped; cancel removes the notification for a tag.
 */
package com.obtazo.library.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.obtazo.library.abs.AbsApplication;

public final class MyNotificationManager {

	public static final int notifyId = 632452352;
	
	private static long lastTime = 0;

	@SuppressWarnings("deprecation")
	public static synchronized void sendNotification(int icon_res, String tag, String title, String message, Intent intent) {
		Notification.Builder notification = new Notification.Builder(AbsApplication.getInstance());
		notification.setSmallIcon(icon_res);
		notification.setTicker(message);
		notification.setWhen(System.currentTimeMillis());
		notification.setAutoCancel(true);
		notification.setLights(Color.GREEN, 1000, 1000);

		// 3秒内只响铃和振动一次
		long nowTime = System.currentTimeMillis();
		// lastTime moves only when a notification rings, so one at 0 ms rings, one at 2000 ms is
		// silent, and one at 3500 ms rings again.
		if (nowTime - lastTime > 3 * 1000) {
			notification.setDefaults(Notification.DEFAULT_SOUND);
			notification.setVibrate(new long[] { 50, 300, 50, 300 });
			lastTime = nowTime;
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(AbsApplication.getInstance(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pendingIntent);

		if (title == null) {
			notification.setContentTitle(AbsApplication.APPNAME);
		}else {
			notification.setContentTitle(title);
		}
		notification.setContentText(message);

		NotificationManager notificationManager = (NotificationManager) AbsApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(tag, notifyId, notification.getNotification());
	}

	public static void cancel(String tag) {
		NotificationManager notificationManager = (NotificationManager) AbsApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, notifyId);
	}

}
