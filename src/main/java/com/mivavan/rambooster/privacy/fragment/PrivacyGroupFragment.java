/*
 * Shows the privacy groups of one category, where each group holds the apps that have one bit set
 * in an index mask stored with each app. A background task reads the stored apps, loads package
 * details for installed ones and assigns each app to its groups. The task then drops empty groups,
 * sorts the rest and publishes them one at a time into the list behind the adapter. Tapping a
 * group opens AppListActivityByGroup. An OK reply to request 11 sends a RECEIVER_APP_UNINSTALL
 * broadcast, and the receiver registered in onCreateView answers it by clearing the list and
 * running the task again.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.adapter.PrivacyGroupAdapter;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupAppCountComparator;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupPermissionOrderComparator;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.privacy.ui.AppListActivityByGroup;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrivacyGroupFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private ListView mListViewListPrivacy;
	private PrivacyGroupAdapter mPrivacyGroupAdapter;
	private TextView mTv_EmptyViewListPrivacy;
	/**
	 * Backs the adapter. Only onProgressUpdate and the receiver change it, and both run on the UI
	 * thread.
	 */
	ArrayList<PrivacyGroup> mListPrivacyGroup;

	private PackageManager mPm;
	private Config mConf;
	private ArrayList<AppInfo> mApps;
    private BroadcastReceiver mBroadcastReceiverAppUninstall;
	/**
	 * Category 1, 2 or 3 selects the icon, name and description resource arrays, and which index
	 * mask groups the apps.
	 */
	int categoryGroup =0;
	
	public static PrivacyGroupFragment getInstance(int categoryGroup) {
		PrivacyGroupFragment f = new PrivacyGroupFragment();
		Bundle b = new Bundle();
		b.putInt("EXTRA_CATEGORY_PRIVACY_GROUP", categoryGroup);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11) {
            // Every reply to request 11 is passed up to the host activity.
            getActivity().setResult(resultCode);
			if(resultCode == Activity.RESULT_OK){
                // Broadcasts the action so that the receiver registered below rebuilds the groups.
                Intent intent = new Intent("RECEIVER_APP_UNINSTALL");
                getActivity().sendBroadcast(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_privacy_permission,
				container, false);
		mPm = getActivity().getPackageManager();
		mConf = Config.get(getActivity());

		mListViewListPrivacy = (ListView) layout
				.findViewById(R.id.lv_listPermission);
		mTv_EmptyViewListPrivacy = (TextView) layout
				.findViewById(R.id.tv_EmptyViewPermissionListPermission);
		mListViewListPrivacy.setEmptyView(mTv_EmptyViewListPrivacy);
		mListViewListPrivacy.setOnItemClickListener(this);
		mListPrivacyGroup = new ArrayList<PrivacyGroup>();
		
		// Defaults to 1 when the argument is missing.
		categoryGroup = getArguments().getInt(
				"EXTRA_CATEGORY_PRIVACY_GROUP", 1);
		if (categoryGroup == 1) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.permission_icon);
		} else if (categoryGroup == 2) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.ad_network1_icon);
		} else if (categoryGroup == 3) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.api_icon);
		}

		mListViewListPrivacy.setAdapter(mPrivacyGroupAdapter);
		new InitDataApp().executeParalel();
        mBroadcastReceiverAppUninstall= new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if ("RECEIVER_APP_UNINSTALL".equals(action)) {
                    // Clearing first stops the reload from appending new groups beside the old
                    // ones.
                    mListPrivacyGroup.clear();
                    mPrivacyGroupAdapter.notifyDataSetChanged();
                    new InitDataApp().executeParalel();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("RECEIVER_APP_UNINSTALL");
        // Registered each time the view is created and unregistered in onDestroyView, so
        // registrations and unregistrations stay paired.
        getActivity().registerReceiver(mBroadcastReceiverAppUninstall, intentFilter);
		return layout;
	}

    @Override
    public void onDestroyView() {
        if(mBroadcastReceiverAppUninstall!=null)
            getActivity().unregisterReceiver(mBroadcastReceiverAppUninstall);
        super.onDestroyView();
    }

    private class InitDataApp extends AsyncTaskCompat<Void, PrivacyGroup, Void> {

		@Override
		protected void onPreExecute() {
			// The empty view shows a loading message until onPostExecute replaces it.
			mTv_EmptyViewListPrivacy.setText(getResources().getString(R.string.text_loading));
		};

		@Override
		protected Void doInBackground(Void... params) {
			
			try {

				// mApps holds every stored app; the loop below filters it.
				mApps = DbHelper.getInstance(getActivity()).queryAppInfos();
				List<String> listGroupName = null;
				List<String> listGroupDesc = null;
				ArrayList<PrivacyGroup> listGroup = new ArrayList<PrivacyGroup>();
				if (categoryGroup == 1) {
					listGroupName = Arrays.asList(getResources()
							.getStringArray(R.array.permission_name));

				} else if (categoryGroup == 2) {
					listGroupName = Arrays.asList(getResources()
							.getStringArray(R.array.ad_network1_name));
					listGroupDesc = Arrays.asList(getResources()
							.getStringArray(R.array.ad_network1_desc));
				}
				if (categoryGroup == 3) {
					listGroupName = Arrays.asList(getResources()
							.getStringArray(R.array.api_name));
					listGroupDesc = Arrays.asList(getResources()
							.getStringArray(R.array.api_desc));
				}

				int count = listGroupName.size();
				for (int i = 0; i < count; i++) {
					PrivacyGroup group = new PrivacyGroup();
					group.name = listGroupName.get(i);
					// Category 1 loads no description array, so its groups keep desc unset.
					if (listGroupDesc != null)
						group.desc = listGroupDesc.get(i);
					// index keeps the group's position in the resource arrays even after empty
					// groups are removed and the list is sorted.
					group.index = i;
					listGroup.add(group);
				}
				for (AppInfo appInfo : mApps) {

					int groupCount = listGroup.size();
					ApplicationInfo ai;
					try {
						ai = mPm.getApplicationInfo(
								appInfo.pkg, 0);
						appInfo.appInfo = ai;
						// Apps that are not installed, or whose details fail to load, are skipped.
						appInfo.loadAppInfo(mPm);
					} catch (Throwable e) {
						continue;
					}

					// System apps are grouped only when the scan-system-app setting is on.
					if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						if (!mConf.isScanSystemApp())
							continue;
					}
					// each group's bit in the app's index mask is 2^i
					if (categoryGroup == 1) {
						for (int i = 0; i < groupCount; i++) {
							int bit = (int) Math.pow(2, i);
							// Example: a permIndex of 5 is binary 101, so the app joins groups 0
							// and 2; one app can belong to several groups.
							if ((appInfo.permIndex & bit) != 0) {
								listGroup.get(i).appList.add(appInfo);
							}
						}
					} else if (categoryGroup == 2) {
						for (int i = 0; i < groupCount; i++) {
							int bit = (int) Math.pow(2, i);
							if ((appInfo.adIndex1 & bit) != 0) {
								listGroup.get(i).appList.add(appInfo);
							}
						}
					} else if (categoryGroup == 3) {
						for (int i = 0; i < groupCount; i++) {
							int bit = (int) Math.pow(2, i);
							if ((appInfo.apiIndex & bit) != 0) {
								listGroup.get(i).appList.add(appInfo);
							}
						}
					}

				}

				// Walking backwards keeps the indices of groups not yet visited stable while empty
				// ones are removed.
				for (int i = listGroup.size() - 1; i >= 0; i--) {
					if (listGroup.get(i).appList.size() == 0) {
						listGroup.remove(i);
					}
				}
				Comparator<PrivacyGroup> comparator;
				// Category 1 uses the permission order comparator, and categories 2 and 3 use the
				// app count comparator.
				if (categoryGroup == 1) {
					comparator = new PrivacyGroupPermissionOrderComparator();
					Collections.sort(listGroup, comparator);
				} else if (categoryGroup == 2) {
					comparator = new PrivacyGroupAppCountComparator();
					Collections.sort(listGroup, comparator);
				} else if (categoryGroup == 3) {
					comparator = new PrivacyGroupAppCountComparator();
					Collections.sort(listGroup, comparator);
				}

				// Groups are published one by one after sorting, so they appear on screen in
				// sorted order.
				for (int i = 0; i < listGroup.size(); i++) {
					publishProgress(listGroup.get(i));
				}
			} catch (Throwable e) {
				Logging.e(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(PrivacyGroup... values) {
			mListPrivacyGroup.add(values[0]);
			mPrivacyGroupAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// When the task finishes, the empty view switches from the loading text to the
				// no-groups message; any exception here is ignored.
				if (!isDetached()) {
					mTv_EmptyViewListPrivacy.setText(getResources().getString(
							R.string.tv_emptyview_listGroup));

				}
			} catch (Throwable e) {

			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if (position == AdapterView.INVALID_POSITION)
			return;
		// position indexes the sorted and filtered list, and that same position, not group.index,
		// is sent as EXTRA_CURRENT_ITEM along with the category.
		PrivacyGroup group = mPrivacyGroupAdapter.getItem(position);
		if (group != null) {
			Intent i = new Intent(getActivity(), AppListActivityByGroup.class);
			i.putExtra("EXTRA_CURRENT_ITEM", position);
			i.putExtra("EXTRA_CATEGORY", categoryGroup);
			startActivityForResult(i, 11);

		}
	}

}
