/*
 * Supplies the app-specific pieces that the NotificationCreater superclass asks for: the
 * notification flags, the small icon, whether the status icon is shown, and the value of the
 * timestamp. Flags and timestamp come from user preferences held in PrefUtils. The icon and the
 * status-icon choice come from the current theme. getNotificationUnder11 builds a complete
 * notification with NotificationCompat. Tapping it starts BoostService with a boost action, and
 * its text shows the currently available memory. That method ends by applying getFlagNotification,
 * so both paths use the same flag rule.
 */
package com.mivavan.rambooster.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.util.PrefUtils;
import com.belrolia.notification.NotificationCreater;
import com.belrolia.ramboosterpro.R;

public class NotificationUtilLib extends NotificationCreater {

	/**
	 * Shared instance created lazily by get. It keeps the context of the first caller; contexts
	 * passed on later calls are ignored.
	 */
	private static NotificationUtilLib mInstance;

	public NotificationUtilLib(Context context) {
		super(context);
	}

	/**
	 * There is no synchronization: the first call creates the instance and every later call
	 * returns that same object.
	 */
	public static NotificationUtilLib get(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationUtilLib(context);
		}
		return mInstance;
	}

	@Override
	public int getFlagNotification(Context context) {
		int flag;
		// The preference defaults to true, so a user who never set it gets FLAG_ONGOING_EVENT;
		// only an explicit false gives FLAG_NO_CLEAR.
		boolean isOngoing = PrefUtils.getBoolean(context, "notification_ongoing", true);
		if (isOngoing) {
			flag = Notification.FLAG_ONGOING_EVENT;
		} else {
			flag = Notification.FLAG_NO_CLEAR;
		}
		return flag;
	}

	@Override
	public int getImageNotification() {
		return ThemeUtil.getImageSmartNotifi(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Notification getNotificationUnder11() {
		// Tapping the notification starts BoostService with this action string, rather than
		// opening an activity.
		Intent intentService = new Intent(context, BoostService.class);
		intentService.setAction("com.mivavan.rambooster.NOTIFICATION_BOOST");

		PendingIntent appPendingIntent = PendingIntent.getService(context,
				0, intentService, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		// The notificationBar_ram string is filled with BoostUtil's available-memory byte count,
		// turned into a readable size by Formatter.formatFileSize.
		mBuilder.setContentText(context.getString(R.string.notificationBar_ram,
				Formatter.formatFileSize(context, BoostUtil.getAvailMemory(context))));

		mBuilder.setContentIntent(appPendingIntent);
		mBuilder.setSmallIcon(ThemeUtil.getImageSmartNotifi(context));
		Notification note = mBuilder.build();
		// Assigning flags replaces every flag that build() set, so only the preference-derived
		// flag remains on the returned notification.
		note.flags = getFlagNotification(context);
		return note;
	}

	@Override
	protected boolean getShowStatusIcon() {
		// The status icon is shown for every notification theme except the transparency one named
		// here.
		return !Config.get(context).getThemeNotitification().equals("com.rambooster.theme.default.notification.transparency");
	}

	@Override
	public void refineTimeNotification(Notification mNotification) {
		// The preference is stored as a string and parsed here, so a non-numeric value makes
		// parseInt throw NumberFormatException; a missing value defaults to "1".
		int time = Integer.parseInt(PrefUtils.getString(context, "notification_time_stamp", "1"));
		// Case 2 moves the timestamp forward from now by a fixed offset and case 3 moves it back
		// by the same amount. Cases 4 and 5 use the extreme long values. Case 1 and any unknown
		// number set the timestamp to 0.
		switch (time) {
			case 2:
				mNotification.when = System.currentTimeMillis()+628992000000l;
				break;
			case 3:
				mNotification.when = System.currentTimeMillis()-628992000000l;
				break;
			case 4:
				mNotification.when = Long.MIN_VALUE;
				break;
			case 5:
				mNotification.when = Long.MAX_VALUE;
				break;
			case 1:
			default:
				mNotification.when = 0L;
				break;
		}
	}
}
