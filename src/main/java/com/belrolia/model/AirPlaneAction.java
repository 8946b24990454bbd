/*
 * Toggles airplane mode from a settings action. On API 17 and above, the direct toggle through
 * AirplaneUtil is used only when the stored root-access preference is true. Otherwise the system
 * airplane settings screen opens, with a toast saying root is required. Below API 17 the toggle
 * always runs directly. isSupported reports support on older systems without any check, and on
 * newer ones when either the secure-settings preference or the root-available preference is set.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.mivavan.util.PrefUtils;
import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R;
import com.belrolia.util.AirplaneUtil;

public class AirPlaneAction extends SettingToggleAction {
	public AirPlaneAction() {
		super(9);
	}

	@Override
	public void execute(Context context, int mode) {
		super.execute(context, mode);
		Log.e("AW", "airplane.exec");
		boolean rootGranted = false;
		if (isRoot(context)) {
			rootGranted = PrefUtils.getBoolean(context,
					R.string.key_is_root_access_given, false);
		} else
			rootGranted = true;
		if (rootGranted) {
			Log.e("AW", "   airplane.toggleAirPlaneMode");

			AirplaneUtil.toggleAirPlaneMode(context);
		} else {
			Log.e("AW", "   airplane.setting");
			Intent intent = new Intent(
					Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			// NEW_TASK is needed because the context passed in may not be an Activity; CLEAR_TOP
			// reuses a settings screen already in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			Toast.makeText(context, R.string.root_requires, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public int getIcon(Context context) {
		return R.drawable.action_airplane;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent toggleAction = new Intent(context,HelperActivity.class);
		toggleAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return toggleAction;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.label_action_airplane);
	}

	@Override
	public boolean isActive(Context context) {
		return AirplaneUtil.isActive(context);
	}
	/**
	 * True from API 17 (JELLY_BEAN_MR1) on; the result depends only on the SDK level, not on
	 * anything about the device.
	 */
	public boolean isRoot(Context context){
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	@Override
	public boolean isSupported(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return true;
		boolean isWriteSecureSetttings = PrefUtils.getBoolean(context, R.string.key_is_write_secure_setting, false);
		boolean isRootAvaiable = PrefUtils.getBoolean(context, R.string.key_is_root_available, false);
		
		return isWriteSecureSetttings | isRootAvaiable;
	}

}
