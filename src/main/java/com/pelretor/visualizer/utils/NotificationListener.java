package com.pelretor.visualizer.utils;

import android.service.notification.NotificationListenerService;

/**
 * Connected by the system once the user grants notification access. That access is what lets the
 * app read the active media sessions.
 */
public class NotificationListener extends NotificationListenerService {

	public static boolean isNotificationAccessEnabled = false;

	@Override
	public void onListenerConnected() {
		isNotificationAccessEnabled = true;
	}

	@Override
	public void onListenerDisconnected() {
		isNotificationAccessEnabled = false;
	}
}
