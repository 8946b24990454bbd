/*
 * Shows the APK files held by AppManBeta in a list with a storage header, and lets the user check
 * rows, act on one row through a context menu, or delete checked files in bulk. The adapter wraps
 * AppManBeta's own list, so the ApkFileItem objects and their isChecked flags are shared with it,
 * and AppManBeta's load, add, change and remove callbacks refresh the rows and header.
 * mSelectedSize holds the byte total of checked items and drives the delete button. Deletion runs
 * from a permission check through a confirmation dialog to a background task that deletes files
 * and removes them from AppManBeta. System install copies the APK into a system app folder through
 * a root shell.
 */
package com.mivavan.rambooster.appman;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.BaseFragmentSearch;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.dialog.DeleteApkDialogFragment;
import com.mivavan.rambooster.dialog.RebootDialogFragment;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.util.IntentUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;
import com.belrolia.util.PermissionUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Registers itself as the listener for row clicks, long presses, the delete button and
 * AppManBeta's APK events, so every callback reads and writes the same fields below.
 */
public class InstallerFragment extends BaseFragmentSearch implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CONST, AppManBeta.OnApkLoaderListener, View.OnClickListener {
    protected ListView mListView;
    /**
     * Byte total of all checked items. Row clicks add or subtract one size, the bulk selections
     * recompute it, and deletions subtract the sizes of checked files; a value of zero or below
     * hides the delete button.
     */
    long mSelectedSize = 0;
    private ProgressBar mEmptyProgressView;
    private TextView mEmptyTextView;
    private TextView mHeaderAppCountView;
    private TextView mHeaderAppStorageView;
    /**
     * Source of the APK list; it must be set before addHeaderView runs, because the header reads
     * its counts from it.
     */
    private AppManBeta mAm;
    private MyAdapter mAdapter;
    private Button mButtonDelete;
    /**
     * Adapter index of the row a context menu acts on, with the header offset already removed; it
     * becomes -1 when the header is long-pressed.
     */
    private int mSelectedPos;
    /**
     * Application context, used by the tasks for toasts and AppManBeta lookups that can run after
     * the activity is gone.
     */
    Context mContext;

    public static InstallerFragment newInstance() {
        InstallerFragment f = new InstallerFragment();
        return f;
    }


    private void addHeaderView() {
        //header
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_install_apk, null);
        mHeaderAppCountView = (TextView) header.findViewById(R.id.text1);
        mHeaderAppStorageView = (TextView) header.findViewById(R.id.text2);

        // Added before setAdapter is called in onCreateView, because ListView on older Android
        // versions rejects headers added after an adapter is set.
        mListView.addHeaderView(header);

