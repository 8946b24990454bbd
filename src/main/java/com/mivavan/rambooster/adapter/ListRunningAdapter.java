/*
 * Binds running processes to rows with an icon, a name with memory use, an optional memory bar, a
 * whitelist label from DataHelper and a checkbox for selecting the package. The selection starts
 * from a space-separated preference read in the constructor. Toggling changes only the in-memory
 * list and never that preference. Compact mode, also read once, picks the row layout and skips the
 * bar, and checkByCode stops the listener from acting while a recycled row is rebound.
 */
package com.mivavan.rambooster.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.common.pref.MCBooleanPreference;
import com.mivavan.common.pref.MCStringPreference;
import com.mivavan.rambooster.runningapps.RunningAppFragmentCompat;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.DetailProcess;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

/**
 * Lists running apps with a checkbox per package; checked names are gathered in mListKill for the
 * caller to read through getCheckedPackages.
 */
public class ListRunningAdapter extends BaseAdapter {
	private ArrayList<DetailProcess> list;
	private PackageManager pm;
	private Context mContext;
	ActivityManager am = null;
	private ArrayList<String> mListKill = new ArrayList<String>();
	boolean checkByCode = false;
	private LayoutInflater mInflater;
	private DataHelper mDB;
	/**
	 * Fixed for the adapter's life, so every recycled row already has the matching layout.
	 */
	private boolean mCompactMode;

	public ListRunningAdapter(Activity context, ArrayList<DetailProcess> apps) {
		mContext = context;
		list = apps;
		pm = context.getPackageManager();
		mInflater = LayoutInflater.from(context);
		am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		mDB = DataHelper.getInstance(mContext);

		// An empty preference splits to a single empty string, so the list then starts with one ""
		// entry.
		mListKill = getListKill(new MCStringPreference(context, "list_name_app_select_kill").getValue(""));
		mCompactMode = new MCBooleanPreference(mContext,"hide_progressbar_running_app").getValue(false);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the live list, not a copy, so callers see later toggles and their own changes show
	 * up in the checkboxes on the next bind.
	 */
	public ArrayList<String> getCheckedPackages() {
		return mListKill;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					mCompactMode ? R.layout.list_item_running_compact
							: R.layout.list_item_running, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.imageViewRunning);
			holder.text_name = (TextView) convertView
					.findViewById(R.id.name_app_running);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBarRunning);
			holder.view_in_white_list = (TextView) convertView
					.findViewById(R.id.viewWhiteList);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkboxKill);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DetailProcess dp = list.get(position);
		convertView.setVisibility(View.VISIBLE);

		holder.icon.setImageDrawable((dp.getAppinfo()).loadIcon(pm));

		// With no memory figure the name is shown alone.
		if (dp.mem == 0) {
			holder.text_name.setText(dp.getTitle());
		} else {
			holder.text_name.setText(dp.getTitle() + " ("
					+ Formatter.formatFileSize(mContext, dp.mem) + ")");
		}
		if (!mCompactMode) {
			// Each bar is scaled against the shared total in RunningAppFragmentCompat.mem; the process
			// memory is cast to int for setProgress.
			holder.progressBar.setMax(RunningAppFragmentCompat.mem);
			holder.progressBar.setProgress((int) dp.mem);
		}
		// Suppress the listener while the recycled checkbox is being rebound
		checkByCode = true;

		if (mDB.CheckData(dp.getPackageName())) {
			holder.view_in_white_list.setVisibility(View.VISIBLE);
		} else {
			holder.view_in_white_list.setVisibility(View.GONE);
		}

		// The listener still attached belongs to this view's previous item; the flag keeps this
		// setChecked from adding or removing that package.
		holder.checkbox.setChecked(mListKill.contains(dp.getPackageName()));

		checkByCode = false;

		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!checkByCode) {
					if (isChecked) {
						// Adding does not check for an existing entry; remove drops only the first
						// match.
						mListKill.add(dp.getPackageName());
					} else {
						mListKill.remove(dp.getPackageName());
					}
				}
			}
		});

		return convertView;

	}

	// The preference holds package names separated by spaces
	private ArrayList<String> getListKill(String listKillPreference) {
		ArrayList<String> mListKillSelect = new ArrayList<String>();
		// Splits on single spaces: "a b" gives [a, b], two spaces in a row give an empty entry,
		// and trailing spaces add nothing.
		String[] listKill = listKillPreference.split(" ");
		for (String string : listKill) {
			mListKillSelect.add(string);
		}
		return mListKillSelect;
	}

	/**
	 * Holds a row's views in its tag so the lookups happen only when a row is inflated.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text_name;
		ProgressBar progressBar;
		CheckBox checkbox;
		TextView view_in_white_list;
	}
}
