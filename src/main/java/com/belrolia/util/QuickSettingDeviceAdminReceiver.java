package com.belrolia.util;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Device admin of the lock-screen toggle; the grant is dropped before the app uninstalls itself.
 */
public class QuickSettingDeviceAdminReceiver extends DeviceAdminReceiver {

	public static class DeviceAdminHelper {
		private static final DeviceAdminHelper mInstance = new DeviceAdminHelper();

		/**
		 * The context is unused; the same eager instance is always returned.
		 */
		public static DeviceAdminHelper getInstance(Context context) {
			return mInstance;
		}

		/**
		 * Locks at once when the app is device admin. Otherwise opens the screen that grants it
		 * and throws, so the caller tells the user.
		 */
		public void lockScreen(Context context) {
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName admin = new ComponentName(context, QuickSettingDeviceAdminReceiver.class);
			if (dpm.isAdminActive(admin)) {
				dpm.lockNow();
				return;
			}
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
			// Needed because the context may not be an activity, as with a widget receiver.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// Thrown after the grant screen opens, so this call locks nothing; a call after the
			// user grants admin locks.
			throw new SecurityException("not device admin");
		}
	}
}
