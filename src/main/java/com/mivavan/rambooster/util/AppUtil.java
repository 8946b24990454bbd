package com.mivavan.rambooster.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;

import com.belrolia.ramboosterpro.R;

/**
 * App-level helpers split out of the older {@link Util}; the members Util already holds are
 * reached through it.
 */
public class AppUtil extends Util {

	/**
	 * Receives true when the user taps OK and false on Cancel.
	 */
	public interface RequestPermission {
		void accept(boolean ok);
	}

	/**
	 * The floating widget needs the overlay permission, which is asked for at run time from API
	 * 23 and granted at install below it.
	 */
	public static boolean canShowFloatingWidget(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(context);
		}
		return true;
	}

	/**
	 * Only asks the user; the caller must open the overlay settings itself when it receives true.
	 * Dismissing the dialog with back or an outside touch calls neither button, so the callback
	 * may never run.
	 */
	public static void ShowDialogRequestPermission(Context context,
			final RequestPermission callback) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.allow_overlay_app)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.accept(true);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.accept(false);
							}
						}).show();
	}
}
