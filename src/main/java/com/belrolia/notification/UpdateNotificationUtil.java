package com.belrolia.notification;

/**
 * Something that can post (true) or cancel (false) the status notification.
 */
public interface UpdateNotificationUtil {
	void updateNotification(boolean show);
}
