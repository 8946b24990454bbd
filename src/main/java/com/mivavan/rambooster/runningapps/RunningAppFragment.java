/*
 * Lists running app processes, lets the user tick some of them, and kills either the ticked ones
 * or all of them before closing the host activity. A background task enumerates processes and
 * feeds them one by one into ProcessInfoAdapter. The adapter's backing list is the fragment's
 * mAppRunnings, so sorting or clearing that list changes what the ListView shows. Row check boxes
 * and info views carry their ProcessInfo as a tag; onClick toggles that process in the adapter's
 * checked list, which drives the Boost button label. A tap on a row opens an action dialog, a long
 * press kills that package's background processes, and every method relies on the context saved in
 * onAttach.
 */
package com.mivavan.rambooster.runningapps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.stericson.RootTools.RootTools;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.process.ProcessInfo;
import com.mivavan.rambooster.process.ProcessManager;
import com.mivavan.rambooster.task.IconLoadable;
import com.mivavan.rambooster.task.IconLoader;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.DataUtil;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.MemoryUtil;
import com.mivavan.rambooster.util.ProcessUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;
import e.a.a.InterstitialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RunningAppFragment extends BaseFragment implements android.widget.AdapterView.OnItemClickListener,
    android.view.View.OnClickListener, android.widget.AdapterView.OnItemLongClickListener {

    /**
     * Orders processes by resident memory, largest first, and returns 0 for equal rss; for
     * example, rss values 300, 100 and 200 sort to 300, 200, 100.
     */
    public static class AppSorter implements Comparator<ProcessInfo>
    {
        public int compare(ProcessInfo app1, ProcessInfo app2)
        {
            if (app1.rss == app2.rss)
            {
                return 0;
            }
            if (app1.rss > app2.rss)
            {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Renders one row per process, caches each icon by ProcessInfo, keeps the ticked processes in
     * listCheck and holds the whitelist package names read from DataHelper.
     */
    public class ProcessInfoAdapter extends ArrayAdapter<ProcessInfo> {

        /**
         * Caches the row's child views and attaches itself as the row's tag, so recycled rows skip
         * the findViewById lookups.
         */
        class ViewHolder {
            ImageView icon;
            TextView text_name;
            TextView text_size;
            TextView view_in_white_list;
            CheckBox checkbox;
            View viewAppInfo;

            public ViewHolder(View view) {
                icon = ((ImageView)view.findViewById(R.id.imageViewRunning));
                text_name = (TextView)view.findViewById(R.id.name_app_running);
                text_size = (TextView)view.findViewById(R.id.viewMem);
                view_in_white_list = (TextView)view.findViewById(R.id.viewWhiteList);
                checkbox = (CheckBox)view.findViewById(R.id.check);
                viewAppInfo = view.findViewById(R.id.view_app_info);
                view.setTag(this);
            }
        }

        /**
         * Same list object that was passed to the ArrayAdapter constructor, which keeps the given
         * list as its storage, so this reference and the adapter always see the same items.
         */
        protected final ArrayList<ProcessInfo> mActions;

        protected Context context;

        /**
         * Icon cache keyed by ProcessInfo, filled both by getView and by the async loader; the
         * loader writes under a lock on this map.
         */
        protected HashMap<ProcessInfo, Drawable> mIconMap;

        /**
         * Processes the user has ticked; setListCheck toggles membership, and getView plus the
         * fragment's boost and label code read it.
         */
        protected ArrayList<ProcessInfo> listCheck = new ArrayList<ProcessInfo>();

        /**
         * Package names from the whitelist table; loadListWhiteList replaces this list wholesale.
         */
        protected ArrayList<String> mWhiteList = new ArrayList<String>();

        protected LayoutInflater mInflater;

        protected DataHelper mDb;

        /**
         * Shared click handler for each row's check box and info view; it is read only when a new
         * row is inflated, so it must be set before the first getView.
         */
        protected View.OnClickListener onclickListener;

        /**
         * init runs first so the inflater and icon cache exist, and mDb must be assigned before
         * loadListWhiteList reads from it.
         */
        public ProcessInfoAdapter(Context context, ArrayList<ProcessInfo> listApp)
        {
            super(context, 0, listApp);
            init(context);
            mDb = DataHelper.getInstance(context);
            mActions = listApp;
            loadListWhiteList();
            Config.get(context);
        }

        /**
         * Ignores a process that contains already finds in the backing list, so a repeated publish
         * from the loader does not add a second row.
         */
        @Override
        public void add(ProcessInfo object) {
            if (!getActions().contains(object)) {
                super.add(object);
            }
        }

        public ArrayList<ProcessInfo> getActions()
        {
            return mActions;
        }

        public ArrayList<ProcessInfo> getListCheck() {
            return listCheck;
        }

        public View.OnClickListener getOnclickListener() {
            return onclickListener;
        }

        /**
         * New rows are inflated and get the click handler, while recycled rows reuse their
         * ViewHolder. The icon comes from the cache or is fetched synchronously and cached; then
         * label, formatted rss, whitelist badge and check state are bound. Tagging the check box
         * and info view with the current ProcessInfo lets onClick know which process a recycled
         * row now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.list_item_running_compact, parent, false);
                holder = new ViewHolder(convertView);
                holder.checkbox.setOnClickListener(getOnclickListener());
                holder.viewAppInfo.setOnClickListener(getOnclickListener());
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            ProcessInfo app = getItem(position);
            Drawable icon = mIconMap.get(app);
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
            } else {
                icon = app.getIcon(context);
                holder.icon.setImageDrawable(icon);
                mIconMap.put(app, icon);
            }
            app.init(context);
            holder.text_name.setText(app.getLabel(context));
            holder.text_size.setText(Formatter.formatFileSize(context, app.rss));
            // The badge is keyed by the first package name, so whitelisting works per package, not
            // per process.
            if(mWhiteList.contains(app.getFirstPackage())) {
                holder.view_in_white_list.setVisibility(View.VISIBLE);
            } else
                holder.view_in_white_list.setVisibility(View.GONE);
            holder.checkbox.setChecked(listCheck.contains(app));
            holder.checkbox.setTag(app);
            holder.viewAppInfo.setTag(app);
            return convertView;
        }

        public ArrayList<String> getWhiteList(){
            return mWhiteList;
        }

        private void init(Context context) {
            mIconMap = new HashMap<ProcessInfo, Drawable>();
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Runs an IconLoader over an array copy of all current items. Each loaded icon is cached
         * unless one already exists, and it is pushed straight into its row only when that row is
         * on screen. Rows off screen pick the icon up from the cache in a later getView.
         */
        public void loadIconAsync(final AdapterView<?> parentView) {
            IconLoader loader = new IconLoader(context) {

                @Override
                protected void onProgressUpdate(IconLoadable.DataPair... values) {
                    @SuppressWarnings("unchecked")
                    ProcessInfo app = (ProcessInfo)values[0].loadable;
                    Drawable icon = values[0].icon;
                    if (icon != null) {
                        synchronized (mIconMap) {
                            // An icon that getView stored in the meantime stays; the loader's
                            // result only fills gaps.
                            if (!mIconMap.containsKey(app))
                                mIconMap.put(app, icon);
                        }
                        int first = parentView.getFirstVisiblePosition();
                        int last = parentView.getLastVisiblePosition();
                        // getPosition is an absolute adapter index, while getChildAt counts only
                        // visible children, so the index is taken relative to the first one.
                        int position = getPosition(app);
                        // For example, with first visible 4 and last 9, an item at position 6 maps
                        // to child index 2, and an item at 12 is skipped.
                        if (position >= first && position <= last) {
                            // Display image
                            View view = parentView.getChildAt(position - first);
                            if (view != null) {
                                Object viewTag =  view.getTag();
                                // Only views tagged with this adapter's ViewHolder are updated;
                                // other children of the list are left alone.
                                if (viewTag != null && viewTag instanceof ViewHolder)
                                {
                                    ((ViewHolder)viewTag).icon.setImageDrawable(icon);
                                }
                            }
                        }
                    }
                }
            };

            // Items added or removed after this call are not covered by this loader run, since it
            // works on an array taken now.
            loader.executeParalel(getActions().toArray(new ProcessInfo[getActions().size()]));
        }

        /**
         * Replaces the list reference with fresh database contents, so a list obtained earlier
         * from getWhiteList no longer reflects later changes.
         */
        public void loadListWhiteList() {
            ArrayList<String> whiteList = mDb.showData();
            mWhiteList = whiteList;
        }

        /**
         * Adds an absent process and removes a present one, so two calls for the same process
         * cancel out.
         */
        public void setListCheck(ProcessInfo process) {
            if (!listCheck.contains(process))
                listCheck.add(process);
            else
                listCheck.remove(process);
        }

        public void setOnclickListener(View.OnClickListener onclickListener) {
            this.onclickListener = onclickListener;
        }

    }

    /**
     * Created in initViewData; most fragment methods dereference it, so they may run only after
     * onViewCreated.
     */
    ProcessInfoAdapter adapter = null;

    Button mBoostRam;

    private Button mBoostAllRam;

    DataHelper mDB;

    private ActivityManager mAm;

    private TextView mCountApp,mDetailRunning;

    private ListView mListView;

    /**
     * Backing list of the adapter; it is sorted in place after loading and used as the kill-all
     * set.
     */
    private ArrayList<ProcessInfo> mAppRunnings = new ArrayList<ProcessInfo>();

    /**
     * mLayoutBoost and mBtStop swap visibility: while loading only the stop button shows,
     * afterwards only the boost layout.
     */
    private View mLayoutBoost;

    private Button mBtStop;

    /**
     * Reads running processes off the UI thread and hands each one to the adapter through
     * publishProgress, not through the returned list, which stays empty. Afterwards it sorts the
     * backing list by memory, refreshes the list and header, and runs cb. If that finishing step
     * throws, the exception is swallowed, cb does not run and the progress state is not reset.
     */
    private void getDataRunningApp(final Runnable cb) {
        new AsyncTaskCompat<Void, ProcessInfo, ArrayList<ProcessInfo>>() {
            @Override
            protected ArrayList<ProcessInfo> doInBackground(Void... params) {
                ArrayList<ProcessInfo> arrays = new ArrayList<ProcessInfo>();
                try {
                    final List<ProcessInfo> listProcess = ProcessManager.getRunningProcess(context);
                    AppUtil.getArrayApp(context);
                    for (final ProcessInfo processInfo : listProcess) {
                        // Leaves out this app's own package and any process without
                        // ApplicationInfo, so only other installed apps reach the list.
                        if(!processInfo.package_name.equals(context.getPackageName()))
                            if (processInfo.getApplicationInfo(context) != null) {
                                publishProgress(processInfo);
                            }
                    }
                } catch (Throwable t) {
                    // On a failure part way through, processes already published stay in the list;
                    // loading just ends early.
                    FabricHelper.report(RunningAppFragment.class.getSimpleName(), t);
                }
                return arrays;
            }

            @Override
            protected void onPostExecute(ArrayList<ProcessInfo> result)
            {
                try{
                    // Sorting mAppRunnings reorders the adapter itself, because it is the
                    // adapter's storage; notifyDataSetChanged below redraws the rows in the new
                    // order.
                    Collections.sort(mAppRunnings, new AppSorter());
                }catch (Throwable e){
                    e.printStackTrace();
                }
                try
                {
                    adapter.notifyDataSetChanged();
                    mDetailRunning.setText(getString(R.string.ram_avia, Formatter.formatFileSize(context, BoostUtil.getAvailMemory(context))));
                    mCountApp.setText(""+adapter.getCount());
                    mCountApp.setVisibility(View.VISIBLE);
                    cb.run();
                }
                catch (Throwable t)
                {
                }
            }

            @Override
            protected void onPreExecute()
            {
                showProgress();
                mDetailRunning.setText(R.string.loading);
                mCountApp.setVisibility(View.GONE);
            }

            @Override
            protected void onProgressUpdate(ProcessInfo... values) {
                if (values.length > 1)
                    insertCheckList(values[0]);
                // Duplicates are dropped by the adapter's add override.
                adapter.add(values[0]);
            };
        }.executeParalel();
    }

    /**
     * getLaunchIntentForPackage returns null for a package with no launch activity; the resulting
     * exception is caught and the user gets a toast.
     */
    private void handleLaunch(ApplicationInfo pkg) {
        if (pkg == null)
            return;
        try {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(pkg.packageName);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(context, R.string.not_launch_it, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system app details screen for the package. If starting that intent throws, it
     * retries with the explicit Settings component, and a second failure is only logged.
     */
    private void handleManage(ApplicationInfo pkg) {
        if (pkg == null)
            return;
        boolean pass = false;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + pkg.packageName));
            startActivityForResult(intent, 0);
            pass = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (!pass) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", pkg.packageName);
                startActivityForResult(intent, 0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    private void hideProgress() {

        mBtStop.setVisibility(View.GONE);
        mLayoutBoost.setVisibility(View.VISIBLE);
    }

    /**
     * The list is cleared after being handed to the adapter, so the adapter starts empty and fills
     * from the loader. The adapter must exist before updateTextHeader and refreshTextbutton, which
     * both read it.
     */
    private void initViewData() {
        adapter = new ProcessInfoAdapter(context, mAppRunnings);
        mAppRunnings.clear();
        adapter.setOnclickListener(this);
        mListView.setAdapter(adapter);
        updateTextHeader();
        refreshTextbutton();
        loaddata();
    }

    /**
     * Toggles the process in the checked list and recomputes the Boost label; callers still need
     * notifyDataSetChanged so the check box redraws.
     */
    private void insertCheckList(ProcessInfo processInfo)
    {
            adapter.setListCheck(processInfo);
            refreshTextbutton();
    }

    /**
     * Kills each given process, removes it from the adapter and sums its rss, then toasts the
     * released and available memory. The activity is finished after the try block, also after a
     * caught error. An empty input returns inside the try before that point, so it leaves the
     * activity open.
     */
    private void killApps(ArrayList<ProcessInfo> actions)
    {
        try{
            if (DataUtil.isEmpty(actions)) {
                return;
            }

            // The loop runs over this copy because the input may be mAppRunnings or the checked
            // list, and adapter.remove edits mAppRunnings during the loop.
            ArrayList<ProcessInfo> selectedActions = new ArrayList<ProcessInfo>();
            selectedActions.addAll(actions);

            long totalBoost = 0l;
            final Config config = Config.get(context);
            // Root mode needs both the user setting and the RootTools.isAccessGiven() check to hold.
            boolean isRootMode = config.isRootRamBoost() && RootTools.isAccessGiven();
            CmdUtil mCmdUtil = new CmdUtil(context);
            if (!selectedActions.isEmpty()) {
                for (final ProcessInfo appDetail : selectedActions) {
                    ProcessUtil.kill(mAm, appDetail, mCmdUtil, isRootMode);
                    adapter.remove(appDetail);
                    // For example, processes with rss of 30 MB and 20 MB give a totalBoost of 50
                    // MB in the toast.
                    totalBoost += appDetail.rss;
                }
            }
            // Recent tasks are cleared only when the setting is on and Xposed reports active.
            if (config.isClearRecentTasks() && RamBoosterApplication.isXposedActive()) {
                MemoryUtil.TaskManager mTaskManager = new MemoryUtil.TaskManager(context);
                mTaskManager.clearRecentTasks();
            }
            StringBuffer buffer = new StringBuffer()
                    .append(getString(R.string.released)).append(" ")
                    .append(Formatter.formatFileSize(context, totalBoost)).append(" | ")
                    .append(getString(R.string.available)).append(" ")
                    .append(Formatter.formatFileSize(context, BoostUtil.getAvailMemory(context)));
            Toast.makeText(context, buffer.toString(), Toast.LENGTH_LONG).show();
        }catch (Throwable t){
            FabricHelper.report(RunningAppFragment.class.getSimpleName()+" - killApps",t);
        }
        getActivity().finish();
    }

    /**
     * Shows the stop button and loads processes. Only after loading has finished does it start the
     * async icon load and restore the boost layout, so the icon snapshot covers every row.
     */
    private void loaddata() {
        showProgress();
        getDataRunningApp(new Runnable() {

            @Override
            public void run() {

                adapter.loadIconAsync(mListView);
                hideProgress();
            }
        });

    }

    /**
     * Sums rss over the ticked processes. With none ticked, the label gets an empty argument;
     * otherwise it gets the formatted total wrapped in an HTML font tag, so ticks of 40 MB and 10
     * MB put 50 MB into the label.
     */
    private void refreshTextbutton() {
        long checkedSize = 0;
        final ArrayList<ProcessInfo> lstCheck = adapter.getListCheck();
        for (ProcessInfo processInfo : lstCheck) {
            checkedSize = checkedSize+ processInfo.rss ;
        }
        mBoostRam.setText(checkedSize == 0 ? getString(R.string.boost_ram, "") : Html.fromHtml(getString(R.string.boost_ram, String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(
                context, checkedSize)))));
    }

    /**
     * A position of 1, sent by a tap, maps to "0" and opens the action dialog. Any other value,
     * such as the 2 sent by a long press, maps to "4", which kills the package's background
     * processes.
     */
    private void setActionClick(int position, ProcessInfo process){
        String pkgType = process.getFirstPackage();
        String action = position == 1 ? "0" : "4";
        if(action.equals("0")){
            ShowClick(process).show();
            return;
        }else if(action.equals("1")){
            handleManage(process.getApplicationInfo(context));
            return;
        }else if(action.equals("2")){
            // These system package names are refused with a toast instead of being toggled in the
            // whitelist.
            if(pkgType.equals("system") || pkgType.equals("com.android.systemui")
                    || pkgType.equals("android") || pkgType.equals("android.process.acore")
                    || pkgType.equals("com.android.phone") || pkgType.equals("android.process.media")
                    || pkgType.equals("com.android.bluetooth")  || pkgType.equals("com.android.settings")){
                Toast.makeText(context, getString(R.string.app_should_inside_whitelist, process.getLabel(context)), Toast.LENGTH_SHORT).show();
                return;
            }else{
                // CheckData decides the direction: a whitelisted package is removed from the table
                // and the adapter list, otherwise it is added to both.
                if(mDB.CheckData(pkgType)){
                    mDB.DeleteData(pkgType);
                    adapter.getWhiteList().remove(pkgType);
                    adapter.notifyDataSetChanged();
                    if (AppUtil.getPreferenceStringExist(context, pkgType)) {
                        Toast.makeText(context, context.getString(R.string.launcher_should_inside_whitelist, process.getLabel(context)), Toast.LENGTH_SHORT).show() ;
                    }
                    return;
                }else{
                    mDB.CreateData(pkgType);
                    adapter.getWhiteList().add(pkgType);
                }
            }
        }else if(action.equals("3")){
            handleLaunch(process.getApplicationInfo(context));
            return;
        }else if(action.equals("4")){
            // Kills by first package name, drops the row and its tick, and refreshes the header
            // and Boost label; the shared notifyDataSetChanged at the end redraws the list.
            mAm.killBackgroundProcesses(pkgType);
            adapter.remove(process);
            updateTextHeader();
            adapter.getListCheck().remove(process);
            refreshTextbutton();
        }else if (action.equals("5")){
            AppUtil.uninstallApp(context, pkgType);
            return;
        }else{
            return;
        }
        adapter.notifyDataSetChanged();
    }

    private void showProgress() {
        mBtStop.setVisibility(View.VISIBLE);
        mLayoutBoost.setVisibility(View.GONE);
    }

        /**
         * Builds a dialog titled with the app's icon and label but does not show it. The menu
         * resource depends on whether the package is whitelisted, yet the handler reads indices
         * the same way for both: 0 manage, 1 whitelist toggle, 2 launch, 3 kill, 4 uninstall.
         */
        public AlertDialog.Builder ShowClick(final ProcessInfo app) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setIcon(app.getIcon(context));
            dialog.setTitle(app.getLabel(context));

            String pkgType = app.getFirstPackage();
            boolean isInWhiteList = mDB.CheckData(pkgType);
            int menu = isInWhiteList ? R.array.list_action_out : R.array.list_action_in;

            dialog.setItems(menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String pkgType = app.getFirstPackage();

                    switch (which) {
                        case 0:
                            handleManage(app.getApplicationInfo(context));
                            break;
                        case 1:
                            if(pkgType.equals("com.android.systemui") || pkgType.equals("system")
                                    || pkgType.equals("android") || pkgType.equals("android.process.acore")
                                    || pkgType.equals("com.android.phone") || pkgType.equals("android.process.media")
                                    || pkgType.equals("com.android.bluetooth")  || pkgType.equals("com.android.settings")){
                                Toast.makeText(context, getString(R.string.app_should_inside_whitelist, app.getLabel(context)), Toast.LENGTH_SHORT).show();
                            }else{
                                // The toggle writes the database first and mirrors the change in
                                // the adapter's list, then reloads that list from the database so
                                // both agree.
                                if(!mDB.CheckData(pkgType)){
                                    mDB.CreateData(pkgType);
                                    adapter.getWhiteList().add(pkgType);
                                    adapter.notifyDataSetChanged();
                                }else {
                                    mDB.DeleteData(pkgType);
                                    adapter.getWhiteList().remove(pkgType);
                                    adapter.notifyDataSetChanged();
                                    if (AppUtil.getPreferenceStringExist(context, app.getFirstPackage())) {
                                        Toast.makeText(context, context.getString(R.string.launcher_should_inside_whitelist, app.getLabel(context)), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                adapter.loadListWhiteList();
                            }
                            break;
                        case 2:
                            handleLaunch(app.getApplicationInfo(context));
                            break;
                        case 3:
                            // Unlike the long-press path, this leaves the checked list, header and
                            // Boost label unchanged.
                            mAm.killBackgroundProcesses(pkgType);
                            adapter.remove(app);
                            adapter.notifyDataSetChanged();
                            break;
                        case 4:
                            AppUtil.uninstallApp(context, app.getFirstPackage());
                            break;
                    }
                }
            });
            dialog.create();
            return dialog;
        }

    /**
     * Every other method uses the context kept here, including the adapter construction.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Handles the fragment's buttons and the row views wired in getView.
     */
    @Override
    public void onClick(View v) {
        ArrayList<ProcessInfo> listTobeKilled = null;
        switch (v.getId()) {
            // With no break, Boost falls into the kill step carrying the checked list; Kill all
            // arrives with null and takes every listed process.
            case R.id.action_boost_ram:
                listTobeKilled = adapter.getListCheck();
            case R.id.action_kill_all:
                if (listTobeKilled == null)
                    listTobeKilled = mAppRunnings;
                killApps(listTobeKilled);
                break;
            case R.id.stop:
                getActivity().finish();
                break;
            // Both row views carry their ProcessInfo as a tag set in getView.
            case R.id.check:
            case R.id.view_app_info:
                insertCheckList((ProcessInfo)v.getTag());
                adapter.notifyDataSetChanged();
                break;
            default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_app_running, container, false);
    }

    /**
     * A tap opens the action dialog through setActionClick(1).
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        setActionClick(1, adapter.getItem(position));
    }



    /**
     * A long press kills the row's package through setActionClick(2), and returning true consumes
     * the event.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {
        setActionClick(2, adapter.getItem(position));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The widget is refreshed with current free memory (in MB, as updateWidget takes it) and
        // process count each time this screen leaves the foreground.
        BoostUtil.updateWidget(context, BoostUtil.getAvailMemory(context) / (1024 * 1024), BoostUtil.countAppRunning(context));
    }

    /**
     * Order matters: mDB, mAm and all views are looked up before initViewData, which binds the
     * adapter, writes the header and starts loading.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mDB = DataHelper.getInstance(context);
        mListView = (ListView) view.findViewById(R.id.listViewRunning);

        mBoostRam = (Button) view.findViewById(R.id.action_boost_ram);
        mBoostAllRam = (Button) view.findViewById(R.id.action_kill_all);
        mLayoutBoost = view.findViewById(R.id.layout_boost);
        mBtStop = (Button) view.findViewById(R.id.stop);

        mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        context.getPackageManager();

        Config.get(context);
        mBoostRam.setOnClickListener(this);
        mBoostAllRam.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mBtStop.setOnClickListener(this);

        mDetailRunning = (TextView) view.findViewById(R.id.detail_running);
        mCountApp = (TextView) view.findViewById(R.id.count_app);
        initViewData();

        // Show interstitial ad
        final FragmentActivity activity = getActivity();
        // Interstitial setup runs only when an activity is attached and the application reports
        // ads enabled.
        if (activity != null && RamBoosterApplication.hasAd(activity)){
            InterstitialHelper.init(activity, getString(R.string.interstitial_id), 30);
        }
    }

    /**
     * Writes available memory and the current row count; after a long-press kill, the count
     * reflects adapter.remove.
     */
    protected void updateTextHeader() {

        mDetailRunning.setText(getString(R.string.ram_avia, Formatter.formatFileSize(context, BoostUtil.getAvailMemory(context))));
        mCountApp.setText(""+adapter.getCount());
    }


}
