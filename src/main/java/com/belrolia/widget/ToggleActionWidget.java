/*
 * Draws a home-screen widget with up to five toggle buttons and a "more" button, styled by the
 * saved widget theme. updateWidgetInfo reads the theme and the toggle list, both under key 1, and
 * builds one RemoteViews holding click intents, icons, tints and backgrounds. It then pushes that
 * view to every instance of this provider. onReceive and onUpdate both rebuild the whole widget,
 * and onReceive also refreshes the notification through MyUtil.
 */
package com.belrolia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.root.uninstaller.activity.MoreToggleActionActivity;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;
import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ToggleActionWidget extends AppWidgetProvider {

	public ToggleActionWidget() {
		
	}
	
/**
 * Image view ids in slot order; toggle i is drawn into the i-th id, so the widget has five toggle
 * slots.
 */
public static List<Integer> getListImageView()
{
	List<Integer> list = new ArrayList<Integer>();

	list.add(R.id.iv_Widget_ToggleAction_1);
	list.add(R.id.iv_Widget_ToggleAction_2);
	list.add(R.id.iv_Widget_ToggleAction_3);
	list.add(R.id.iv_Widget_ToggleAction_4);
	list.add(R.id.iv_Widget_ToggleAction_5);

	return list;
}
	public static void updateWidgetInfo(Context context) {
	    try {
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.toggle_action_widget);

	        DbAction dbAction = DbAction.getInstance(context);
	        // theme
	        WidgetTheme theme = new WidgetTheme(context, dbAction
	                .getKeyThemeCurrent(1));

	        // setup toggle
	        List<Integer> listImg = getListImageView();
	        List<SettingToggleAction> listToggle = MyUtil.getListToggle(1,context);

	        // The loop stops at index 5 because only five slots exist; when there are fewer
	        // toggles, the remaining slots keep their layout defaults.
	        for (int i = 0; i < listToggle.size(); i++) {
	            if (i == 5)
	                break;

	            SettingToggleAction set = listToggle.get(i);
	            // An unsupported toggle leaves its slot untouched while the index still advances,
	            // so later toggles do not shift into the gap.
	            if (set.isSupported(context)) {
	                Intent intAction = set.getIntent(context);
	                PendingIntent pendingIntent = null;
	                // A toggle without its own intent is handled by a broadcast to
	                // WidgetToggelActionReceiver, with the action id as the action string (id 3
	                // becomes "3"). Otherwise the toggle's own intent is launched as an activity
	                // with the same action string.
	                if (intAction == null) {
	                    Intent intent = new Intent(context,
	                            WidgetToggelActionReceiver.class);

	                    intent.setAction(String.valueOf(set.getIdAction()));

	                    // A random request code makes each pending intent a separate one rather
	                    // than a match for an earlier one.
	                    pendingIntent = PendingIntent
	                            .getBroadcast(context, new Random().nextInt(),
	                                    intent, 0);

	                } else {
	                    intAction.setAction(String.valueOf(set.getIdAction()));
	                    pendingIntent = PendingIntent.getActivity(context,
	                            new Random().nextInt(), intAction, 0);
	                }

	                views.setOnClickPendingIntent(listImg.get(i), pendingIntent);

	                views.setImageViewResource(listImg.get(i),
	                        set.getIcon(context));
	                // The tint comes from the theme and depends on whether the toggle is currently
	                // active, so on and off states look different.
	                views.setInt(listImg.get(i), "setColorFilter",
	                        theme.getColorFilter(set.isActive(context)));

		            // set background image
		            views.setInt(listImg.get(i), "setBackgroundResource", theme.bg_action);
				}
			}

	        // set more toggle
	        Intent intentMore = new Intent(context, MoreToggleActionActivity.class);
	        // Value 1 is the same key used above for the theme and the toggle list.
	        intentMore.putExtra("extra_parent",
	                1);
	        // NEW_TASK is needed because the activity is started from a widget context rather than
	        // from an activity.
	        intentMore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pendingIntentMore = PendingIntent.getActivity(context, 0,
	                intentMore, 0);
	        
	        views.setOnClickPendingIntent(R.id.iv_moreAction, pendingIntentMore);
	        // set background image
	        views.setInt(R.id.iv_moreAction, "setBackgroundResource", theme.bg_action);
	        views.setInt(R.id.iv_moreAction, "setColorFilter", theme.getColorFilter(true));

	        // set background image
	        views.setInt(R.id.main, "setBackgroundResource", theme.bg_main);

	        // update widget
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        // Updating by ComponentName applies the same views to every placed instance of this
	        // widget.
	        ComponentName componet = new ComponentName(context, ToggleActionWidget.class);
	        manager.updateAppWidget(componet, views);
		} catch (Throwable e) {
		}
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateWidgetInfo(context);

		MyUtil.updateNotification(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// All instances are redrawn together, so the appWidgetIds passed in are not used to pick
		// individual widgets.
		updateWidgetInfo(context);

	}
}
