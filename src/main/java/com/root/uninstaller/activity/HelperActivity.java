/*
 * Reads a toggle id from the intent's action string, builds that action and runs it. When the
 * action needs a permission it lacks, it asks for that first. An answer can come back as an
 * activity result or as a permission result, and both meet in onPermissionAnswer. The action
 * therefore runs only once the grant is confirmed, and any other outcome closes the screen.
 */
package com.root.uninstaller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrolia.db.DbAction;
import com.belrolia.model.ActionFactoryHelper;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.util.MyUtil;
import com.belrolia.widget.ToggleActionWidget;

/**
 * Runs the toggle named by the intent's action (its id) from the widget or the notification:
 * asks first for the permission the action needs, then runs it, records the use, refreshes the
 * widget and the notification and closes.
 */
public class HelperActivity extends Activity {

	private static final int REQUEST_PERMISSION = 1;

	private SettingToggleAction mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// parseInt throws on a null or non-numeric action. The catch turns that, like any
			// failure in the factory, into null, which finishes the screen at once.
			mAction = ActionFactoryHelper.get(this).create(Integer.parseInt(getIntent().getAction()));
		} catch (Throwable t) {
			mAction = null;
		}
		if (mAction == null) {
			finish();
			return;
		}
		if (mAction.needRequestPermisson(this) && !mAction.isPermissionGrant(this)) {
			mAction.requestPermisson(this, REQUEST_PERMISSION);
			return;
		}
		runAction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onPermissionAnswer(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		onPermissionAnswer(requestCode);
	}

	private void onPermissionAnswer(int requestCode) {
		// The grant is checked again because the user may have refused, and a request code other
		// than 1 only closes the screen.
		if (requestCode == REQUEST_PERMISSION && mAction != null && mAction.isPermissionGrant(this)) {
			runAction();
		} else {
			finish();
		}
	}

	private void runAction() {
		mAction.execute(this, 0);
		DbAction.getInstance(this).updateLastToggleAction(mAction);
		ToggleActionWidget.updateWidgetInfo(this);
		MyUtil.updateNotification(this);
		if (mAction.needCloseActivity()) {
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
		finish();
	}
}
