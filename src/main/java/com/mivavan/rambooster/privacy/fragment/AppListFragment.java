/*
 * Lists the apps of one privacy group under a header that shows a description and an app count,
 * and opens a detail screen for a tapped app. The shared mAppInfos list backs the adapter.
 * onCreateView fills it from the "al" argument, or loadData appends rows one at a time from a
 * background task when appLevel is not -1. sort, onActivityResult and onDestroyView then reorder,
 * shrink or clear that list, and each change is followed by notifyDataSetChanged. addHeader sets
 * countApp, so it must run before setInfoHeader is used. Replies from the detail screen under
 * request code 11 are passed on to the host activity.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.task.IconLoaderTask;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.Intents;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Shows the apps of one privacy group. The list comes from a passed "al" argument, or is filled
 * from the database in the background when appLevel is set. Row positions in the ListView are
 * offset by one because of the header.
 */
public class AppListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    /**
     * The same list instance is handed to AppListAdapter, so every change must be followed by
     * notifyDataSetChanged on the UI thread. The list lives as long as the fragment, not just its
     * view, which is why onDestroyView empties it.
     */
    public final ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
    private AppListAdapter mAdapter;
    private ListView mLv_ListApp;
    /**
     * Returned by getTitle, and saved and restored with the instance state.
     */
    private String name = "";
    private String desc;
    /**
     * Decides whether each row makes its risk score text visible; only newInstance and restored
     * state set it.
     */
    private boolean mShowRiskScore = false;
    /**
     * The value -1 means no database load; any other value is passed to loadData as the level to
     * query.
     */
    private int appLevel = -1;
    private Config mConf;
    /**
     * The header's count label, assigned in addHeader and rewritten by setInfoHeader.
     */
    private TextView countApp;



    /**
     * Here desc, name and appLevel are held in plain fields, not in the arguments bundle;
     * onSaveInstanceState keeps them for a recreated fragment.
     */
    public static AppListFragment newInstance(int appLevel,String name,String desc,boolean showRiskScore) {
        AppListFragment fg = new AppListFragment();
        fg.desc=desc;
        fg.name=name;
        fg.appLevel= appLevel;
        fg.mShowRiskScore = showRiskScore;
        // An empty bundle is still set so that onCreateView can call getArguments() and read a
        // null "al" list instead of failing on null arguments.
        fg.setArguments(new Bundle());
        Log.e("aaaaaaaaaaaaaaaaaa","new install");
        return fg;
    }
    /**
     * The list travels in the arguments under "al", while name and desc are plain fields.
     */
    public static AppListFragment newInstance(ArrayList<AppInfo> al,String name,String desc,boolean showRiskScore) {
        AppListFragment fg = new AppListFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("al", al);
        fg.desc=desc;
        fg.name=name;
        // appLevel keeps its default of -1, so onCreateView shows only the passed list and never
        // queries the database.
        fg.mShowRiskScore = showRiskScore;
        fg.setArguments(b);
        Log.e("aaaaaaaaaaaaaaaaaa","new install");
        return fg;
    }
    /**
     * Inflates the header, fills in the description and count, then attaches the header to the
     * list. onCreateView calls this before setAdapter, which older ListView versions require for
     * header views.
     */
    private void addHeader(){
        LayoutInflater inflater= getActivity().getLayoutInflater();
        View view =inflater.inflate(R.layout.item_header_permission_group, null);
        TextView text_desc=(TextView) view.findViewById(R.id.text_desc_fragmentAppList);
        text_desc.setText(desc);
        countApp=(TextView)view.findViewById(R.id.text_size_apps_fragmentAppList);
        setInfoHeader();
        mLv_ListApp.addHeaderView(view);
        // An empty description hides its text view, and desc becomes an empty string so the saved
        // state stores a non-null value.
        if (TextUtils.isEmpty(desc)) {
            desc = "";
            text_desc.setVisibility(View.GONE);
        }

    }
    /**
     * Runs only after a scan has been recorded, that is, when the last scan date is not -1. The
     * database query and the per-app package lookups happen in doInBackground. Each app that
     * passes is handed to onProgressUpdate, which appends it on the UI thread, so the list grows
     * row by row.
     */
    private void loadData(final int appLevel) {
        if(mConf.getLastScanDate()!=-1) {

            // Clears rows already present so that a reload does not duplicate them.
            mAppInfos.clear();
            final ArrayList<AppInfo> listApps = new ArrayList<AppInfo>();
            final DbHelper mDb = DbHelper.getInstance(getActivity());
            final PackageManager mPm = getActivity().getPackageManager();

            new AsyncTaskCompat<Void, AppInfo, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // listApps is touched only on the background thread; rows reach mAppInfos only
                    // through publishProgress.
                    listApps.addAll(mDb.getListAppByAppLevel(appLevel));
                    for (AppInfo appInfo : listApps) {
                        ApplicationInfo ai = null;
                        try {
                            // Apps that are no longer installed throw NameNotFoundException and
                            // are dropped silently by the empty catch below.
                            ai = mPm.getApplicationInfo(appInfo.pkg, 0);
                            appInfo.appInfo = ai;
                            boolean scanSystem = false;
                            if (ai != null) {
                                // System apps pass only when the scan-system-app setting is on,
                                // while other apps always pass. For example, a system package with
                                // the setting off gets scanSystem false and is never published.
                                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    scanSystem = mConf.isScanSystemApp();
                                } else
                                    scanSystem = true;

                                if (scanSystem) {
                                    try {
                                        appInfo.loadAppInfo(mPm);
                                    } catch (Throwable e) {

                                        e.printStackTrace();
                                        // An app whose details fail to load is skipped rather than
                                        // shown half filled.
                                        continue;
                                    }
                                    publishProgress(appInfo);
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                    }
                    return null;
                }


                @Override
                protected void onPostExecute(Void aVoid) {

                }

                @Override
                protected void onProgressUpdate(AppInfo... values) {
                    try {
                        // values[0] is the single app sent by each publishProgress call, and the
                        // header count is refreshed with every row.
                        mAppInfos.add(values[0]);
                        setInfoHeader();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    } catch (Throwable e) {
                        Logging.e(e);
                    }
                }
            }.executeParalel();


        }

    }
    /**
     * Needs countApp, so it must not be called before addHeader has run.
     */
    private void setInfoHeader(){
        // The list size serves as both the plural quantity and the format argument; for example, 3
        // apps selects the plural form for 3 and inserts 3 into it.
        String pluralsApps=getResources().getQuantityString(R.plurals.app_count, mAppInfos.size(),mAppInfos.size());
        countApp.setText(pluralsApps);
    }
    public AppListFragment() {
    }
    public CharSequence getTitle() {
        return name;
    }
    @Override
    public void onClick(View v) {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the sort menu inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores the values that newInstance put into plain fields and that a recreated
            // fragment would otherwise lose; the keys must match those in onSaveInstanceState.
            appLevel = savedInstanceState.getInt("key_app", -1);
            name = savedInstanceState.getString("name");
            desc = savedInstanceState.getString("desc");
            mShowRiskScore = savedInstanceState.getBoolean("showRiskScore");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_app", appLevel);
        outState.putString("name", name);
        outState.putString("desc", desc);
        outState.putBoolean("showRiskScore", mShowRiskScore);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_permission_sort, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_privacy_applist, container, false);

        // mConf must be set before loadData runs, because loadData reads the last scan date and
        // the system-app setting from it.
        mConf = Config.get(getActivity());

        mLv_ListApp = (ListView) view.findViewById(R.id.lv_AppListFragment);
        mLv_ListApp.setOnItemClickListener(this);
        mLv_ListApp.setOnItemLongClickListener(this);
        // Stays null when the fragment was built with appLevel. In that case the database load
        // below fills the list.
        ArrayList<AppInfo>  appInfos = getArguments().getParcelableArrayList("al");
        View mEmpty = view.findViewById(R.id.text_emptyAppListFragment);
        mLv_ListApp.setEmptyView(mEmpty);

        if(appInfos !=null){
            mAppInfos.addAll(appInfos);
        }

        // The adapter wraps mAppInfos before addHeader runs, and addHeader counts whatever rows
        // were already copied from the arguments.
        mAdapter = new AppListAdapter(getActivity(),mAppInfos);
        addHeader();
        mLv_ListApp.setAdapter(mAdapter);
        if(appLevel!=-1){
            // The load is asynchronous: this returns at once and rows arrive later through
            // onProgressUpdate.
            loadData(appLevel);
        }
        // Sorts only what is already present. Apps loaded later by loadData are appended in load
        // order and are not re-sorted.
        sort(SORT_BY_RISK);
        return view;
    }

    @Override
    public void onDestroyView() {
        // mAppInfos outlives the view, so emptying it here stops a later onCreateView from adding
        // the argument list on top of the old rows.
        mAppInfos.clear();
        mAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        if (position == AdapterView.INVALID_POSITION)
            return;
        // position 0 is the header view
        if(position>0)
            handleOnClick(mAdapter.getItem(position-1),position-1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (position == AdapterView.INVALID_POSITION)
            return false;
        if(position>0) {
            // A long press passes the tapped app's package to Intents.showPackageDetail; returning
            // true consumes the press so no click follows.
            Intents.showPackageDetail(getActivity(),mAdapter.getItem(position-1).pkg);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort menu item re-sorts the current list; any other item only reaches the
        // superclass.
        int sortBy = -1;
        int id = item.getItemId();
        if(id == R.id.menu_sort_by_name){
            sortBy = SORT_BY_NAME;
            sort(sortBy);
        }else if(id == R.id.menu_sort_by_risk){
            sortBy = SORT_BY_RISK;
            sort(sortBy);
        }else if(id == R.id.menu_sort_by_date){
            sortBy = SORT_BY_DATE;
            sort(sortBy);
        }
        return super.onOptionsItemSelected(item);
    }
    protected void setDataChange() {

        mAdapter.notifyDataSetChanged();

    }
    /**
     * Sort modes shared by sort and onOptionsItemSelected; SORT_BY_RISK is applied when the view
     * is created.
     */
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_DATE = 1;
    private static final int SORT_BY_RISK = 2;
    /**
     * Sorts mAppInfos in place. An exception from a comparator is printed and not rethrown. The
     * adapter is notified even for an unknown mode, for which nothing is reordered.
     */
    protected void sort(int sortBy){
        try {
            switch (sortBy){
                case SORT_BY_NAME:
                    Collections.sort(mAppInfos, new AppComparator());
                    break;
                case SORT_BY_DATE:
                    Collections.sort(mAppInfos, new AppComparatorTime());
                    break;
                case SORT_BY_RISK:
                    Collections.sort(mAppInfos, new AppComparatorRiskScore());
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        setDataChange();
    }
    /**
     * Orders newest first by comparing app2 against app1. Apps with createdDate 0 sort before
     * all others.
     */
    class AppComparatorTime implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo app1, AppInfo app2) {

            if (app1 == null || app1.createdDate == 0) {
                return app2 == null || app2.createdDate == 0 ? 0 : -1;
            }
            if (app2 == null || app2.createdDate == 0)
                return 1;
            return new Date(app2.createdDate).compareTo(new Date(app1.createdDate));
        }
    }
    class AppComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo app1, AppInfo app2) {

            // A null app1, or an app1 with a null label, is placed first. Otherwise labels compare
            // ignoring case, so "mail" comes before "Maps".
            if (app1 == null || app1.label == null) {
                return -1;
            }
            if (app2 == null) {
                return 1;
            }
            return app1.label.compareToIgnoreCase(app2.label);
        }
    }
    class AppComparatorRiskScore implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo app1, AppInfo app2) {
            if (app1 == null) {
                return -1;
            }
            if (app2 == null) {
                return 1;
            }

            // Subtraction gives a descending order. For example, app1 with score 30 and app2 with
            // score 70 returns 40, so app2 with the higher score is placed first.
            return app2.riskscore - app1.riskscore;
        }
    }

    /**
     * Binds one AppInfo per row. data is the fragment's mAppInfos, so positions here do not count
     * the header.
     */
    class AppListAdapter extends ArrayAdapter<AppInfo> {
        private LayoutInflater mInflater;
        private ArrayList<AppInfo> data;
        protected Context mContext;
        private PackageManager mPm;
        public AppListAdapter(Context context, ArrayList<AppInfo> data) {
            super(context, 0,data);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.data = data;
            mPm = mContext.getPackageManager();
        }


        String getSizeFromBytes(long size) {
            return Formatter.formatFileSize(mContext, size);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // The row is inflated once and its views are cached in a ViewHolder tag, so
                // recycled rows skip the findViewById lookups.
                convertView = mInflater.inflate(R.layout.item_privacy_app, null);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) convertView.findViewById(R.id.image_icon);
                holder.mName = (TextView) convertView.findViewById(R.id.text_name);
                holder.text_size=(TextView) convertView.findViewById(R.id.text_size);
                holder.text_create_date=(TextView) convertView.findViewById(R.id.text_create_date);
                holder.text_risk_score=(TextView) convertView.findViewById(R.id.text_risk_score);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo item = data.get(position);
            holder.mName.setText(item.label);
            holder.text_size.setText(getSizeFromBytes(item.size));
            holder.text_create_date.setText(FormatUtil.convertTime(item.createdDate));

            // The risk score view is made visible only when mShowRiskScore is set; otherwise it
            // keeps the visibility given in the layout.
            if(mShowRiskScore){
                holder.text_risk_score.setVisibility(View.VISIBLE);
                holder.text_risk_score.setText(""+item.riskscore);
            }
            // A cached icon is shown at once; otherwise IconLoaderTask loads it for this row's
            // ImageView.
            if (item.isIconLoaded){
                holder.mIcon.setImageDrawable(item.cachedIcon);
            }
            else{
                new IconLoaderTask(item, holder.mIcon,mPm).execute();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView mIcon;
            TextView mName, text_size, text_create_date,text_risk_score;
        }
    }
    /**
     * Sends the whole list plus the tapped index to the detail screen, and request code 11 ties
     * its reply to onActivityResult.
     */
    protected void handleOnClick(AppInfo appInfo,int position) {
        if (appInfo != null) {
            Intent i = new Intent(getActivity(),
                    AppDetailPermissionActivity.class);
            i.putExtra(AppDetailPermissionActivity.LIST_APP_INFO,mAppInfos);
            i.putExtra(AppDetailPermissionActivity.POSITION_APP, position);

            startActivityForResult(i, 11);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 11) {

            if(resultCode==Activity.RESULT_OK){
                if(data!=null){
                    try {
                        // The detail screen returns an app under "DATA_BACK_PAKAG". The element
                        // equal to it is removed, and the header count and rows are refreshed. If
                        // no element matches, the list stays unchanged.
                        AppInfo mAppInfo = data .getParcelableExtra("DATA_BACK_PAKAG");
                        mAppInfos.remove(mAppInfo);
                        setInfoHeader();
                        setDataChange();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result code is passed to the host activity for every reply with request code 11,
            // whether it is OK or not.
            getActivity().setResult(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
