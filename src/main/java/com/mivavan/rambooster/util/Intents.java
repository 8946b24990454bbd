/*
 * Static helpers that build Android intents and start activities from a Context: store pages, web
 * links, an email composer, the app-details settings screen and explicit in-app screens. Most
 * launchers catch any Throwable and print its stack trace, so a missing handler never reaches the
 * caller; only the two startActivity variants report success as a boolean. The store helper and
 * the resource-id overload both end in openUrl. isIntentAvailable asks the PackageManager whether
 * any activity would resolve a given action before a caller launches it.
 */
package com.mivavan.rambooster.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.belrolia.rambooster.R;

import java.util.List;

public class Intents {
	/**
	 * Reads a numeric string resource to choose a store link; a missing or unparsable value leaves
	 * source at 0, which takes the default branch. For example, a resource value of "2" selects
	 * the second alternative path, with the app's package name appended after the query mark.
	 */
	public static void openMivaVanStore(Context context) {
		int source = 0;
		try {
			String value = context.getString(R.string.mivavan_store_source);
			source = Integer.parseInt(value);
		} catch (Throwable e) {
		}

		String url;
		switch (source) {
		case 1:
			url = "http://m.storelinks.example/amazon?" + context.getPackageName();
			break;
		case 2:
			url = "http://m.storelinks.example/samsung?" + context.getPackageName();
			break;
		default:
			url = "http://m.storelinks.example/play?" + context.getPackageName();
		}

		openUrl(context, url);
	}

	/**
	 * Returns true when startActivity returned without throwing; that shows the launch request was
	 * accepted, not that the target activity finished starting.
	 */
	public static boolean startActivity(Context context, Class<?> clazz) {
		boolean result = false;
		try {
			Intent targetIntent = new Intent(context, clazz);
			context.startActivity(targetIntent);
			result = true;
		} catch (Throwable e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Needs an Activity because startActivityForResult exists only there; action is the request
	 * code that later comes back in that activity's onActivityResult.
	 */
	public static boolean startActivity(Activity context, Class<?> clazz, int action) {
		try {
			Intent targetIntent = new Intent(context, clazz);
			context.startActivityForResult(targetIntent, action);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void startEmailIntent(Context context, String email, String subject, String content) {
		try {
			Intent it_send_email = new Intent(android.content.Intent.ACTION_SEND);
			it_send_email.setType("plain/text");
			it_send_email.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			it_send_email.putExtra(Intent.EXTRA_SUBJECT, subject);
			it_send_email.putExtra(Intent.EXTRA_TEXT, content);
			// NEW_TASK lets this be started from a non-Activity context such as the application
			// context, which Android otherwise rejects.
			it_send_email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it_send_email);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void startMarketAppActivity(Context context, String applicationID) {
		try {
			// The string resource is a format pattern that takes applicationID as its only
			// argument to form the store URI.
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.common_market_app_pattern,
					applicationID)));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void openUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Resolves the string resource to a URL and delegates to the String overload, so the same
	 * exception handling applies.
	 */
	public static void openUrl(Context context, int urlId) {
		openUrl(context, context.getString(urlId));
	}

	/**
	 * Only builds the intent; setComponent targets that exact activity, and the caller decides
	 * when to start it.
	 */
	public static Intent getLaunchIntent(String packageName, String launchActivity) {
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launcherIntent.setComponent(new ComponentName(packageName, launchActivity));
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return launcherIntent;
	}

	/**
	 * Unlike startMarketAppActivity, it adds no NEW_TASK flag and launches from the Activity's own
	 * task under requestCode.
	 */
	public static void startMarketAppActivityForResult(Activity context, String applicationID, int requestCode) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.common_market_app_pattern,
					applicationID)));
			context.startActivityForResult(it, requestCode);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void showPackageDetail(Context activity, String pkg) {
		boolean result = false;
		try {
			// The standard application-details settings action is tried first; the explicit
			// settings component with a "pkg" extra is used only if this start throws.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + pkg);
			intent.setData(uri);
			activity.startActivity(intent);
			result = true;
		} catch (Throwable e) {
			result = false;
			e.printStackTrace();
		}
		if (!result)
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", pkg);
				activity.startActivity(intent);
				return;
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}

	public static boolean isIntentAvailable(Context context, String action, String type, String scheme) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(type)) {
			Uri fakeUrl = Uri.parse(scheme + "://hyper/faker");
			intent.setDataAndType(fakeUrl, type);
		} else if (!TextUtils.isEmpty(scheme)) {
			Uri fakeUrl = Uri.parse(scheme + "://hyper/faker");
			intent.setData(fakeUrl);
		} else if (!TextUtils.isEmpty(type))
			intent.setType(type);

		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
		// ones a plain startActivity call could reach.
		int flag = PackageManager.MATCH_DEFAULT_ONLY;
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flag);
		if (list.size() > 0)
			return true;
		else
			return false;
	}
}
