/*
 * Builds the about screen: chooses a layout by paid status, shows the app's logo or icon, and
 * sends clicks on share, website, rate and social buttons to Intents helpers. mBeta, read from a
 * boolean resource when the view is created, turns the rate button into a community link. show and
 * buildDialog display a URL in a WebView dialog, through a DialogFragment on API 11 and up.
 * doEveryThing sends a string to a handler chosen by its form.
 */
package com.mivavan.about.frament;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivavan.about.Intents;
import com.mivavan.about.R;

import e.a.a.AdHelper;

public class FragmentAboutUs extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and read in onClick, so clicks depend on the view having been created
	 * first.
	 */
	private boolean mBeta;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mBeta = getResources().getBoolean(R.bool.join_beta);

		// Paid builds get lib_fragment_about and all others the plus layout.
		int resId = AdHelper.isPaid() ? R.layout.lib_fragment_about
				: R.layout.lib_fragment_about_plus;

		View view = inflater.inflate(resId, container, false);

		try {
			PackageManager packageManager = getActivity().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), 0);

			ImageView lib_logo = (ImageView) view.findViewById(R.id.lib_logo);

			// applicationInfo.logo is read only on API 9 and up. A 0 there, or on older versions,
			// falls back to the icon, and if both are 0 the layout's own image stays.
			int resourceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? packageInfo.applicationInfo.logo : 0;
			if (resourceId == 0) {
				resourceId = packageInfo.applicationInfo.icon;
			}

			if (resourceId != 0) {
				lib_logo.setImageResource(resourceId);
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		
		// Each of these ids must be in both layouts, since a null lookup would throw here.
		view.findViewById(R.id.action_share).setOnClickListener(this);
		view.findViewById(R.id.action_website).setOnClickListener(this);
		TextView textView = (TextView) view.findViewById(R.id.action_rate);
		textView.setOnClickListener(this);
		// In beta mode the rate button shows beta_group and its click opens community_url.
		if ( mBeta ) {
			textView.setText(R.string.beta_group);
		}
		

		view.findViewById(R.id.btn_social_facebook).setOnClickListener(this);
		view.findViewById(R.id.btn_social_twitter).setOnClickListener(this);

		return view;
	}

	private void doEveryThing(String uri) {
		if (uri.equalsIgnoreCase(getActivity().getString(R.string.common_market_app_pattern))) {
			Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
			return;
		} else if (uri.equalsIgnoreCase(getActivity().getString(R.string.feedback_email))) {
			Intents.startEmailIntent(getActivity(), getString(R.string.feedback_email), getString(R.string.app_name) + " - Ask question", "");
		} else if (uri.contains("http://") || uri.contains("https://")) {
			Intents.openUrl(getActivity(), uri);
		} else if (uri.contains("file://")) {
			show(getActivity(), uri);
		} else if (uri.startsWith("action:")) {
			// replace removes every occurrence of "action:", not just the prefix;
			// "action:this_app" becomes "this_app".
			String action = uri.replace("action:", "");

			if ("feedback".equals(action)) {
				// feedback has no handler here
			} else if ("our_apps".equals(action)) {
				Intents.openMivaVanStore(getActivity());
			} else if ("this_app".equals(action)) {
				Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
			}
		} else {
			try {
				@SuppressWarnings("rawtypes")
				Class clazz = Class.forName(uri);
				Intents.startActivity(getActivity(), clazz);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Activity activity = getActivity();
		if (id == R.id.action_share) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The store pattern formatted with this package is the shared link, and share_app_msg
			// combines the app label with it.
			String url = getString(R.string.common_market_app_pattern, getActivity().getPackageName());

			ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
			CharSequence cs = applicationInfo.loadLabel(getActivity().getPackageManager());

			String msg = getString(R.string.share_app_msg, cs, url);

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, cs);
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

			// On API 11 and up the same message is also copied to the clipboard before the chooser
			// opens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
						Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(cs, msg);
				clipboard.setPrimaryClip(clip);
			}

			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
			return;
		} else if (id == R.id.action_website) {
			Intents.openUrl(activity, R.string.website_url);
		} else if (id == R.id.action_rate) {
			// Outside beta this opens the app's own store page; in beta it falls through to
			// community_url.
			if (!mBeta) {
				Intents.startMarketAppActivity(getActivity());
				return;
			}
			Intents.openUrl(activity, R.string.community_url);	
		} else if (id == R.id.image_mivavan) {
			doEveryThing("http://m.appmaker.example/?" + getActivity().getPackageName());
		} else if (id == R.id.btn_social_twitter) {
			Intents.openUrl(activity, R.string.twitter_url);
		} else if (id == R.id.btn_social_facebook) {
			Intents.openUrl(activity, R.string.facebook_url);
		}
	}


	/**
	 * Keeps the activity and file passed to its constructor and builds the dialog from them, with
	 * the lint check for non-default constructors suppressed.
	 */
	@SuppressLint("ValidFragment")
	public static class AboutDialogFragment extends DialogFragment {

		private Activity activity;
		private String file;

		public AboutDialogFragment(Activity activity, String file) {
			this.activity = activity;
			this.file = file;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return buildDialog(activity, file);
		}
	};

	/**
	 * Inflates the WebView layout with no parent, loads file as a URL and adds an OK button that
	 * only dismisses the dialog.
	 */
	static Dialog buildDialog(Activity activity, String file) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();

		// pass null as the parent view because its going in the dialog layout

		View view = inflater.inflate(R.layout.lib_webview_dialog, null);

		WebView wv = (WebView) view.findViewById(R.id.webView1);

		Log.e("buildDialog", file);

		wv.loadUrl(file);

		builder.setView(view).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	/**
	 * On API 11 and up the dialog goes to the platform FragmentManager under the tag "dialog";
	 * older versions show a plain Dialog built the same way.
	 */
	public static void show(Activity activity, String file) {
		Log.e("show", file);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			FragmentManager manager = activity.getFragmentManager();
			DialogFragment fragment = new AboutDialogFragment(activity, file);
			fragment.show(manager, "dialog");
		} else {
			Dialog dialog = buildDialog(activity, file);
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("test", "activity: " + requestCode + "/" + resultCode);
	};
}
