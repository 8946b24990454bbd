/*
 * Home-screen widget provider that shows a single button which launches ActivityToLaunch. System
 * update broadcasts and outside callers both go through the static updateWidgetInfo, which pushes
 * one RemoteViews to every instance of this widget through its ComponentName.
 */
package com.mivavan.rambooster.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.mivavan.rambooster.ActivityToLaunch;
import com.belrolia.ramboosterpro.R;

public class SmartBoostWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgetInfo(context);
    }

    public static void updateWidgetInfo(Context ctx){
        final RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.main_smart_widget);
        // Tapping the boost image opens ActivityToLaunch; request code 0 is the only one used
        // here.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, ActivityToLaunch.class), 0);
        views.setOnClickPendingIntent(R.id.action_boost, pendingIntent);
        views.setImageViewResource(R.id.action_boost, R.drawable.ic_launcher);
        // Updating by ComponentName gives the same views to all placed instances, so the
        // appWidgetIds handed to onUpdate are not needed.
        final ComponentName cn = new ComponentName(ctx, SmartBoostWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        appWidgetManager.updateAppWidget(cn, views);
    }
}