        notifyHeaderDataChanged();
    }

    private void notifyHeaderDataChanged() {
        // Counts the whole AppManBeta list, not the filtered rows the adapter currently shows.
        mHeaderAppCountView.setText(getString(R.string.apk_, mAm.getApks().size()));
        try {
            StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long total;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On older versions the block size is cast to long before the multiply, because
                // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which is past the
                // int range.
                total = sfs.getBlockSizeLong() * sfs.getBlockCountLong();
            } else {
                //noinspection deprecation
                total = (long) sfs.getBlockSize() * sfs.getBlockCount();
            }
            // Both sizes are divided down to gigabytes; for example a 1,610,612,736-byte backup
            // total shows as 1.50 and a 32,212,254,720-byte volume as 30.00. Any failure in this
            // block leaves the storage text as it was.
            String detail = String.format(" <font color=\"#424242\">%1$.2f</font><font color=\"#757575\"><small>GB</small></font>" +
                            "/<font color=\"#424242\">%2$.2f</font><font color=\"#757575\"><small>GB</small></font>", mAm.getBackupAppStorageSize() / 1024f / 1024f / 1024f,
                    total / 1024f / 1024f / 1024);
            mHeaderAppStorageView.setText(Html.fromHtml(getString(R.string.percent_free) + detail));
        } catch (Throwable e) {
        }
    }

    private void applySorter() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        View v = inflater.inflate(R.layout.fragment_installer, null);

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setEmptyView(v.findViewById(R.id.empty));
        registerForContextMenu(mListView);
        mEmptyProgressView = (ProgressBar) v.findViewById(R.id.empty_progress);
        mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);
        mButtonDelete = (Button) v.findViewById(R.id.action_delete);
        mButtonDelete.setOnClickListener(this);

        // Must come before addHeaderView, which calls notifyHeaderDataChanged and reads mAm.
        mAm = AppManBeta.get(getActivity());

        //add header
        addHeaderView();

        // Wraps AppManBeta's list itself, which is why the onApk callbacks only need to notify the
        // adapter.
        mAdapter = new MyAdapter(mAm.getApks());
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }

        // Paired with removeApkLoadListener in onDestroyView, so callbacks never reach a view that
        // has been torn down.
        mAm.addApkLoadListener(this);
        updateDeleteButton();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAm.removeApkLoadListener(this);

        // The checked flags live on the shared ApkFileItem objects and outlive this view, so they
        // are cleared here so a recreated view does not start with a stale selection.
        selectNone();
    }

    private void selectNone() {
        for (ApkFileItem item : mAm.getApks()) {
            item.isChecked = false;

        }
        mSelectedSize = 0;

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the header view
        int pos = position - 1;
        // Example: tapping the third data row gives position 3 and pos 2, while tapping the header
        // gives pos -1 and is ignored.
        if (pos >= 0 && pos < mAdapter.getCount()) {
            mSelectedPos = pos;
            mListView.showContextMenu();
            addActionCount(1);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the registered context menu, which reads the pressed row from
        // mSelectedPos; on the header (position 0) it is consumed and no menu opens.
        mSelectedPos = position - 1;
        return mSelectedPos < 0;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_install) {
            // Each action reads mSelectedPos, which onItemClick or onItemLongClick set just before
            // the menu opened.
            onInstall(mAdapter.getItem(mSelectedPos));

        } else if (id == R.id.menu_market_install) {
            onInstallMarket(mAdapter.getItem(mSelectedPos));

        } else if (id == R.id.menu_sys_install) {
            startSysInstallIntent(mAdapter.getItem(mSelectedPos));

        } else if (id == R.id.menu_delete) {
            onDelete(mAdapter.getItem(mSelectedPos));
        }

        // Every branch still falls through to the superclass, so its return value decides whether
        // the event counts as handled.
        return super.onContextItemSelected(item);
    }

    private void onInstall(final ApkFileItem item) {
        IntentUtil.startInstallIntent(getActivity(), item.getFile());
    }

    private void onInstallMarket(final ApkFileItem item) {
        Intents.startMarketAppActivity(getActivity(), item.getPkg());
    }

    private void onDelete(final ApkFileItem item) {
        // A single item skips the confirmation dialog that bulk deletion shows and goes straight
        // to the background delete.
        new ApkFileTask().executeParalel(item);
    }

    @Override
    protected void setSorter(int key) {
        // The stored key is what getSorter reads when onApkLoaded sorts the list.
        PrefUtils.setInt(getActivity(), R.string.key_sort_apk, key);
        applySorter();
    }

    @Override
    protected void onSearchClose() {
        super.onSearchClose();
        if (mAdapter != null) {
            mAdapter.getFilter().filter(null);
        }
    }

    @Override
    protected void onSearchQueryTextChange(String query) {
        // Filtering only starts once loading is done, so a query typed during the scan is not
        // applied to a half-filled list.
        if (mAdapter != null && mAm.getApkStatus() == AppManBeta.STATUS_APK_DONE) {
            mAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 16 is the one onClick uses when it asks for the write permission.
            case 16:
                // Deletion continues only when both read and write are granted; otherwise a toast
                // explains that the action is not allowed.
                if (PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE") &&
                        PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                    doDelete();
                else
                    Toast.makeText(getActivity(), R.string.dont_have_permission_do_this, Toast.LENGTH_LONG).show();

                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inf = new MenuInflater(getActivity());
        inf.inflate(R.menu.menu_appman_installer, menu);
        ApkFileItem item = mAdapter.getItem(mSelectedPos);
        // System install is offered only when RootUtil reports that root access is cached as
        // given.
        menu.findItem(R.id.menu_sys_install).setVisible(RootUtil.getCacheAccessGiven());

        if (item != null) {
            menu.setHeaderTitle(item.getName());
            menu.setHeaderIcon(item.getIcon());
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Bulk selection entries from the options menu; both add to the current selection and
        // never uncheck anything.
        if (id == R.id.menu_select_redundant) {
            selectRedundantApks();

        } else if (id == R.id.menu_select_old) {
            selectOldApks();

        }

        return true;
    }

    private void selectOldApks() {
        new AsyncTaskCompat<Void, ApkFileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The total is rebuilt from scratch by summing every checked file, including ones
                // checked before this pass, so it matches the whole selection.
                mSelectedSize = 0;
                for (ApkFileItem file : mAm.getApks()) {
                    // state 1: older than the installed version
                    if (file.getState() == 1) {
                        file.isChecked = true;
                        publishProgress(file);
                    }

                    // This runs after the state check, so a file checked just above is also
                    // counted.
                    if (file.isChecked) {
                        mSelectedSize += file.getSize();
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(ApkFileItem... values) {
                notifyDataChanged();
            }

        }.executeParalel();
    }

    private void selectRedundantApks() {
        new AsyncTaskCompat<Void, ApkFileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, ApkFileItem> groups = new HashMap();
                mSelectedSize = 0;
                for (ApkFileItem file : mAm.getApks()) {
                    // Files are grouped by package name followed by version code. The first file
                    // of each group is left as it is, and each later file with the same key is
                    // checked. Example: three files for one package at version 5 leave the first
                    // alone and check the other two.
                    String groupKey = file.getPkg() + file.versionCode;

                    if (groups.containsKey(groupKey)) {
                        file.isChecked = true;
                        publishProgress(file);
                    } else {
                        groups.put(groupKey, file);
                    }

                    if (file.isChecked) {
                        mSelectedSize += file.getSize();
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(ApkFileItem... values) {
                notifyDataChanged();
            }

        }.executeParalel();
    }

    public static class FileItemHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mState;
        public TextView mSize;
        public CheckBox mCheck;
    }

    protected void showRebootDialog() {
        RebootDialogFragment.showRebootDialog(getFragmentManager());
    }

    private void updateDeleteButton() {
        // Example: with 3 MB checked the button shows Delete with the formatted size, and
        // unchecking that item brings the total back to 0 and hides the button.
        if (mSelectedSize <= 0) {
            mButtonDelete.setVisibility(View.GONE);
            mButtonDelete.setText(R.string.delete);
        } else {
            mButtonDelete.setVisibility(View.VISIBLE);
            String text = getString(R.string.delete) + " " + String.format("<font color=\"#de000000\">%s</font>", Formatter.formatFileSize(getActivity(), mSelectedSize));
            mButtonDelete.setText(Html.fromHtml(text));
        }

    }

    public void onApkAdded(ApkFileItem apkFileItem) {
        if(mAdapter!=null){
            // The adapter wraps AppManBeta's list, which already holds the item.
            mAdapter.notifyDataSetChanged();
            notifyHeaderDataChanged();
        }

    }

    public void onApkChanged(ApkFileItem apkFileItem) {
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
            notifyHeaderDataChanged();
        }
    }

    public void onApkRemoved(ApkFileItem apkFileItem) {
        if(mAdapter!=null){
            // Unlike add and change, removal also goes through the adapter, so the row leaves the
            // adapter's data and not only the shared list.
            mAdapter.remove(apkFileItem);
            mAdapter.notifyDataSetChanged();
            notifyHeaderDataChanged();
        }
    }

    public void onApkLoaded() {
        mEmptyProgressView.setVisibility(View.GONE);
        mEmptyTextView.setText(R.string.no_backup_file_found);

        // Sorting happens only after the full load, using the key saved by setSorter.
        mAdapter.sort(getSorter());
    }

    private Comparator<ApkFileItem> getSorter() {
        int key = PrefUtils.getInt(getActivity(), R.string.key_sort_apk, 0);
        // Key 0 and any unknown key sort by name A to Z, key 1 by size with the largest first, and
        // key 2 by state with the highest first.
        switch (key) {
            case 0:
            default:
                return new NameComparatorAz();
            case 1:
                return new SizeComparator90();
            case 2:
                return new StateComparatorP();

        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_installer_option;
    }

    class MyAdapter extends com.mivavan.rambooster.adapter.ArrayAdapter<ApkFileItem> implements android.view.View.OnClickListener {

        private LayoutInflater mInflater;

        public MyAdapter(ArrayList<ApkFileItem> list) {
            super(getActivity().getApplicationContext(), list);
            SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public ApkFileItem getItem(int position) {
            return super.getItem(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row builds its holder and stores it as the tag, while a recycled row reuses
            // the holder from its tag; the check below covers only the recycled case.
            FileItemHolder holder = null;

            if (v == null) {
                v = mInflater.inflate(R.layout.item_installer, parent, false);
                holder =  new FileItemHolder();
                holder.mIcon = (ImageView) v.findViewById(R.id.item_icon);
                holder.mName = (TextView) v.findViewById(R.id.item_name);
                holder.mCheck = (CheckBox) v.findViewById(R.id.check);
                holder.mSize = (TextView) v.findViewById(R.id.item_size);
                holder.mState = (TextView) v.findViewById(R.id.item_state);
                v.setTag(holder);
            }

            if(holder == null){
                holder = (FileItemHolder) v.getTag();
            }

            ApkFileItem item = getItem(position);

            if (item.getIcon() == null) {
                holder.mIcon.setImageResource(R.drawable.app);
            } else {
                holder.mIcon.setImageDrawable(item.getIcon());
            }

            holder.mName.setText(item.getName());
            holder.mSize.setText(Formatter.formatFileSize(mContext, item.getSize()));
            // Both the size text and the checkbox carry the item as a tag, so tapping either one
            // toggles the same item in onClick.
            holder.mSize.setTag(item);
            holder.mSize.setOnClickListener(this);
            holder.mCheck.setTag(item);
            holder.mCheck.setChecked(item.isChecked);
            holder.mCheck.setOnClickListener(this);

            // Any state other than 1 to 4 leaves whatever label a recycled row showed before.
            switch (item.getState()) {
                case 4:
                    holder.mState.setText(R.string.not_install);
                    break;

                case 1:
                    holder.mState.setText(R.string.apk_file_state_older);
                    break;

                case 2:
                    holder.mState.setText(R.string.apk_file_state_current);
                    break;

                case 3:
                    holder.mState.setText(R.string.apk_file_state_newer);
                    break;
            }


            return v;
        }

        @Override
        public void onClick(View v) {
            ApkFileItem item = (ApkFileItem) v.getTag();

            // Example: with 0 bytes selected, a click on a 3 MB item makes the total 3 MB, and a
            // second click brings it back to 0.
            item.isChecked = !item.isChecked;

            if (item.isChecked) {
                mSelectedSize = mSelectedSize + item.getSize();
            } else {
                mSelectedSize = mSelectedSize - item.getSize();
            }

            notifyDataChanged();
        }

    }

    protected void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    class ApkFileTask extends AsyncTaskCompat<ApkFileItem, ApkFileItem, Integer> {

        @Override
        protected Integer doInBackground(ApkFileItem... params) {
            int count = 0;
            // A file whose delete returns false is skipped, so it is neither reported nor counted.
            for (ApkFileItem f : params) {
                if (f.getFile().delete()) {
                    publishProgress(f);
                    count++;
                }
            }
            return count;
        }

        @Override
        protected void onProgressUpdate(ApkFileItem... values) {
            try {
                // Runs on the UI thread once per deleted file. The size is subtracted only when
                // the item was checked, so a single delete from the context menu leaves the total
                // unchanged.
                ApkFileItem item = values[0];
                AppManBeta.get(mContext).removeApkFile(item);
                if (item.isChecked) {
                    mSelectedSize = mSelectedSize - item.getSize();
                }
                notifyDataChanged();
            } catch (Throwable e) {
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // The count holds only the files actually deleted, which may be fewer than were
                // asked for.
                Toast.makeText(mContext, getString(R.string.file_deleted_, result), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_delete) {
            // Only the write permission is checked here, but the result handler for request 16
            // asks for read as well.
            if (PermissionUtil.isPermissionGrant(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                doDelete();
            } else {
                PermissionUtil.requestGrantPermission(this, 16, "android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
    }

    private void doDelete() {
        final ArrayList<ApkFileItem> selectedItems = new ArrayList();
        // Walks the full list, not the filtered rows, so checked items hidden by a search are also
        // deleted.
        for (ApkFileItem item : mAm.getApks()) {
            if (item.isChecked) {
                selectedItems.add(item);
            }
        }

        if (selectedItems.size() == 0) {
            Toast.makeText(getActivity(), R.string.no_item_seclted, Toast.LENGTH_SHORT).show();
        } else {
            // Files are deleted only after the user confirms in the dialog; cancelling leaves the
            // selection as it is.
            DeleteApkDialogFragment.show(getFragmentManager(), selectedItems, new DeleteApkDialogFragment.Callback() {
                @Override
                public void onOK() {
                    deleteSelectedFiles(selectedItems);
                }
            });
        }
    }

    protected void deleteSelectedFiles(ArrayList<ApkFileItem> selectedItems) {
        new ApkFileTask().executeParalel(selectedItems.toArray(new ApkFileItem[0]));
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into close, escaped quote,
        // reopen. Example: a'b.apk becomes 'a'\''b.apk', so the shell sees one argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void startSysInstallIntent(final ApkFileItem item){
        new AsyncTaskCompat<Void, Void, Integer>(){
            private ProgressDialog dialog;

            @Override
            protected Integer doInBackground(Void... params) {
                // The result is a string resource id that doubles as the outcome code, which
                // onPostExecute compares and shows.
                if(RootTools.isAccessGiven()){
                    String origin = item.getFile().getAbsolutePath();
                    File apkFile = new File(origin);
                    if(!RootTools.exists(origin)) return R.string.apk_file_not_found;

                    String destination;
                    // A device that has a priv-app folder gets the file there; otherwise it goes
                    // into the older app folder, keeping the APK's file name.
                    if (RootTools.exists("/system/priv-app/")) {
                        destination = "/system/priv-app/" + apkFile.getName();
                    } else {
                        destination = "/system/app/" + apkFile.getName();
                    }

                    try {
                        RootTools.copyFile(origin, destination, true, true);
                        RootTools.remount("/system/", "rw");
                        // Mode 644 lets the owner read and write and everyone else only read the
                        // copied APK.
                        Command command = new Command(0, new String[]{"chmod 644 " + shellQuote(destination)});
                        RootTools.getShell(true).add(command);
                        return R.string.sys_install_succcess;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return R.string.sys_install_fail;
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        return R.string.sys_install_fail;
                    } catch (RootDeniedException e) {
                        e.printStackTrace();
                    }
                }

                // Reached when the isAccessGiven() check fails or after the exception above; both report
                // su_error.
                return R.string.su_error;
            }

            @Override
            protected void onPreExecute() {
                // Shown before the background work starts and dismissed in onPostExecute whatever
                // the result.
                dialog = ProgressDialog.show(getActivity(), "", getString(R.string.installing), true);
                dialog.show();
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    if(dialog != null) dialog.dismiss();
                    // Only the success message takes the app name as a format argument and is
                    // followed by the reboot prompt; every other id is shown as it is.
                    if(R.string.sys_install_succcess == result){
                        Toast.makeText(mContext, getString(result, item.getName()), Toast.LENGTH_LONG).show();
                        showRebootDialog();
                    } else {
                        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable e) {
                }
            }
        }.executeParalel();
    }

    class StateComparatorP implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            if (lhs == null || rhs == null) return 0;

            // Subtracting lhs from rhs puts higher states first, so not installed (4) comes before
            // newer, current and older.
            return rhs.getState() - lhs.getState();
        }
    }

    class SizeComparator90 implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            if (lhs == null || rhs == null) return 0;

            // Negating the difference puts larger files first. Example: with 10 MB on the left and
            // 2 MB on the right the result is negative, so the 10 MB file sorts earlier.
            return (int) -(lhs.getSize() - rhs.getSize());
        }
    }

    class NameComparatorAz implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            // Treats a null item, or a null name on the left, as equal to anything, so such
            // entries keep no fixed place in the order.
            if (lhs == null || rhs == null || lhs.getName() == null) return 0;

            return lhs.getName().compareToIgnoreCase(rhs.getName());

        }
    }
}
