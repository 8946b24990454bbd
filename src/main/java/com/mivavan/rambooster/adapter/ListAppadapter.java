/*
 * Binds each listed app to a row showing its icon, its name, its memory use when known, a checkbox
 * and a label. The checkbox and the label both reflect whether the package is stored in the
 * whitelist kept through DataHelper. Toggling a checkbox adds or deletes the package in that store
 * at once. The shared checkByCode flag keeps the checkbox listener from acting while getView
 * rebinds a recycled row.
 */
package com.mivavan.rambooster.adapter;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.util.Util;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

public final class ListAppadapter extends BaseAdapter {


	private ArrayList<DetailProcess> list;
	private PackageManager pm;
	private Context mContext;
	 /**
	  * Shared by every row; true only while getView sets a checkbox from stored data.
	  */
	 boolean checkByCode = false;

	private LayoutInflater mInflater;
	public DataHelper mDB;

	public ListAppadapter(Activity context,
			ArrayList<DetailProcess> apps) {
		mContext = context;
		list = apps;
		pm = context.getPackageManager();
		mInflater = LayoutInflater.from(context);
		mDB = DataHelper.getInstance(context);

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
		// Ids are positions, so an id does not follow its item if the list changes order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_app_main, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.text_name = (TextView) convertView
					.findViewById(R.id.name_app);
			holder.text_size_memory = (TextView) convertView
					.findViewById(R.id.memory_use);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.whiteList = (TextView) convertView.findViewById(R.id.viewWhiteListSetting);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DetailProcess dp = list.get(position);
		convertView.setVisibility(View.VISIBLE);

		holder.icon.setImageDrawable((dp.getAppinfo()).loadIcon(pm));

		holder.text_name.setText(dp.getTitle());

		// A memory value of 0 hides the line; the text is also cleared so a recycled row keeps no
		// stale figure.
		if (dp.mem == 0) {
			holder.text_size_memory.setVisibility(View.GONE);
			holder.text_size_memory.setText("");

		} else {
			holder.text_size_memory.setVisibility(View.VISIBLE);
			holder.text_size_memory.setText(mContext.getString(R.string.mem_text)
        + Formatter.formatFileSize(mContext, dp.mem));
		}

		// Suppress the listener while the recycled checkbox is being rebound
		checkByCode = true;
			// The listener still attached at this point belongs to the row's previous item, so
			// without the flag this call could add or delete that other package.
			holder.checkbox
					.setChecked(mDB.showData().contains(dp.getPackageName()));

        if(mDB.CheckData(dp.getPackageName())){
           holder.whiteList.setVisibility(View.VISIBLE);
        }else{
            holder.whiteList.setVisibility(View.GONE);
        }

		checkByCode = false;

		final ViewHolder holder1 = holder;
		// A new listener replaces the old one on each bind, capturing this row's item and holder.
		holder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!checkByCode) {
							if (isChecked) {
								mDB.CreateData(dp.getPackageName());
                                holder1.whiteList.setVisibility(View.VISIBLE);
							} else {
								// This app and the system must stay whitelisted
								if(dp.getPackageName().equals(mContext.getPackageName())
										 || dp.getPackageName().equals("android")){
									Toast.makeText(mContext,mContext.getString(R.string.app_should_inside_whitelist,dp.getTitle()), Toast.LENGTH_SHORT).show();
									// Re-checking fires this listener again with isChecked true,
									// so the add branch runs and the label shows.
									holder1.checkbox.setChecked(true);
								}else {
									// A string preference keyed by the package name only triggers
									// a warning; the delete still goes ahead.
									if(Util.getPreferenceStringExist(mContext, dp.getPackageName())){
										Toast.makeText(mContext, mContext.getString(R.string.launcher_should_inside_whitelist,dp.getTitle()), Toast.LENGTH_SHORT).show();
									}
									mDB.DeleteData(dp.getPackageName());
                                    holder1.whiteList.setVisibility(View.GONE);
								}

							}

						}
					}
				});

		return convertView;

	}
	/**
	 * Caches a row's views in its tag so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text_name;
		TextView text_size_memory;
		CheckBox checkbox;
        TextView whiteList;
}
}
