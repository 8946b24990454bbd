package com.belrolia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrolia.db.DbAction;
import com.belrolia.model.ActionFactoryHelper;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.util.MyUtil;
import com.belrolia.widget.ToggleActionWidget;

/**
 * Runs a toggle that has no activity of its own; the intent's action is the action id.
 */
public class WidgetToggelActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action must be a decimal action id; parseInt throws on null or any other text.
		SettingToggleAction action = ActionFactoryHelper.get(context).create(Integer.parseInt(intent.getAction()));
		if (action == null) {
			return;
		}
		// Runs the toggle first, then records it as the last toggle, then redraws the widget and
		// the notification.
		action.execute(context, 0);
		DbAction.getInstance(context).updateLastToggleAction(action);
		ToggleActionWidget.updateWidgetInfo(context);
		MyUtil.updateNotification(context);
	}
}
