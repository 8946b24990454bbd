/*
 * Builds and pushes the views for the 3x1 or 4x1 home-screen widget. The widget has a boost
 * button, a refresh button, a row of icons for running processes, and a memory bar with free/total
 * text. Every tap is a broadcast to SchedulerReceiver, and the action string tells which control
 * was used. The value of maxIcon decides the layout, the refresh action, how many processes are
 * requested and which provider class is updated. Only a value equal to MaxIcon4x1 selects the 4x1
 * variant; any other value falls back to 3x1.
 */
package com.mivavan.rambooster.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Util;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

/**
 * Overrides no AppWidgetProvider callback here; its work is done by the static updateWidgetInfo.
 */
public class AppRamBoosterWidget extends AppWidgetProvider {
    /**
     * Icon slot counts per widget size. They are public, static and not final, and
     * updateWidgetInfo compares maxIcon against MaxIcon4x1 by value, so changing either field
     * changes which layout is chosen.
     */
    public static int MaxIcon3x1 = 6;
    public static int MaxIcon4x1 = 10;

    /**
     * availableBytes is free memory in bytes. maxIcon is both the cap passed to
     * BoostUtil.getRunningProcess and the selector for layout and provider.
     */
    public static void updateWidgetInfo(Context context, long availableBytes, int maxIcon) {

        RemoteViews updateViews;
        if (maxIcon == MaxIcon4x1) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.main_widget_4x1);
        } else {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.main_widget_3x1);
        }

        // BOOST BUTTON
        Intent intentInfo = new Intent(context, SchedulerReceiver.class);
        intentInfo.setAction("com.mivavan.rambooster.action.BOOSTER_BY_WIDGET");
        // Request code 0 and flags 0 are shared by every PendingIntent here. They stay distinct
        // only because PendingIntent matching compares action, package and categories, which
        // differ between them.
        PendingIntent pendingIntentInfo = PendingIntent.getBroadcast(context, 0, intentInfo, 0);

        //REFRESH BUTTON
        Intent intentRefresh = new Intent(context, SchedulerReceiver.class);
        // The refresh action carries the size, 3.1 or 4.1, so the two widget sizes can be told
        // apart when the broadcast arrives.
        String startAction = "com.mivavan.rambooster.action.REFRESH_WIDGET_3.1";
        if (maxIcon == MaxIcon4x1)
            startAction = "com.mivavan.rambooster.action.REFRESH_WIDGET_4.1";
        intentRefresh.setAction(startAction);
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, 0);
        updateViews.setOnClickPendingIntent(R.id.kill_all_app_wg, pendingIntentInfo);
        updateViews.setOnClickPendingIntent(R.id.refresh_memory, pendingIntentRefresh);

        // get app running
        // The list is assumed to hold no more than maxIcon entries, since only slots 1 to 10 exist.
        ArrayList<DetailProcess> detailProcessArray = BoostUtil.getRunningProcess(context, maxIcon);
        // Entry i goes to slot icon_app_(i+1). For example, the third process fills icon_app_3,
        // and entries past the tenth get no slot.
        for (int i = 0; i < detailProcessArray.size(); i++) {
            // get detail app ( icon, name , packagename, title)
            DetailProcess detailProcess = detailProcessArray.get(i);
            Bitmap bitmap = null;
            try {
                // Any failure loading or converting the icon leaves bitmap null. The slot is still
                // wired and made visible.
                bitmap = Util.toBitmap(detailProcess.getAppinfo().loadIcon(context.getPackageManager()));
            } catch (Throwable ex) {
            }
            // tapping an icon kills that app
            Intent intentKillApp4x1 = new Intent(context, SchedulerReceiver.class);
            intentKillApp4x1.setAction("com.mivavan.rambooster.action.KILL_APP_4.1");
            // PendingIntent matching ignores extras. Setting the package and a category to the
            // app's package name makes each icon's PendingIntent distinct. Without this, every
            // icon would reuse the first one created, along with its extras.
            intentKillApp4x1.setPackage(detailProcess.getPackageName());
            // The extra is keyed by the package name and holds the app title, so a reader must
            // know the package to look it up.
            intentKillApp4x1.putExtra(detailProcess.getPackageName(), detailProcess.getTitle());
            intentKillApp4x1.addCategory(detailProcess.getPackageName());
            PendingIntent pendingIntentKillApp4x1 = PendingIntent.getBroadcast(context, 0,
                    intentKillApp4x1, 0);
            if (i == 0) {
                updateViews.setImageViewBitmap(R.id.icon_app_1, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_1, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_1, View.VISIBLE);
            } else if (i == 1) {
                updateViews.setImageViewBitmap(R.id.icon_app_2, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_2, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_2, View.VISIBLE);
            } else if (i == 2) {
                updateViews.setImageViewBitmap(R.id.icon_app_3, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_3, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_3, View.VISIBLE);
            } else if (i == 3) {
                updateViews.setImageViewBitmap(R.id.icon_app_4, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_4, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_4, View.VISIBLE);
            } else if (i == 4) {
                updateViews.setImageViewBitmap(R.id.icon_app_5, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_5, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_5, View.VISIBLE);
            } else if (i == 5) {
                updateViews.setImageViewBitmap(R.id.icon_app_6, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_6, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_6, View.VISIBLE);
            } else if (i == 6) {
                updateViews.setImageViewBitmap(R.id.icon_app_7, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_7, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_7, View.VISIBLE);
            } else if (i == 7) {
                updateViews.setImageViewBitmap(R.id.icon_app_8, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_8, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_8, View.VISIBLE);
            } else if (i == 8) {
                updateViews.setImageViewBitmap(R.id.icon_app_9, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_9, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_9, View.VISIBLE);
            } else if (i == 9) {
                updateViews.setImageViewBitmap(R.id.icon_app_10, bitmap);
                updateViews.setOnClickPendingIntent(R.id.icon_app_10, pendingIntentKillApp4x1);
                updateViews.setViewVisibility(R.id.icon_app_10, View.VISIBLE);
            }
        }

        // Slots at or past the list size are set INVISIBLE rather than GONE, so the row keeps its
        // width. For example, 8 entries on 4x1 hide slots 9 and 10 only; 3 entries on 3x1 hide
        // slots 4 to 6.
        int sizeProcess = detailProcessArray.size();
        // Slots 7 to 10 exist only in the 4x1 layout.
        if (maxIcon == MaxIcon4x1) {
            if (sizeProcess < 10)
                updateViews.setViewVisibility(R.id.icon_app_10, View.INVISIBLE);
            if (sizeProcess < 9)
                updateViews.setViewVisibility(R.id.icon_app_9, View.INVISIBLE);
            if (sizeProcess < 8)
                updateViews.setViewVisibility(R.id.icon_app_8, View.INVISIBLE);
            if (sizeProcess < 7)
                updateViews.setViewVisibility(R.id.icon_app_7, View.INVISIBLE);
        }
        // The lower checks sit inside this branch because with 6 or more entries slots 1 to 6 are
        // all filled.
        if (sizeProcess < 6) {
            updateViews.setViewVisibility(R.id.icon_app_6, View.INVISIBLE);
            if (sizeProcess < 5)
                updateViews.setViewVisibility(R.id.icon_app_5, View.INVISIBLE);
            if (sizeProcess < 4)
                updateViews.setViewVisibility(R.id.icon_app_4, View.INVISIBLE);
            if (sizeProcess < 3)
                updateViews.setViewVisibility(R.id.icon_app_3, View.INVISIBLE);
            if (sizeProcess < 2)
                updateViews.setViewVisibility(R.id.icon_app_2, View.INVISIBLE);
            if (sizeProcess < 1)
                updateViews.setViewVisibility(R.id.icon_app_1, View.INVISIBLE);
        }

        // thanh ram
	    long AllRam = BoostUtil.readTotalRam(context);
	    // availableBytes is in bytes and AllRam in MB, so it is divided by 1048576. The bar's
	    // progress is therefore the used MB. For example, 2048 MB total with 512 MiB free gives
	    // 1536.
	    long UsedRam = AllRam - availableBytes / 1048576L;
		ComponentName thisWidget;
	    // Maximum and progress are both in MB, narrowed to int.
	    updateViews.setProgressBar(R.id.memory_level,
			    (int) (AllRam),
			    (int) (UsedRam), false);

        // show running apps
        Intent intentShowApp = new Intent(context, SchedulerReceiver.class);
        intentShowApp.setAction("com.mivavan.rambooster.action.SHOW_RUNNING_APP_BY_WIDGET");
        PendingIntent pendingIntentShowApp = PendingIntent.getBroadcast(context, 0, intentShowApp, 0);
        // The bar and the text share one PendingIntent, so tapping either sends the same
        // show-running-apps broadcast.
        updateViews.setOnClickPendingIntent(R.id.memory_level, pendingIntentShowApp);
        updateViews.setOnClickPendingIntent(R.id.totalMemory, pendingIntentShowApp);
        // set text ram available
        String s_avail = Formatter.formatShortFileSize(context, availableBytes);
        // AllRam is in MB, so it is scaled back to bytes for the formatter. The text is
        // free/total, for example 512 MiB free of 2048 MB.
        String s_total_ram = Formatter.formatShortFileSize(context, AllRam * 1048576L);
        String s_total = s_avail + "/" + s_total_ram;
        updateViews.setTextViewText(R.id.totalMemory, s_total);
        // Push update for this widget to the home screen
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (maxIcon == MaxIcon4x1)
            thisWidget = new ComponentName(context, RamBoosterWidget_4x1.class);
        else
            thisWidget = new ComponentName(context, RamBoosterWidget_3x1.class);
        // Updating by ComponentName replaces the views of every placed instance of the chosen
        // provider.
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }
}
