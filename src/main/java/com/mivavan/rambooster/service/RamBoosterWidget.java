/*
 * Single-size widget showing free RAM as text plus an indicator icon chosen by ThemeUtil. Tapping
 * the image broadcasts ACTION_WIDGET_RECEIVER back to this provider, and onReceive boosts if
 * Config allows it or shows a toast. updateWidgetInfo expects free memory in MB, and onUpdate
 * converts bytes to MB before calling it.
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
import android.widget.Toast;

import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ThemeUtil;
import com.belrolia.ramboosterpro.R;

public class RamBoosterWidget extends AppWidgetProvider{
	/**
	 * Public, static and not final. Both the tap intent and onReceive read it, so it must be the
	 * same value on both sides.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
			
	public static void updateWidgetInfo(Context context, long availMEM) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.main_widget);
		// Register an onClickListener
		Intent intent = new Intent(context, RamBoosterWidget.class);
		intent.setAction(ACTION_WIDGET_RECEIVER);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		updateViews.setOnClickPendingIntent(R.id.imageViewWidget, pendingIntent);
		updateViews.setImageViewResource(R.id.imageViewWidget, R.drawable.ic_shortcut_widget);
		long allmem  = BoostUtil.readTotalRam(context);
		updateViews.setViewVisibility(R.id.imRefreshWidget, View.VISIBLE);
		// Both availMEM and allmem are still in MB here, so this call must stay before the
		// conversion to bytes below.
		updateViews.setImageViewResource(R.id.imRefreshWidget, ThemeUtil.getOverlayIndicatorId(availMEM,allmem,context));
		updateViews.setViewVisibility(R.id.textViewRam, View.VISIBLE);
		// MB are converted to bytes for the formatter, for example 512 becomes 536870912. The
		// fallback divides back to whole MB.
		availMEM *= 1024*1024;
		try{
			String text = Formatter.formatShortFileSize(context, availMEM);
			updateViews.setTextViewText(R.id.textViewRam, text);
		}catch(Throwable e){
			updateViews.setTextViewText(R.id.textViewRam, availMEM / 1024 / 1024 + "MB");
		}
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(context, RamBoosterWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action.equals(ACTION_WIDGET_RECEIVER)) {
			Config config = Config.get(context);
			if(config.canBoost()){
				config.setTimeBoostRecent();
				BoostUtil.killProcessV2(context,3,true);
			}
			else {
				Toast.makeText(context, R.string.not_boost, Toast.LENGTH_SHORT).show();
			}
		}
		// super.onReceive runs for every action, so the standard widget callbacks such as onUpdate
		// are still dispatched.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Integer division truncates to whole MB, so 1.5 MiB free becomes 1.
		updateWidgetInfo(context, BoostUtil.getAvailMemory(context) / (1024 * 1024));
	}

}
