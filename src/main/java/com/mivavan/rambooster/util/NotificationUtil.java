/*
 * Builds and posts one notification: it makes sure the channel exists, looks up the app's label,
 * and routes a tap to the move screen through a PendingIntent.
 */
package com.mivavan.rambooster.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mivavan.rambooster.settings.ActivityGuildMoveToSdcard;
import com.mivavan.rambooster.junkscanner.PackageUtil;
import com.belrolia.ramboosterpro.R;

public class NotificationUtil {

	private static final String CHANNEL_ID = "reminder_channel";

	/**
	 * Suggests moving a newly installed app to the SD card; a tap opens the move prompt for that
	 * package, which cancels the notification. One notification per package (its hash code is
	 * the id).
	 */
	public static void notifyMoveAppSdCard(Context context, String packageName) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26, and creating one again with the same id does not add a
		// second.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.move_app), NotificationManager.IMPORTANCE_DEFAULT));
		}
		String appName = PackageUtil.getAppNameByPackageName(packageName, context);
		Intent intent = new Intent(context, ActivityGuildMoveToSdcard.class);
		intent.putExtra("extra_pakge_name", packageName);
		// This is the same number as the notification id below, which lets the opened screen
		// cancel this notification.
		intent.putExtra("_id", packageName.hashCode());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the hash as the request code keeps one PendingIntent per package, and
		// FLAG_UPDATE_CURRENT puts in the newest extras when the same package is notified again.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				packageName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(appName)
				.setContentText(context.getString(R.string.move_app_detail))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(packageName.hashCode(), builder.build());
	}

}
