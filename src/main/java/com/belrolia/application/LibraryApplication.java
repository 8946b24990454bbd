package com.belrolia.application;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belrolia.librarywidget.R;
import com.mivavan.util.PrefUtils;
import com.stericson.RootTools.RootTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the toggle library; initialize() runs first in the application's onCreate.
 */
public class LibraryApplication {

	/**
	 * Device features the toggle actions read with get(), one entry per feature they ask for.
	 */
	public static Map<String, Boolean> FEATUREMAP = new HashMap<String, Boolean>();

	/**
	 * Fills FEATUREMAP and the three grant flags; a second call overwrites every entry with a
	 * fresh reading.
	 */
	public static void initialize(Context context) {
		PackageManager pm = context.getPackageManager();
		String[] features = { PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_WIFI,
				PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_LOCATION_GPS,
				"com.belrolia.batrsaver.AUTO_BRIGHTNESS", PackageManager.FEATURE_CAMERA,
				PackageManager.FEATURE_CAMERA_FLASH };
		// A feature missing from this list makes FEATUREMAP.get return null, which throws when
		// unboxed into a boolean.
		for (String feature : features) {
			FEATUREMAP.put(feature, pm.hasSystemFeature(feature));
		}
		// The grants the airplane and mobile-data toggles read before taking a privileged path.
		PrefUtils.setBoolean(context, R.string.key_is_root_available, RootTools.isRootAvailable());
		PrefUtils.setBoolean(context, R.string.key_is_root_access_given, RootTools.isAccessGiven());
		PrefUtils.setBoolean(context, R.string.key_is_write_secure_setting,
				context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED);
	}
}
