/*
 * Asks the system to open an APK with the package installer by pointing a view intent at the
 * file's Uri.
 */
package com.mivavan.rambooster.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentUtil {

	public static void startInstallIntent(Activity activity, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
}
