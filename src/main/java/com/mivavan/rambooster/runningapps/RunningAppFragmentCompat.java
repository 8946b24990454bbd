/*
 * Shows the device's running app processes with their memory use and lets the user free memory by
 * killing the checked ones or all of them. A background task on ActivityManager data feeds rows to
 * the adapter one at a time. The finished callback sorts the rows, refreshes the header and
 * restores the boost buttons. Row taps and long presses open a per-app menu or kill the app. A
 * checked-row set and a whitelist held by the adapter and DataHelper decide which rows start
 * checked and what the boost button shows. Killing from a button reports the freed and available
 * memory and then closes the host activity.
 */
package com.mivavan.rambooster.runningapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug.MemoryInfo;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.adapter.AppRunningAdapter;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.model.AppDetail;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.MemoryUtil.TaskManager;
import com.mivavan.rambooster.util.ProcessUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;
import e.a.a.InterstitialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunningAppFragmentCompat extends BaseFragment implements OnItemClickListener, OnClickListener, OnItemLongClickListener {

    /**
     * Largest per-process PSS in bytes seen by any scan; shared statically, so every instance and
     * later scans compare against the same running maximum.
     */
    public static int mem;

    /**
     * Obtained in onViewCreated; the scan, the kill paths and the menus all use it, so they must
     * not run before that point.
     */
    private ActivityManager mAm;
    Button mBoostRam;
    private View mLayoutBoost;
    private TextView mCountApp;
    private Button mBoostAllRam;
    private Button mBtStop;

    private TextView mDetailRunning;

    /**
     * Rows backing the adapter; kill-all passes this list straight to killApps.
     */
    private ArrayList<AppDetail> mAppRunnings = new ArrayList<>();
    /**
     * Whitelist store keyed by package name: CheckData tests membership, CreateData adds and
     * DeleteData removes.
     */
    DataHelper mDB;
    /**
     * Stays null until initViewData runs; onClick checks for null before using it on the boost
     * buttons.
     */
    AppRunningAdapter adapter = null;
    private ListView mListView;

    /**
     * Scans running processes off the main thread and streams rows to the adapter through
     * publishProgress. It runs cb only after the rows are sorted and the header text is updated.
     */
    @SuppressWarnings("deprecation")
    private void getDataRunningApp(final Runnable cb) {
        new AsyncTaskCompat<Void, AppDetail, ArrayList<AppDetail>>() {

            @Override
            protected ArrayList<AppDetail> doInBackground(Void... arg0) {
                ArrayList<AppDetail> list = new ArrayList<AppDetail>();
                try {
                    // Each RunningAppProcessInfo carries the process name, pid and importance
                    // level that the filters below use.
                    List<RunningAppProcessInfo> listpids = mAm.getRunningAppProcesses();
                    // The allowed importance levels come back as strings, which is why the test
                    // below turns the int importance into text before calling contains.
                    ArrayList<String> arrayApp = AppUtil.getArrayApp(context);

                    for (RunningAppProcessInfo item : listpids) {

                        // Skips this app's own process, and any process whose importance, as text
                        // (e.g. 400 gives "400"), is not in the allowed list.
                        if (!item.processName.equals(context.getPackageName()) && arrayApp.contains("" + item.importance)) {
                            final AppDetail app = new AppDetail(item);
                            // Processes whose application info cannot be loaded get no row.
                            if (app.loadApplicationInfo(context)) {
                                final int pid[] = { item.pid };
                                // getProcessMemoryInfo takes an array of pids and returns one
                                // MemoryInfo per pid, so this inner loop runs once for the single
                                // pid passed.
                                final MemoryInfo[] memoryInfo = mAm.getProcessMemoryInfo(pid);
                                for (final MemoryInfo memory : memoryInfo) {
                                    // getTotalPss is in kilobytes; multiplying by 0x400 (1024)
                                    // gives bytes, e.g. 2048 KB becomes 2,097,152 bytes.
                                    app.setRam(memory.getTotalPss() * 0x400);
                                    // The static mem field holds the largest byte count seen so
                                    // far and is never reset here; every process with nonzero PSS
                                    // is published.
                                    if (memory.getTotalPss() * 0x400 > mem)
                                        mem = memory.getTotalPss() * 0x400;
                                    // A process reporting zero PSS gets no row, though its RAM
                                    // value was already set above.
                                    if (memory.getTotalPss() * 0x400 > 0) {
                                        app.setRam(memory.getTotalPss() * 0x400);
                                        // The label is compared with the package name below; a
                                        // label that is empty or equal to the package name leaves
                                        // the row unchecked.
                                        String nameLabel = app.getLabel(context);
                                        // system processes are never listed
                                        if (!app.mPakge_name.equals("android")
                                                && !app.mPakge_name.equals("com.android.bluetooth")
                                                && !app.mPakge_name.equals("android.process.acore") && !app.mPakge_name.equals("system") && !app.mPakge_name.equals("com.android.bluetooth")
                                                && !app.mPakge_name.equals("com.android.phone") && !app.mPakge_name.equals("com.android.settings") && !app.mPakge_name.equals("com.android.systemui"))
                                            // two entries mark the app as checked in onProgressUpdate
                                            if (!TextUtils.isEmpty(nameLabel) && !nameLabel.equals(app.mPakge_name) && !adapter.getWhiteList().contains(app.mPakge_name))
                                                publishProgress(app, app);
                                            else
                                                publishProgress(app);
                                    }
                                }
                            }

                        }
                    }
                } catch (Throwable ex) {
                    // Any failure while scanning ends the scan; rows already published stay in the
                    // adapter.
                    FabricHelper.report(RunningAppFragmentCompat.class.getSimpleName(), ex);
                }
                return list;
            }

            // Runs on the main thread after the scan ends; it works on mAppRunnings, which
            // onProgressUpdate has been filling, and not on the returned list.
            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(ArrayList<AppDetail> result) {
                try {
                    // A sorting failure is only printed, so the list is still refreshed, just in
                    // scan order.
                    Collections.sort(mAppRunnings, new AppDetail.AppSorter());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // If any step here throws, the error is dropped and cb does not run, so icons
                    // are not loaded and the progress state stays on.
                    adapter.notifyDataSetChanged();

                    mDetailRunning.setText(getString(R.string.ram_avia, Formatter.formatFileSize(context, BoostUtil.getAvailMemory(context))));
                    mCountApp.setText("" + adapter.getCount());
                    mCountApp.setVisibility(View.VISIBLE);
                    // Only reached when every UI update above succeeded.
                    cb.run();
                } catch (Throwable th) {

                }
            }

            // Hides the count while loading so a stale number is not shown next to the loading
            // text.
            @Override
            protected void onPreExecute() {
                showProgress();
                mDetailRunning.setText(R.string.loading);
                mCountApp.setVisibility(View.GONE);
            }

            // Receives either one AppDetail or the same one twice; two arguments mean the row
            // should start checked.
            @Override
            protected void onProgressUpdate(AppDetail... value) {

                // Marking the row checked before adding it lets refreshTextbutton count its memory
                // in the boost button label at once.
                if (value.length > 1)
                    insertCheckList(value[0]);
                adapter.add(value[0]);

            }

        }.executeParalel();
    }

    /**
     * Opens the app's launcher activity in a new task; a package with no launch intent gives null,
     * and the exception that follows is caught and shown as a toast.
     */
    @SuppressWarnings("deprecation")
    private void handleLaunch(ApplicationInfo appInfo) {
        if (appInfo == null)
            return;

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable ex) {
            Toast.makeText(context, R.string.not_launch_it, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system app-details screen for the package; if starting that intent throws, it
     * tries the settings component directly with the package passed as the "pkg" extra.
     */
    private void handleManage(ApplicationInfo appInfo) {
        if (appInfo == null)
            return;

        boolean ok = false;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + appInfo.packageName);
            intent.setData(uri);
            startActivityForResult(intent, 0);
            ok = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // ok is only set after startActivityForResult returns, so the fallback runs only when the
        // first launch threw.
        if (!ok) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", appInfo.packageName);
                startActivityForResult(intent, 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reverses showProgress: hides the stop button and shows the boost buttons.
     */
    private void hideProgress() {
        mBtStop.setVisibility(View.GONE);
        mLayoutBoost.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the adapter over mAppRunnings, wires row clicks back to this fragment, then starts a
     * scan; the views it touches must already be found.
     */
    private void initViewData() {
        // The adapter is handed this fragment's list, so clearing that list below empties the rows
        // before a new scan fills them.
        adapter = new AppRunningAdapter(context, mAppRunnings);
        mAppRunnings.clear();
        adapter.setOnclickListener(this);
        mListView.setAdapter(adapter);
        updateTextHeader();
        refreshTextbutton();
        loaddata();
    }

    /**
     * Adds the row to the adapter's checked set and recomputes the boost button label.
     */
    private void insertCheckList(AppDetail item) {
        adapter.setListCheck(item);
        refreshTextbutton();
    }

    /**
     * Kills each given process, using root when allowed, and sums the freed bytes from each row's
     * mem. It shows the freed and available totals and finishes the host activity.
     */
    private void killApps(ArrayList<AppDetail> list) {
        long memory = 0;
        final Config mConfig = Config.get(context);
        // Root kill is used only when the setting is on and RootTools.isAccessGiven() returns true.
        final boolean isRooted = mConfig.isRootRamBoost() && RootTools.isAccessGiven();
        CmdUtil cmdUtil = new CmdUtil(context);
        // This iterates a copy of the given list (the checked rows, or every row for kill-all),
        // because adapter.remove changes the adapter's backing list during the loop.
        ArrayList<AppDetail> listCheck = new ArrayList<AppDetail>(list);
        for (AppDetail item : listCheck) {
            ProcessUtil.kill(mAm, item.mProcess, cmdUtil, isRooted);
            // The freed total is the sum of the rows' recorded sizes, e.g. rows of 10 MB and 5 MB
            // report 15 MB released.
            memory += item.mem;
            adapter.remove(item);
        }
        // Recent tasks are cleared only when the setting is on and the Xposed module is active.
        if (mConfig.isClearRecentTasks() && RamBoosterApplication.isXposedActive())
            new TaskManager(context).clearRecentTasks();
        StringBuffer content = new StringBuffer();
        // Builds the toast as "released X | available Y", with both sizes formatted for display.
        content.append(getString(R.string.released)).append(" ").append(Formatter.formatFileSize(context, memory)).append(" | ").append(getString(R.string.available)).append(" ").append(Formatter.formatFileSize(context, (BoostUtil.getAvailMemory(context))));
        Toast.makeText(context, content.toString(), Toast.LENGTH_LONG).show();
        // Closes the host activity after any kill from the buttons, so the list is not shown again
        // after a kill.
        getActivity().finish();
    }

    /**
     * Puts the screen in the loading state and starts a scan whose callback loads icons and
     * restores the buttons.
     */
    private void loaddata() {
        showProgress();
        getDataRunningApp(new Runnable() {

            @Override
            public void run() {
                // Icons are loaded only after all rows exist, so the loader sees the final list.
                adapter.loadIconAsync(mListView);
                hideProgress();
            }
        });
    }

    /**
     * Sets the boost button label from the summed memory of the checked rows; it returns early
     * when the fragment has no activity, because getString needs one.
     */
    private void refreshTextbutton() {
        if (getActivity() == null)
            return;
        try {
            long sumMem = 0;
            for (AppDetail item : adapter.getListCheck()) {
                sumMem += item.mem;
            }
            // With nothing checked the size slot is filled with an empty string; otherwise the
            // formatted size is wrapped in a font tag and rendered through Html.fromHtml.
            if (sumMem == 0)
                mBoostRam.setText(getString(R.string.boost_ram, ""));
            else
                mBoostRam.setText(Html.fromHtml(getString(R.string.boost_ram, String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(context, sumMem)))));
        } catch (Throwable ex) {
            FabricHelper.report(RunningAppFragmentCompat.class.getSimpleName(), ex);
        }
    }

    /**
     * Maps the click type to an action code: type 1 (a tap) gives "0" and opens the action menu,
     * any other type (a long press sends 2) gives "4" and kills the app at once.
     */
    private void setActionClick(int type, final AppDetail app) {
        String action = type == 1 ? "0" : "4";
        String content = "";
        if (action.equals("0")) {
            ShowClick(app).show();

        } else if (action.equals("1")) {
            handleManage(app.getApplicationInfo());
        } else if (action.equals("2")) {
            if (app.mPakge_name.equals("system") || app.mPakge_name.equals("com.android.systemui") || app.mPakge_name.equals("android") || app.mPakge_name.equals("android.process.acore")
                    || app.mPakge_name.equals("com.android.phone") || app.mPakge_name.equals("android.process.media") || app.mPakge_name.equals("com.android.bluetooth")
                    || app.mPakge_name.equals("com.android.settings")) {
                content = getString(R.string.app_should_inside_whitelist, app.getLabel(context));
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
            } else {
                if (mDB.CheckData(app.mPakge_name)) {
                    mDB.DeleteData(app.mPakge_name);
                    adapter.getWhiteList().remove(app.mPakge_name);
                    adapter.notifyDataSetChanged();
                    if (AppUtil.getPreferenceStringExist(context, app.mPakge_name)) {
                        content = context.getString(R.string.launcher_should_inside_whitelist, app.getLabel(context));
                        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mDB.CreateData(app.mPakge_name);
                    adapter.getWhiteList().add(app.mPakge_name);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (action.equals("3")) {
            handleLaunch(app.getApplicationInfo());
        } else if (action.equals("4")) {
            // Kills the app, drops its row and its checked mark, then refreshes the header count
            // and the boost label so both match the remaining rows.
            mAm.killBackgroundProcesses(app.mPakge_name);
            adapter.remove(app);
            updateTextHeader();
            adapter.getListCheck().remove(app);
            refreshTextbutton();
            adapter.notifyDataSetChanged();
        } else if (action.equals("5")) {
            AppUtil.uninstallApp(context, app.mPakge_name);
        }
    }

    /**
     * Shows the stop button and hides the boost buttons while a scan runs.
     */
    private void showProgress() {
        mBtStop.setVisibility(View.VISIBLE);
        mLayoutBoost.setVisibility(View.GONE);
    }

    /**
     * Builds the per-app menu; whitelisted apps get the list_action_out items, others
     * list_action_in. Both handlers map item 0 to manage, 1 to whitelist toggle, 2 to launch, 3 to
     * kill and 4 to uninstall. The caller must call show().
     */
    public AlertDialog.Builder ShowClick(final AppDetail app) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(app.getIcon(context));
        builder.setTitle(app.getLabel(context));

        // Whitelist membership is read once when the menu is built, which decides which item array
        // is shown.
        if (mDB.CheckData(app.mPakge_name)) {
            builder.setItems(R.array.list_action_out, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case 0:
                            handleManage(app.getApplicationInfo());
                            break;
                        case 1:
                            // Core system packages cannot be whitelisted or removed here; the user
                            // only gets a toast.
                            if (app.mPakge_name.equals("com.android.systemui") || app.mPakge_name.equals("system") || app.mPakge_name.equals("android")
                                    || app.mPakge_name.equals("android.process.acore") || app.mPakge_name.equals("com.android.phone")
                                    || app.mPakge_name.equals("android.process.media") || app.mPakge_name.equals("com.android.bluetooth") || app.mPakge_name.equals("com.android.settings")) {
                                String content = getString(R.string.app_should_inside_whitelist, app.getLabel(context));
                                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                            } else {
                                if (mDB.CheckData(app.mPakge_name)) {
                                    mDB.DeleteData(app.mPakge_name);
                                    adapter.getWhiteList().remove(app.mPakge_name);
                                    adapter.notifyDataSetChanged();
                                    if (AppUtil.getPreferenceStringExist(context, app.mPakge_name)) {
                                        String content = context.getString(R.string.launcher_should_inside_whitelist, app.getLabel(context));
                                        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    mDB.CreateData(app.mPakge_name);
                                    adapter.getWhiteList().add(app.mPakge_name);
                                    adapter.notifyDataSetChanged();
                                }
                                // Reloads the adapter's whitelist after the toggle so rows reflect
                                // the stored state.
                                adapter.loadListWhiteList();
                            }
                            break;
                        case 2:
                            handleLaunch(app.getApplicationInfo());
                            break;
                        case 3:
                            mAm.killBackgroundProcesses(app.mPakge_name);
                            adapter.remove(app);
                            adapter.notifyDataSetChanged();
                            break;
                        case 4:
                            AppUtil.uninstallApp(context, app.mPakge_name);

                            break;
                        default:
                            break;
                    }

                }
            });

        } else {

            // Same action mapping as the whitelisted branch, with the item text from
            // list_action_in.
            builder.setItems(R.array.list_action_in, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case 0:
                            handleManage(app.getApplicationInfo());
                            break;
                        case 1:
                            if (app.mPakge_name.equals("com.android.systemui") || app.mPakge_name.equals("system") || app.mPakge_name.equals("android")
                                    || app.mPakge_name.equals("android.process.acore") || app.mPakge_name.equals("com.android.phone")
                                    || app.mPakge_name.equals("android.process.media") || app.mPakge_name.equals("com.android.bluetooth") || app.mPakge_name.equals("com.android.settings")) {
                                String content = getString(R.string.app_should_inside_whitelist, app.getLabel(context));
                                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                            } else {
                                if (mDB.CheckData(app.mPakge_name)) {
                                    mDB.DeleteData(app.mPakge_name);
                                    adapter.getWhiteList().remove(app.mPakge_name);
                                    adapter.notifyDataSetChanged();
                                    if (AppUtil.getPreferenceStringExist(context, app.mPakge_name)) {
                                        String content = context.getString(R.string.launcher_should_inside_whitelist, app.getLabel(context));
                                        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    mDB.CreateData(app.mPakge_name);
                                    adapter.getWhiteList().add(app.mPakge_name);
                                    adapter.notifyDataSetChanged();
                                }
                                adapter.loadListWhiteList();
                            }
                            break;
                        case 2:
                            handleLaunch(app.getApplicationInfo());
                            break;
                        case 3:
                            mAm.killBackgroundProcesses(app.mPakge_name);
                            adapter.remove(app);
                            adapter.notifyDataSetChanged();
                            break;
                        case 4:
                            AppUtil.uninstallApp(context, app.mPakge_name);

                            break;
                        default:
                            break;
                    }

                }
            });
        }

        builder.create();

        return builder;
    }

    /**
     * Keeps the attached context in the shared context field, which every other method here uses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Routes button and row-view clicks. The boost button kills the checked rows, kill-all kills
     * every row, and stop closes the activity. A row's check or info view adds its tagged
     * AppDetail to the checked set.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        ArrayList<AppDetail> list = null;
        // Both kill buttons fall through to killApps with their chosen list; every other id
        // returns early.
        if (id == R.id.action_boost_ram) {
            if (adapter == null)
                return;
            list = adapter.getListCheck();
        } else if (id == R.id.action_kill_all) {
            if (adapter == null)
                return;
            // Kill-all passes the adapter's backing list and ignores the checkboxes.
            list = mAppRunnings;

        } else if (id == R.id.stop) {
            getActivity().finish();
            return;
        } else if (id == R.id.check || id == R.id.view_app_info) {
            AppDetail app = (AppDetail) v.getTag();
            if (adapter != null && app != null) {
                insertCheckList(app);
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            return;
        }

        killApps(list);

    }

    /**
     * Inflates the running-apps layout; the views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_app_running, container, false);
    }

    /**
     * A tap passes type 1, which opens the action menu for that row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppDetail app = adapter.getItem(position);
        setActionClick(1, app);

    }

    /**
     * A long press passes type 2, which kills the app directly.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppDetail app = adapter.getItem(position);
        setActionClick(2, app);
        // Returning true consumes the long press so the item click does not also fire.
        return true;
    }

    /**
     * Refreshes the home-screen widget on leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The widget's free-memory (in MB, as updateWidget takes it) and running-app figures are
        // refreshed whenever the screen is left.
        BoostUtil.updateWidget(context, BoostUtil.getAvailMemory(context) / (1024 * 1024), BoostUtil.countAppRunning(context));
    }

    /**
     * Looks up the views, gets ActivityManager, wires listeners and then loads data. Ads are set
     * up only for an attached activity that hasAd allows.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mDB = DataHelper.getInstance(context);
        mListView = (ListView) v.findViewById(R.id.listViewRunning);
        mBoostRam = (Button) v.findViewById(R.id.action_boost_ram);

        mBoostAllRam = (Button) v.findViewById(R.id.action_kill_all);
        mLayoutBoost = v.findViewById(R.id.layout_boost);
        mBtStop = (Button) v.findViewById(R.id.stop);
        // Must be set before initViewData, whose scan calls mAm.
        mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        context.getPackageManager();
        Config.get(context);
        mBoostRam.setOnClickListener(this);
        mBoostAllRam.setOnClickListener(this);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mBtStop.setOnClickListener(this);
        // These two views must be found before initViewData, since updateTextHeader writes to
        // them.
        mDetailRunning = (TextView) v.findViewById(R.id.detail_running);
        mCountApp = (TextView) v.findViewById(R.id.count_app);
        // Creates the adapter and starts the first scan once every view and the ActivityManager
        // are in place.
        initViewData();

        Activity activityContext = getActivity();
        // getActivity can be null here, so the ad is set up only when an activity is attached and
        // hasAd returns true.
        if (activityContext != null && RamBoosterApplication.hasAd(activityContext)) {
            InterstitialHelper.init(activityContext, getString(R.string.interstitial_id), 30);
        }

    }

    /**
     * Writes the current available memory and the adapter's row count into the header; the adapter
     * must exist before this runs.
     */
    protected void updateTextHeader() {

        mDetailRunning.setText(getString(R.string.ram_avia, Formatter.formatFileSize(context, (BoostUtil.getAvailMemory(context)))));
        mCountApp.setText("" + adapter.getCount());

    }

}
