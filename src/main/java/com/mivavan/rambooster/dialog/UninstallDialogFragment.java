/*
 * Lists the apps chosen for uninstall with their total size and count, and can offer to clean the
 * junk folders stored in shared preferences under `"js"` plus the package name. Pressing OK
 * registers a package-removal receiver and starts a `Handler` loop over `mListAction`. Message 0
 * handles the app at `mIndex`, and message 1 moves `mIndex` forward and sends 0 again. When the
 * system's device-admin or uninstall screen is opened, the loop pauses with `mRequestCode` set to
 * 10 or 11, and `onResume` restarts it from that code. The loop ends when the index passes the
 * last app or the run is canceled, and then `Callback.onDone` is called.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.junkscanner.ActivityDetail;
import com.mivavan.rambooster.junkscanner.FolderModel;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.belrolia.ramboosterpro.R;

import java.io.File;
import java.util.ArrayList;

public class UninstallDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Called when the uninstall loop finishes and when Cancel is pressed.
	 */
	public interface Callback {
		void onDone();
	}

	/**
	 * Reuses each row's views through an `Item` kept in the view tag. Apps already marked
	 * `isUninstalled` are drawn with a strike-through.
	 */
	class AdapterListApp extends ArrayAdapter<App> {
		class Item {
			public TextView mName;
			public TextView mSize;
		}

		protected LayoutInflater mInflater;
		private Context mContext;

		public AdapterListApp(Context context, ArrayList<App> apps) {
			super(context, 0, apps);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public View getView(int position, View view, ViewGroup parent) {
			Item item = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_info_app, parent, false);
				item = new Item();
				item.mName = (TextView) view.findViewById(R.id.app_name);
				item.mSize = (TextView) view.findViewById(R.id.app_size);
				view.setTag(item);
			} else {
				item = (Item) view.getTag();
			}
			App app = this.getItem(position);

			item.mSize.setText(app.getSize(mContext));
			item.mName.setText(app.getName());
			// The flag is set or cleared every time because a recycled row keeps the flags of the
			// app it showed before.
			if (app.isUninstalled) {
				item.mName.setPaintFlags(item.mName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				item.mName.setPaintFlags(item.mName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
			return view;
		}

	}

	/**
	 * Listens for package-removal broadcasts with the `package` scheme while the loop runs.
	 */
	class ApplicationChangeReceiver extends BroadcastReceiver {

		private ArrayList<String> mPackages;

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// `substring(8)` drops the `package:` prefix from the data string and leaves the
				// package name.
				String packageName = intent.getDataString().substring(8);
				mPackages.contains(packageName);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Creates a fresh `mPackages` on every registration. The receiver is registered on the
		 * current activity.
		 */
		public void register() {
			mPackages = new ArrayList<String>();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			getActivity().registerReceiver(this, filter);
		}

		/**
		 * Errors are swallowed because this can run both at the end of the loop and again from
		 * `onDestroy`.
		 */
		public void unregister() {
			try {
				getActivity().unregisterReceiver(this);
			} catch (Throwable e) {
			}
		}
	}

	private final ArrayList<App> mListAction = new ArrayList<App>();
	/**
	 * Static flags that outlive the dialog. They are set only when the junk row is shown and OK is
	 * pressed.
	 */
	public static boolean STATE_IN_APP = false;
	public static boolean STATE_CLEAN = false;

	private ListView listView;
	private AdapterListApp adapterListApp;
	private View mButtonOk;
	private ImageView indicator;
	private View layout_list_app;

	private ApplicationChangeReceiver mReceiver;
	private Callback mCallback;
	private CheckBox cbClean;
	private TextView size_info;
	private TextView number_list;
	private long mSize;
	private boolean mIsJunk;
	private ArrayList<App> mListJunkApp = new ArrayList<App>();

	protected boolean mCanceled = false;

	/**
	 * For example, apps of 10 MB and 5 MB show 15 MB with a count of 2.
	 */
	private void calculateSize() {
		long totalSize = 0;
		for (App app : mListAction) {
			totalSize += app.getSize();
		}
		size_info.setText(Formatter.formatFileSize(getActivity(), totalSize));
		number_list.setText(getString(R.string.number_app_uninstall, mListAction.size()));
	}

	private boolean checkHaveJunkFolder() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		mSize = 0;
		boolean hasJunkFolder = false;
		for (int i = 0; i < mListAction.size(); i++) {
			App app = mListAction.get(i);
			String stringJunkPath = sharedPreferences.getString("js" + app.getPackage(), "");
			if (!stringJunkPath.equals("")) {
				mListJunkApp.add(app);
				hasJunkFolder = true;
				if (stringJunkPath.contains("@@")) {
					String[] listFolder = stringJunkPath.split("@@");
					for (String path : listFolder) {
						mustChecked(path);
					}
				} else {
					mustChecked(stringJunkPath);
				}
			}
		}
		return hasJunkFolder;
	}

	/**
	 * Copies the given apps into `mListAction`, so later changes to the caller's list do not alter
	 * this dialog.
	 */
	public static UninstallDialogFragment create(ArrayList<App> listApps, Callback callback) {
		UninstallDialogFragment fragment = new UninstallDialogFragment();
		fragment.mCallback = callback;
		fragment.mListAction.addAll(listApps);
		return fragment;
	}

	/**
	 * Starts as true and becomes false once any non-empty junk folder is important. Nothing in
	 * this class sets it back to true.
	 */
	private boolean mIsChecked = true;

	/**
	 * Folders of size zero are skipped, both for the running total and for the importance check.
	 */
	private void mustChecked(String path) {
		FolderModel folder = new FolderModel();
		folder.calculateFolder(new File(path), getActivity());
		if(folder.folderSize!=0){
			mSize += folder.folderSize;
			if (folder.isImportantFolder()) {
				mIsChecked = false;
			}
		}
	}

	public static void show(FragmentManager fm, ArrayList<App> listApps, Callback callback) {
		create(listApps, callback).show(fm, UninstallDialogFragment.class.getSimpleName());
	}

	/**
	 * Opens the stored path of the first junk app in the browser. `mRequestCode` is not changed,
	 * so returning from the browser does not move the loop forward.
	 */
	private void startBrowseActivity() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		String stringJunkPath = sharedPreferences.getString("js" + mListJunkApp.get(0).getPackage(), "");
		Intent intent = new Intent(getActivity(), BrowserActivity.class);
		intent.putExtra("path", stringJunkPath);
		intent.putExtra("mode", 1);
		intent.putExtra("view", 1);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.indicator) {
			if (layout_list_app.getVisibility() == View.VISIBLE)
				layout_list_app.setVisibility(View.GONE);
			else {
				layout_list_app.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the checkbox is set up below, because it computes `mSize` and
		// `mIsChecked`.
		mIsJunk = checkHaveJunkFolder();
		View view = inflater.inflate(R.layout.dialog_list_app_uninstall, null);
		listView = (ListView) view.findViewById(R.id.list);
		indicator = (ImageView) view.findViewById(R.id.indicator);
		size_info = (TextView) view.findViewById(R.id.info_free);
		number_list = (TextView) view.findViewById(R.id.number_list);
		calculateSize();
		layout_list_app = view.findViewById(R.id.layout_list_app);
		adapterListApp = new AdapterListApp(getActivity(), mListAction);
		listView.setAdapter(adapterListApp);
		listView.setEmptyView(view.findViewById(R.id.empty));
		if (mIsJunk) {
			view.findViewById(R.id.lnClean).setVisibility(View.VISIBLE);
			cbClean = (CheckBox) view.findViewById(R.id.cb_clear_junk);
			cbClean.setChecked(mIsChecked);
			cbClean.setText(Html.fromHtml(getResources().getString(R.string.cb_clean_folder) + "("
					+ String.format("<font color=\"#de000000\">%s</font>",
							Formatter.formatFileSize(getActivity(), mSize)) + ")"));
		}
		view.findViewById(R.id.txtDetail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A single junk app with a single path opens the browser directly. Otherwise every
				// junk app is sent to `ActivityDetail` in a bundle under the keys `"0"`, `"1"` and
				// so on, along with the count.
				if (1 == mListJunkApp.size()) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
					String stringJunkPath = sharedPreferences.getString("js" + mListJunkApp.get(0).getPackage(), "");
					if (!stringJunkPath.contains("@@")) {
						startBrowseActivity();
						return;
					}
				}
				Intent intent = new Intent(getActivity(), ActivityDetail.class);
				Bundle bundle = new Bundle();
				for (int i = 0; i < mListJunkApp.size(); i++) {
					bundle.putParcelable("" + i, mListJunkApp.get(i));
				}
				intent.putExtra("size", mListJunkApp.size());
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Makes the next message 0 end the loop instead of handling another app.
				mCanceled = true;
				// Drops the loop's pending message, which would end the run a second time.
				mHandler.removeCallbacksAndMessages(null);
				if (mCallback != null) {
					mCallback.onDone();
				}
				UninstallDialogFragment.this.dismiss();
			}
		});
		mButtonOk = view.findViewById(R.id.ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsJunk) {
					// `cbClean` exists only when `mIsJunk` is true, so the flags are read and set
					// only in that case.
					STATE_CLEAN = cbClean.isChecked();
					STATE_IN_APP = true;
				}
				layout_list_app.setVisibility(View.VISIBLE);
				// `onUninstallApps` disables OK so that a second tap cannot start another loop.
				onUninstallApps();
			}
		});
		indicator.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A run closed mid-way (back, outside touch, cancel) never reaches its own unregister.
		if (mReceiver != null) {
			mReceiver.unregister();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Code 10 means the user is back from the device-admin screen. If the app is still an
		// admin, it is skipped with message 1; otherwise the same index is retried with message 0.
		// Code 11 means the user is back from the system uninstall screen, and the loop moves on
		// whatever the user chose.
		if (mRequestCode == 10) {
			if (mIndex >= 0 && mIndex < mListAction.size()) {
				App app = mListAction.get(mIndex);
				if (PackageUtil.isDeviceAdminEnabled(getActivity(), app.getPackage())) {
					Toast.makeText(getActivity(),
							getString(R.string.cannot_uninstall_device_administrator_app, app.getName()),
							Toast.LENGTH_LONG).show();
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(0);
				}
			}
		} else if (mRequestCode == 11) {
			try {
				mHandler.sendEmptyMessage(1);
			} catch (Throwable e) {
			}
		}
		// Reset so that a later resume with no pending request does not drive the loop.
		mRequestCode = 0;
	}

	/**
	 * Uses the deprecated no-argument constructor, so the handler is bound to the looper of the
	 * thread that constructs the fragment.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// When the loop ends, it unregisters the receiver, waits one second on this
				// thread, dismisses the dialog and then calls `onDone`.
				if (mCanceled || mIndex >= mListAction.size()) {
					Logging.e("UNINSTALL %s  no more", mIndex);
					mReceiver.unregister();
					try {
						Thread.sleep(1000);
						UninstallDialogFragment.this.dismiss();
					} catch (Throwable e) {
					}
					if (mCallback != null) {
						mCallback.onDone();
					}
					return;
				}

				App app = mListAction.get(mIndex);
				Logging.e("UNINSTALL %s %s", mIndex, app.getName());
				// An active device admin must be deactivated before it can be uninstalled. The
				// loop pauses with code 10 until `onResume`.
				if (PackageUtil.isDeviceAdminEnabled(getActivity(), app.getPackage())) {
					app.startDeviceAdmin(getActivity());
					mRequestCode = 10;
					return;
				}

				// With root, the uninstall runs directly. The row is struck through and the loop
				// moves on without waiting for the removal broadcast.
				if (RootUtil.checkRoot()) {
					FragmentActivity activity = UninstallDialogFragment.this.getActivity();
					CmdUtil cmd = new CmdUtil(activity);
					cmd.pmUninstall(app.getPackage());
					app.isUninstalled = true;
					adapterListApp.notifyDataSetChanged();
					sendEmptyMessage(1);
					return;
				}
				// Without root, the system uninstall screen is opened, and the loop waits for
				// `onResume` with code 11.
				app.showAppUninstall(getActivity());
				mRequestCode = 11;

			} else if (msg.what == 1) {
				Logging.e("NEXT %s", mIndex);
				mIndex++;
				sendEmptyMessage(0);
			}
		}
	};
	private int mRequestCode = 0;
	/**
	 * Index of the app currently being handled. It only increases, through message 1.
	 */
	private int mIndex = 0;

	/**
	 * Starts the loop at the current `mIndex`, which is 0 for a new fragment.
	 */
	protected void onUninstallApps() {
		mReceiver = new ApplicationChangeReceiver();
		mReceiver.register();
		mButtonOk.setEnabled(false);

		mHandler.sendEmptyMessage(0);
	}
}
