/*
 * Builds and pushes the 1x2 home-screen widget. onUpdate reads free memory and the running-app
 * count from BoostUtil, scales the memory value down to whole megabytes, and hands both to
 * updateWidgetInfo_1x2. That static method can also be called on its own, without a system update
 * cycle. Each of the widget's two buttons sends an explicit broadcast to SchedulerReceiver: one
 * boosts, the other opens the running-app list.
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

public class RamBoosterWidget_1x2 extends AppWidgetProvider {

    public static void updateWidgetInfo_1x2(Context context, long avaiRamM, int numberApp) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.main_widget_1x2);

        Intent active = new Intent(context, SchedulerReceiver.class);
        active.setAction(SchedulerReceiver.ACTION_BOOSTER_BY_WIDGET);
        PendingIntent pIActive = PendingIntent.getBroadcast(context, 0, active, 0);

        Intent intentAppRunning = new Intent(context, SchedulerReceiver.class);
        intentAppRunning.setAction(SchedulerReceiver.ACTION_SHOW_RUNNING_APP_BY_WIDGET);
        // Both PendingIntents use request code 0, but they stay distinct because their actions
        // differ, so each button delivers its own action.
        PendingIntent pIntentAppRunning = PendingIntent.getBroadcast(context, 0, intentAppRunning, 0);

        views.setOnClickPendingIntent(R.id.boosteWidget_1x2, pIActive);
        views.setOnClickPendingIntent(R.id.imViewRunning_1x2, pIntentAppRunning);

        views.setImageViewResource(R.id.imViewRunning_1x2, R.drawable.button_selector_widger_running_1x2);
        views.setImageViewResource(R.id.boosteWidget_1x2, R.drawable.button_selector_widger_booster_1x2);
        views.setViewVisibility(R.id.txtAppRunning_1x2, View.VISIBLE);
        views.setViewVisibility(R.id.txtRamFree_1x2, View.VISIBLE);
        views.setViewVisibility(R.id.txt_count_AppRunning_1x2, View.VISIBLE);
        views.setTextViewText(R.id.txtAppRunning_1x2, "" + numberApp);
        // Multiplies megabytes back into bytes for formatShortFileSize. The math runs in long
        // because avaiRamM is long, so for example 512 becomes 536,870,912 without int overflow.
        views.setTextViewText(R.id.txtRamFree_1x2, Formatter.formatShortFileSize(context, avaiRamM * 1024 * 1024));

        ComponentName thisWidget = new ComponentName(context, RamBoosterWidget_1x2.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName pushes these views to every placed instance of this provider,
        // not only the ids passed to onUpdate.
        manager.updateAppWidget(thisWidget, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Integer division truncates: 1,610,612,736 gives 1536, and anything below 1,048,576 gives
        // 0.
        long avaiRamM = BoostUtil.getAvailMemory(context) / (1024l * 1024l);
        int numberApp = BoostUtil.countAppRunning(context);
        updateWidgetInfo_1x2(context, avaiRamM, numberApp);
    }
}
