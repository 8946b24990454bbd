/*
 * Promotes a Service to the foreground with a notification on Android 8.0 (API 26) and later, and
 * demotes it again; on older versions both methods do nothing. The start path registers a
 * notification channel before it builds the notification, because on API 26 and later a
 * notification must name a channel that already exists.
 */
package com.mivavan.rambooster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrolia.ramboosterpro.R;

public class ServiceNotificationUtil {
    public static final void startForegroundService(Service service, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "service_channel";
            // Creating a channel whose ID already exists does not add a second one, so calling
            // this on every start is fine.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Background jobs", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);

            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle(service.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_notification_on).setContentText(text).build();

            // With the fixed ID 100, repeated calls replace the same notification rather than
            // adding new ones.
            service.startForeground(100, notification);
        }
    }

    public static final void stopForegroundService(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification posted by startForegroundService.
            service.stopForeground(true);
        }
    }
}
