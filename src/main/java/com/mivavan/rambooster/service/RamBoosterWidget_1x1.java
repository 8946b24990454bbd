/*
 * 1x1 widget with a single button that starts BoostService with the FAST_REBOOT action, which
 * onHandleIntent dispatches to BoostUtil.fastReboot. onUpdate rebuilds the same views each time,
 * and no state is kept between updates.
 */
package com.mivavan.rambooster.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belrolia.ramboosterpro.R;

public class RamBoosterWidget_1x1 extends AppWidgetProvider {

    public static void updateWidgetInfo(Context context) {

        RemoteViews updateViews;
        updateViews = new RemoteViews(context.getPackageName(), R.layout.main_widget_1x1);
        // fast reboot button
        Intent intentRebootWg = new Intent(context, BoostService.class);
        intentRebootWg.setAction("com.mivavan.rambooster.FAST_REBOOT");
        // getService starts BoostService directly rather than sending a broadcast, so no receiver
        // sits between the tap and the service.
        PendingIntent pendRebootWg = PendingIntent.getService(context, 0,
                intentRebootWg, 0);
        updateViews.setOnClickPendingIntent(R.id.imagefastReboot, pendRebootWg);
        // set button image
        updateViews.setImageViewResource(R.id.imagefastReboot, R.drawable.button_boost_fast_reboot);

        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(context,
                RamBoosterWidget_1x1.class);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        // Applies to every placed instance of this provider, not just the ids passed to onUpdate.
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgetInfo(context);

    }

}
