/*
 * Turns a component of the calling app on or off at runtime through PackageManager, building the
 * ComponentName from the given Context and class. The two-argument forms pass DONT_KILL_APP so the
 * process keeps running, and setComponentEnabled picks one of them from a boolean.
 */
package com.mivavan.rambooster.privacy.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentUtil {
	
	public static void disableComponent(Context context, Class<?> cls) {
		disableComponent(context, cls, PackageManager.DONT_KILL_APP);
	}
	
	public static void disableComponent(Context context, Class<?> cls, int flag) {
		// A null context or class makes the call a silent no-op instead of an exception.
		if (context == null || cls == null)
			return;
		
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(context, cls),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, flag);
	}
	
	public static void enableComponent(Context context, Class<?> cls) {
		enableComponent(context, cls, PackageManager.DONT_KILL_APP);
	}
	
	public static void enableComponent(Context context, Class<?> cls, int flag) {
		if (context == null || cls == null)
			return;
		
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(context, cls),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, flag);
	}
	
	public static void setComponentEnabled(Context context, Class<?> cls, boolean enabled) {
		if (enabled)
			enableComponent(context, cls);
		else
			disableComponent(context, cls);
	}
}
