package com.belrolia.notification;

import android.content.Context;

/**
 * Hands the library the notification the app registered (its NotificationCreater subclass); a
 * plain NotificationCreater until one is registered.
 */
public class UpdateNotificationHelper implements UpdateNotificationUtil {

	private static UpdateNotificationUtil mNotification;

	private final UpdateNotificationUtil mUtil;

	private UpdateNotificationHelper(UpdateNotificationUtil util) {
		mUtil = util;
	}

	/**
	 * Only later get() calls see this; helpers already returned keep the one they wrapped.
	 */
	public static void register(UpdateNotificationUtil notification) {
		mNotification = notification;
	}

	/**
	 * Returns a new helper on each call; the fallback is built for the given context.
	 */
	public static UpdateNotificationHelper get(Context context) {
		UpdateNotificationUtil util = mNotification;
		if (util == null) {
			util = new NotificationCreater(context);
		}
		return new UpdateNotificationHelper(util);
	}

	@Override
	public void updateNotification(boolean show) {
		mUtil.updateNotification(show);
	}
}
