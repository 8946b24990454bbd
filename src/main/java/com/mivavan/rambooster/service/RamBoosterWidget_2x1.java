/*
 * Renders the 2x1 variant of the booster widget; its layout and the ids it fills differ from the
 * 1x2 one. onUpdate turns BoostUtil's free-memory reading into whole megabytes, counts running
 * apps, and passes both to updateWidgetInfo_2x1. That method wires the boost button and the
 * running-apps button to SchedulerReceiver broadcasts and sets the count and memory labels. Each
 * call rebuilds the full RemoteViews, so no state is kept between updates.
 */
package com.mivavan.rambooster.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.rambooster.util.BoostUtil;
import com.belrolia.ramboosterpro.R;

public class RamBoosterWidget_2x1 extends AppWidgetProvider {
    public static void updateWidgetInfo_2x1(Context context, long avaiRamM, int numberApp) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.main_widget_2x1);

        Intent active = new Intent(context, SchedulerReceiver.class);
        active.setAction(SchedulerReceiver.ACTION_BOOSTER_BY_WIDGET);
        // Request code 0 is shared with the running-apps intent below; the different actions keep
        // the two PendingIntents from matching each other.
        PendingIntent pIActive = PendingIntent.getBroadcast(context, 0, active, 0);

        Intent intentAppRunning = new Intent(context, SchedulerReceiver.class);
        intentAppRunning.setAction(SchedulerReceiver.ACTION_SHOW_RUNNING_APP_BY_WIDGET);
        // This intent differs from the boost intent only by its action, which SchedulerReceiver
        // uses to open the running-app activity.
        PendingIntent pIntentAppRunning = PendingIntent.getBroadcast(context, 0, intentAppRunning, 0);

        views.setOnClickPendingIntent(R.id.boosteWidget_2x1, pIActive);
        views.setOnClickPendingIntent(R.id.imViewRunning_2x1, pIntentAppRunning);

        views.setImageViewResource(R.id.imViewRunning_2x1, R.drawable.button_selector_widger_running_2x1);
        views.setImageViewResource(R.id.boosteWidget_2x1, R.drawable.button_selector_widger_booster_2x1);


        views.setViewVisibility(R.id.txtAppRunning_2x1, View.VISIBLE);
        views.setViewVisibility(R.id.txtRamFree_2x1, View.VISIBLE);
        views.setViewVisibility(R.id.txt_count_AppRunning_2x1, View.VISIBLE);
        views.setTextViewText(R.id.txtAppRunning_2x1, "" + numberApp);
        // The label gets bytes again: avaiRamM times 1,048,576, computed in long, so 768 becomes
        // 805,306,368 before formatting.
        views.setTextViewText(R.id.txtRamFree_2x1, Formatter.formatShortFileSize(context, avaiRamM * 1024 * 1024));

        ComponentName thisWidget = new ComponentName(context, RamBoosterWidget_2x1.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Addressing the provider class instead of specific ids refreshes all 2x1 widgets at once.
        manager.updateAppWidget(thisWidget, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The int product 1,048,576 is widened to long for the division, which truncates, so
        // 805,306,368 gives 768.
        long avaiRamM = BoostUtil.getAvailMemory(context) / (1024 * 1024);
        int numberApp = BoostUtil.countAppRunning(context);
        updateWidgetInfo_2x1(context, avaiRamM, numberApp);
    }
}
