package com.ralrolor.mobihelp.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.mobihelp.R;

/** Stand-in for the help-desk SDK's screen helpers, for the members the conversation calls. */
public class ScreenHelper {

	/** The id of the help desk's "new reply" notification. */
	public static final int NOTIFICATION_ID = 0x4d48;

	/** Tells the user the help-desk account is suspended. */
	public static void showAccountSuspended(Activity activity) {
		Toast.makeText(activity, R.string.mobihelp_account_suspended, Toast.LENGTH_LONG).show();
	}

	/** Sets up the screen's action bar; the home button goes up (options as the SDK passes). */
	public static void setupActionBar(Activity activity, int options) {
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** The conversation is on screen: its "new reply" notification goes away. */
	public static void cancelReplyNotification(Activity activity) {
		NotificationManager nm = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
