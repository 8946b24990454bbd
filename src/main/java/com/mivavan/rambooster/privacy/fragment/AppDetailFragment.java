/*
 * Shows one installed app's detail screen: a header with installer, modification time, permission
 * count, trust checkbox and an ad marker, followed by sections of permission rows and API rows.
 * onCreateView loads the app record from DbHelper or, failing that, from PackageManager. It then
 * fills a MergeAdapter section by section through buildAdapterPermission and buildAdapter, and
 * adds the header through buildDetailApp. Groups are bit positions in integer masks. When the "cp"
 * intent extra is set, each group is checked against a previous mask from the intent, and groups
 * missing there are drawn with a badge. Tapping a row toggles its description, and scrolling
 * closes it again.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.adapter.MergeAdapter;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PermissionDetail;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.Logging;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener {

    private Bundle args;

    /**
     * Permission rows filled by buildPermission, which only appends, so onDestroyView clears this
     * list to keep a recreated view from repeating rows.
     */
    private ArrayList<PermissionDetail> mPermissionDetails = new ArrayList<PermissionDetail>();

    private AppInfo mAppInfo;

    private PrivacyUtil mPrivacyUtil;

    private ListView listViewPermission;

    private Context context = getActivity();

    private PackageManager mPm;

    /**
     * Records which groups already have an icon assigned, so only the first permission seen from
     * each group carries the group icon.
     */
    private HashMap<Integer, Boolean> mGroupHasIcon = new HashMap<Integer, Boolean>();

    /**
     * Adapter-local position of the row whose description is shown, or -2 when none is open; set
     * by onItemClick, reset by onScroll, read by getView.
     */
    private int position_expand = -2;

    private MergeAdapter adapter;

    /**
     * Read from the "cp" intent extra; while false no row gets status 1, so the new-group badge
     * never appears.
     */
    private boolean mCmpPrivacy;

    private LayoutInflater mInflater;

    private View viewDetailApp;

    /**
     * Adds an API section only when at least one bit of privacyIndex maps to a name; header and
     * rows are appended to the merge adapter in call order, so this section follows the permission
     * section.
     */
    private void buildAdapter(MergeAdapter adapter, int privacyIndex, int comparePrivacyIndex, int headerResourceId,
            int nameArrayResourceId, int iconsArrayResourceId) {
        ArrayList<PermissionDetail> list = buildPrivacyGroup(nameArrayResourceId, privacyIndex, comparePrivacyIndex);
        if (list != null && list.size() > 0) {
            adapter.addView(buildHeader(headerResourceId));
            adapter.addAdapter(new PermissionSimpleAdapter(getActivity(), list, iconsArrayResourceId, mCmpPrivacy));
        }
    }

    /**
     * Rows come from the package's requested permissions rather than from a mask; compareIndex is
     * the previous permission mask used for the new flag, and the section is added only when rows
     * exist.
     */
    private void buildAdapterPermission(MergeAdapter adapter, int index, int compareIndex, int headerResourceId) {
        buildPermission(mAppInfo.pkg, mAppInfo.permIndex, compareIndex);
        if (mPermissionDetails != null && mPermissionDetails.size() > 0) {
            adapter.addView(buildHeader(headerResourceId));
            adapter.addAdapter(new PermissionSimpleAdapter(getActivity(), mPermissionDetails, mCmpPrivacy));
        }
    }

    /**
     * Returns without a header when app info is missing. It reads mPermissionDetails.size(), so it
     * must run after buildAdapterPermission, and it runs before setAdapter because older platform
     * versions reject header views added after the adapter.
     */
    private void buildDetailApp() {

        if (mAppInfo == null || mAppInfo.appInfo == null) {
            return;
        }
        viewDetailApp = getActivity().getLayoutInflater().inflate(R.layout.header_permission_app, null);
        TextView appDetailPermission = (TextView) viewDetailApp.findViewById(R.id.app_detail);
        TextView timeModifiedApp = (TextView) viewDetailApp.findViewById(R.id.time_modify_app);
        CheckBox trustApp = (CheckBox) viewDetailApp.findViewById(R.id.trust_app);
        TextView appInstaller = (TextView) viewDetailApp.findViewById(R.id.app_installer);

        ImageView iv_hasAd = (ImageView) viewDetailApp.findViewById(R.id.iv_hasAd_fragmentAppDetail);
        
        // The installer name may be null, which getInstallerName turns into the unknown label.
        String packageNameInstaller = mPm.getInstallerPackageName(mAppInfo.pkg);
        appInstaller.setText(getString(R.string.content_installer_from_by) + " "
                + getInstallerName(packageNameInstaller));
        timeModifiedApp.setText(getString(R.string.time_modify, FormatUtil.convertTime(mAppInfo.createdDate)));
        // The count is the number of permission rows; the API section is not counted.
        appDetailPermission.setText(getResources().getQuantityString(R.plurals.permisson_count, mPermissionDetails.size(),
                mPermissionDetails.size()));

        trustApp.setChecked(mAppInfo.isTrustApp());
        
        // The ad icon shows when any bit of adIndex1 falls within the ad network name array; the
        // "ad1" extra only affects the row status inside buildPrivacyGroup, not this result.
        if(checkHasAd(mAppInfo.adIndex1, getActivity().getIntent().getIntExtra("ad1", -1), R.array.ad_network1_name)) {
            iv_hasAd.setVisibility(View.VISIBLE);
        }
        
        // The click is handled in onClick, which flips the trust value and saves the record.
        trustApp.setOnClickListener(this);
        listViewPermission.addHeaderView(viewDetailApp);
    }

    private View buildHeader(int resId) {
        TextView tvItemHeader = (TextView) mInflater.inflate(R.layout.item_privacy_group_header, null);
        tvItemHeader.setText(resId);
        return tvItemHeader;
    }

    /**
     * Each requested permission that PackageManager can describe and that PrivacyUtil maps to a
     * group becomes a row with label and description; permissions in group -1 are dropped, and
     * privacyIndex is not read here.
     */
    private void buildPermission(String pkg, int privacyIndex, int comparePrivacyIndex) {
        PackageInfo pInfo = null;
        try {
            pInfo = mPm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Icon array indexed by group number; recycled after the loop once its drawables are
        // taken.
        TypedArray icons = context.getResources().obtainTypedArray(R.array.permission_icon);

        if (pInfo != null && pInfo.requestedPermissions != null && pInfo.requestedPermissions.length > 0) {
            PermissionInfo perInfo;
            for (String permissionName : pInfo.requestedPermissions) {

                try {
                    perInfo = mPm.getPermissionInfo(permissionName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Some permission can't be retrieved because it's
                    // needs something
                    // we should ignore this.
                    continue;
                }

                String detail = FormatUtil.capitalize(perInfo.loadDescription(mPm));
                PermissionDetail perDetail = new PermissionDetail(permissionName, detail,
                        FormatUtil.capitalize(perInfo.loadLabel(mPm)));
                perDetail.index_group = mPrivacyUtil.getIndexGroup(permissionName);
                if (perDetail.index_group != -1) {

                    // Later permissions from an already seen group keep a null icon, which getView
                    // renders as a subgroup row without icon.
                    if (mGroupHasIcon.get(perDetail.index_group) == null
                            || !mGroupHasIcon.get(perDetail.index_group).booleanValue()) {
                        perDetail.mIcon = icons.getDrawable(perDetail.index_group);
                        mGroupHasIcon.put(perDetail.index_group, true);
                    }
                    // compare with the previous privacy index
                    int group = (int) Math.pow(2, perDetail.index_group);

                    if (mCmpPrivacy && (group & comparePrivacyIndex) == 0) {
                        perDetail.status = 1;
                    }

                    mPermissionDetails.add(perDetail);
                    try {
                        // Sorting by group keeps each group's rows together; Collections.sort is
                        // stable, so the row that received the group icon stays first within its
                        // group.
                        Collections.sort(mPermissionDetails, new PermissionSort());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        icons.recycle();
    }

    /**
     * Turns a mask into one row per name whose bit is set: privacyIndex 6 (values 2 and 4) yields
     * rows for indexes 1 and 2. Bits beyond the array length are ignored, and rows missing from
     * compareIndex are flagged as in buildPermission.
     */
    private ArrayList<PermissionDetail> buildPrivacyGroup(int namesArrayResId, int privacyIndex, int compareIndex) {
        List<String> nameList = Arrays.asList(getResources().getStringArray(namesArrayResId));
        ArrayList<PermissionDetail> list = new ArrayList<PermissionDetail>();
        PermissionDetail perDetail;
        for (int index = 0, length = nameList.size(); index < length; index++) {
            int group = (int) Math.pow(2, index);
            if ((privacyIndex & group) != 0) {
                perDetail = new PermissionDetail(nameList.get(index));
                perDetail.index_group = index;
                if (mCmpPrivacy && (group & compareIndex) == 0) {
                    perDetail.status = 1;
                }
                list.add(perDetail);
            }
        }
        return list;
    }
    
    /**
     * True when buildPrivacyGroup finds at least one set bit within the name array; indexApp 0
     * gives an empty list and false.
     */
    private boolean checkHasAd(int indexApp, int oldIndexApp, int namesArrayResId) {
        ArrayList<PermissionDetail> list = buildPrivacyGroup(namesArrayResId, indexApp, oldIndexApp);
        if(list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The package name travels under the "pkg" argument; onCreateView returns no view when
     * arguments are absent.
     */
    public static BaseFragment getInstance(String pkg) {

        AppDetailFragment fragment = new AppDetailFragment();
        Bundle bundles = new Bundle();
        bundles.putString("pkg", pkg);
        fragment.setArguments(bundles);
        return fragment;
    }

    /**
     * Makes the description visible and plays the slide-down animation with its duration set to
     * 250 ms and an accelerating interpolator.
     */
    public void expand(View v) {

        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_show_slide_down);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator(0.5f));
        v.setVisibility(View.VISIBLE);
        v.startAnimation(a);

    }

    /**
     * Resolves a display name: the installer app's label when AppUtil finds its info, a localized
     * store name for a few known installer packages, the raw package name otherwise, and the
     * unknown string for null.
     */
    public String getInstallerName(String packageName) {
        if (packageName != null) {

            ApplicationInfo info = AppUtil.getMyApplicationInfo(getActivity(), packageName);

            if (info != null) {
                return info.loadLabel(mPm).toString();
            } else {

                if (packageName.equals("com.android.vending")) {
                    return getString(R.string.installer_google_play);

                } else if (packageName.equals("com.sec.android.app.samsungapps")) {
                    return getString(R.string.installer_samsung_store);

                } else if (packageName.equals("com.amazon.venezia")) {
                    return getString(R.string.installer_amazon_store);

                } else if (packageName.equals("com.android.packageinstaller")) {
                    return getString(R.string.installer_packageinstaller);

                } else if (packageName.equals("com.google.android.feedback")) {
                    return getString(R.string.installer_google_install);

                } else if (packageName.equals("cm.aptoide.pt")) {
                    return getString(R.string.installer_aptoide_installer);

                } else {
                    return packageName;
                }
            }

        } else {
            return getString(R.string.unknown);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trust_app:
                // Removing trust triggers a recalculation of the privacy indexes before saving.
                // The activity result RESULT_FIRST_USER signals the caller that the app changed.
                if (mAppInfo.trust == 1) {
                    mAppInfo.trust = 0;
                    mAppInfo.calculatePrivacyIndexes(mPm, mPrivacyUtil);
                } else {
                    mAppInfo.trust = 1;
                }
                getActivity().setResult(Activity.RESULT_FIRST_USER);
                DbHelper.getInstance(context).updateApp(mAppInfo, true);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_detail, container, false);

        mInflater = getActivity().getLayoutInflater();
        context = getActivity();
        mPrivacyUtil = PrivacyUtil.getInstance(context);
        listViewPermission = (ListView) root.findViewById(R.id.listViewPermissionAppDetailFragment);
        TextView tapSwipe = (TextView) root.findViewById(R.id.emptyAppDetailFragment);
        listViewPermission.setEmptyView(tapSwipe);
        mPm = getActivity().getPackageManager();

        // cap nhat va them moi detail
        args = this.getArguments();
        // Without arguments null is returned, so the host shows no view for this fragment.
        if (args == null) {
            return null;
        }
        final String appPkg = args.getString("pkg");

        // The stored record is preferred; when the database has none, a fresh AppInfo is built
        // from PackageManager, and any failure there leaves it null.
        mAppInfo = DbHelper.getInstance(getActivity()).getAppInfo(appPkg);
        if (mAppInfo == null) {
            try {
                PackageInfo pInfo = mPm.getPackageInfo(appPkg, PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
                        | PackageManager.GET_RECEIVERS);
                mAppInfo = AppInfo.createAppInfo(mPm, pInfo.applicationInfo);
            } catch (Throwable e) {
            }
        }

        if (mAppInfo == null) {
            return null;
        }
        try {
            // If loading fails, a toast is shown and the activity finishes, but building continues
            // with the current mAppInfo.
            mAppInfo.loadAppInfo(mPm);
        } catch (Throwable e) {
            Logging.e(e);
            Toast.makeText(context, R.string.error_by_package_manager_die, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        adapter = new MergeAdapter();
        // The extras "cp", "pi", "api" and "ad1" carry the compare switch and previous masks;
        // their -1 defaults have every bit set, so nothing is marked new.
        mCmpPrivacy = getActivity().getIntent().getBooleanExtra("cp", false);
        Log.e("mComparePrivacy", "" + mCmpPrivacy);
        // Permission section first, then API section; with the header at list position 0 and this
        // section's header at 1, onItemClick subtracts 2.
        buildAdapterPermission(adapter, mAppInfo.permIndex, getActivity().getIntent().getIntExtra(
                "pi", -1), R.string.permission);

        buildAdapter(adapter, mAppInfo.apiIndex, getActivity().getIntent().getIntExtra(
                "api", -1), R.string.api, R.array.api_name, R.array.api_icon);

        buildDetailApp();
        listViewPermission.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listViewPermission.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Both collections are filled during onCreateView; emptying them here keeps a recreated
        // view from repeating rows or skipping icons for groups already recorded.
        mPermissionDetails.clear();
        mGroupHasIcon.clear();
        super.onDestroyView();
    }

    /**
     * Row adapter for one section. The icon-array constructor serves the API section and sets each
     * row's icon from that array by group; the other constructor uses icons assigned in
     * buildPermission.
     */
    class PermissionSimpleAdapter extends ArrayAdapter<PermissionDetail> {
        private Activity mContext;
        private LayoutInflater mInflater;
        private TypedArray mIcons;
        private ArrayList<PermissionDetail> data;

        // compare privacy

        private boolean mComparePrivacy;
        private Drawable indicator_new;

        public PermissionSimpleAdapter(Activity activity, ArrayList<PermissionDetail> data, boolean comparePrivacy) {
            super(activity, 0, data);
            this.mContext = activity;
            this.mInflater = LayoutInflater.from(mContext);
            this.data = data;
            this.mComparePrivacy = comparePrivacy;
            // The badge drawable is loaded only in compare mode, the only case where
            // getIconItemNew layers it.
            if (comparePrivacy) {
                this.indicator_new = this.mContext.getResources().getDrawable(R.drawable.ic_new_privacy);
            }
        }

        public PermissionSimpleAdapter(Activity activity, ArrayList<PermissionDetail> data, int arrayResId,
                boolean comparePrivacy) {
            super(activity, 0, data);
            this.mContext = activity;
            mIcons = mContext.getResources().obtainTypedArray(arrayResId);
            this.mInflater = LayoutInflater.from(mContext);
            this.data = data;
            this.mComparePrivacy = comparePrivacy;
            if (comparePrivacy) {
                this.indicator_new = this.mContext.getResources().getDrawable(R.drawable.ic_new_privacy);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewItem = convertView;
            ViewHolder holder;
            if (viewItem == null) {
                viewItem = mInflater.inflate(R.layout.item_privacy_group_simple, null);
                holder = new ViewHolder();
                holder.mName = (TextView) viewItem.findViewById(R.id.text_name);
                holder.mIcon = (ImageView) viewItem.findViewById(R.id.image_icon);
                holder.mDetailPermisson = (TextView) viewItem.findViewById(R.id.text_detail_permisson);
                holder.viewBgDivider = viewItem.findViewById(R.id.bg_item);
                viewItem.setTag(holder);
            } else {
                holder = (ViewHolder) viewItem.getTag();
            }
            PermissionDetail permissionSimple = data.get(position);
            if (permissionSimple != null) {
                holder.mName.setText(permissionSimple.name);

                // position is local to this adapter, so each section compares the same stored
                // index; the description opens only when it is non-empty.
                if (position == position_expand && !TextUtils.isEmpty(permissionSimple.detail)) {
                    holder.mDetailPermisson.setText(permissionSimple.detail);
                    expand(holder.mDetailPermisson);
                } else {
                    holder.mDetailPermisson.setVisibility(View.GONE);
                }

                // With an icon array every row receives its group icon and so renders as a group
                // row.
                if (mIcons != null) {
                    permissionSimple.mIcon = mIcons.getDrawable(permissionSimple.index_group);
                }

                // Rows without an icon use the subgroup divider and keep the icon slot INVISIBLE
                // rather than GONE, so names stay aligned.
                if (permissionSimple.mIcon != null) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageDrawable(getIconItemNew(permissionSimple));
                    holder.viewBgDivider.setBackgroundResource(R.drawable.divider_privacy_group);
                } else {
                    holder.mIcon.setVisibility(View.INVISIBLE);
                    holder.viewBgDivider.setBackgroundResource(R.drawable.divider_privacy_subgroup);
                }
            }

            return viewItem;
        }

        /**
         * Layers the new badge over the group icon when compare mode is on and the row has status
         * 1; otherwise returns the plain icon.
         */
        private Drawable getIconItemNew(PermissionDetail mPermissionItem) {
            Drawable icon = null;
            if (mComparePrivacy && mPermissionItem.status == 1) {
                icon = new LayerDrawable(new Drawable[] { mPermissionItem.mIcon, indicator_new });
            } else {
                icon = mPermissionItem.mIcon;
            }
            return icon;
        }

        class ViewHolder {
            TextView mName;
            TextView mDetailPermisson;
            ImageView mIcon;
            View viewBgDivider;
        }
    }

    /**
     * Orders rows by ascending group index, placing null or ungrouped first arguments ahead;
     * groups 2 and 5 compare to -3.
     */
    class PermissionSort implements Comparator<PermissionDetail> {
        @Override
        public int compare(PermissionDetail first, PermissionDetail second) {
            if (first == null || first.index_group == -1) {
                return -1;
            } else if (second == null) {
                return 1;
            }
            return (first.index_group - second.index_group);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Positions 0 and 1 are the app header and the first section header and are ignored; pos 5
        // stores 3, and clicking the same row again stores -2 to close it.
        if (pos > 1) {
            if (position_expand == pos - 2) {
                position_expand = -2;
            } else {
                position_expand = pos - 2;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Any scroll callback while a row is open resets position_expand to -2 and refreshes the
        // adapter, closing the description.
        if (position_expand != -2) {
            position_expand = -2;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
