/*
 * Builds its view from the App held in mApp, showing the app's sizes and hiding controls that root
 * access or empty sizes rule out. onClick routes each button to a handler. Backup, enable/disable,
 * uninstall and auto-start each run an AsyncTaskCompat that shows the progress bar, does shell or
 * file work off the UI thread and reports with a toast. Data reset instead chains a process kill,
 * an ordered broadcast and a root delete. The caller sees results through the App object it passed
 * in, which the tasks mutate, and through its dismiss listener.
 */
package com.mivavan.rambooster.dialog;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.util.AsyncTaskCompat;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.rambooster.R;
import com.stericson.RootTools.RootTools;

import java.io.File;

/**
 * Detail dialog for one installed app, offering backup, data reset, cache clear, launch,
 * uninstall, enable or disable and auto-start toggling. mApp must be set before onCreateView,
 * which only showDialog does; a dialog recreated without it closes.
 */
public class UserAppDialogFragment extends BaseDialogFragment implements
		View.OnClickListener {


	/**
	 * These labels are hidden when the matching size is zero or below, and the cache label is also
	 * hidden without root access.
	 */
	private TextView cacheSize;
	private TextView dataSize;
	private TextView appSize;

	private TextView mTitleView;
	private ImageView mIconView;

	/**
	 * Made visible in each task's onPreExecute and hidden again in its onPostExecute.
	 */
	private ProgressBar mProgressView;
	/**
	 * Shared by every handler and task below, which read its package and change its state flags.
	 */
	private App mApp;
	/**
	 * Run only when uninstall is pressed without root access, right after the dialog is dismissed.
	 */
	private BaseDialogFragment.Callback mCallBack;
	private TextView mClearDataMessage;
	private Button mToggleAuto;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must be called here, before the dialog is created, for the no-title style to
		// apply.
		setStyle(STYLE_NO_TITLE, R.style.AppDialog);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mApp == null) {
			// Recreated by the system without its app and callback: close instead.
			dismiss();
			return null;
		}
		View root = inflater.inflate(R.layout.dialog_user_app, null);

		mIconView = (ImageView) root.findViewById(R.id.icon);
		if (mApp.cachedIcon != null) {
			mIconView.setImageDrawable(mApp.cachedIcon);
		} else {
			mIconView.setVisibility(View.GONE);
		}

		mTitleView = (TextView) root.findViewById(R.id.title);
		mTitleView.setText(mApp.getName());

		mProgressView = (ProgressBar) root.findViewById(R.id.progress);

		cacheSize = (TextView) root.findViewById(R.id.cache_size);
		dataSize = (TextView) root.findViewById(R.id.data_size);
		appSize = (TextView) root.findViewById(R.id.app_size);
		mToggleAuto = (Button) root.findViewById(R.id.button_auto_start);
		mLayoutNeedRoot = root.findViewById(R.id.layout_need_root);

		cacheSize.setText(getString(R.string.cache_size,
				Formatter.formatFileSize(getActivity(), mApp.cacheSize)));

		root.findViewById(R.id.button_backup).setOnClickListener(this);
		mToggleAuto.setOnClickListener(this);
		clear_data = (Button) root.findViewById(R.id.button_reset);
		clear_data.setOnClickListener(this);
		root.findViewById(R.id.button_launch).setOnClickListener(this);
		root.findViewById(R.id.button_uninstall).setOnClickListener(this);
		root.findViewById(R.id.button_disable).setOnClickListener(this);
		clear_cache = (Button) root.findViewById(R.id.button_clear_cache);
		clear_cache.setOnClickListener(this);


		// A size of zero or below hides both the label and its clear button; for example,
		// cacheSize 0 leaves no clear-cache action.
		if (mApp.cacheSize <= 0) {
			clear_cache.setVisibility(View.GONE);
			cacheSize.setVisibility(View.GONE);
		} else {
			cacheSize.setText(getString(R.string.cache_size,
					Formatter.formatFileSize(getActivity(), mApp.cacheSize)));
		}

		if (mApp.dataSize <= 0) {
			clear_data.setVisibility(View.GONE);
			dataSize.setVisibility(View.GONE);
		} else {
			dataSize.setText(getString(R.string.data_size,
					Formatter.formatFileSize(getActivity(), mApp.dataSize)));
		}
		
		appSize.setText(getString(R.string.app_size,
				Formatter.formatFileSize(getActivity(), mApp.appSize)));
		
		// Without root access, the reset button becomes an app-details shortcut (see onResetData),
		// and the cache and auto-start controls are hidden.
		if (!RootUtil.getCacheAccessGiven()) {
			cacheSize.setVisibility(View.GONE);
			clear_data.setText(R.string.app_detail);
			clear_cache.setVisibility(View.GONE);
			mLayoutNeedRoot.setVisibility(View.GONE);
		} else {
			
			// With root access, the toggle is labelled with the action it will take. If
			// hasAutoStart() is false, the whole root-only layout is hidden.
			if (mApp.hasAutoStart()) {
				if (mApp.autoStart()) {
					mToggleAuto.setText(R.string.diable_auto_start);
				} else {
					mToggleAuto.setText(R.string.enable_auto_start);
				}
			} else {
				mLayoutNeedRoot.setVisibility(View.GONE);
			}
		}
		
		return root;
	}

	public static void showDialog(FragmentManager fm, App app,
			DialogInterface.OnDismissListener onDismissListener, Callback callBack) {
		// A null app shows nothing. Any failure from show, such as a fragment manager that has
		// already saved its state, is printed and swallowed.
		if (app != null) {
            try {
                UserAppDialogFragment newFragment = new UserAppDialogFragment();
                newFragment.setOnDismissListener(onDismissListener);
                newFragment.mCallBack = callBack;
                newFragment.mApp = app;
                newFragment.show(fm, UserAppDialogFragment.class.getSimpleName());
            } catch (Throwable th) {
                th.printStackTrace();
            }
		}
	}

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_backup:
			onBackup();
			break;
		case R.id.button_disable:
			onDisable();
			break;
		case R.id.button_reset:
			onResetData();
			break;
		case R.id.button_auto_start:
			toggleAutoStart();
			break;
		case R.id.button_launch:
			handleLaunch();
			break;
		case R.id.button_uninstall:
			// Without root access, uninstalling is handed back to the caller through the callback
			// instead of this dialog's root path.
			if (!RootUtil.getCacheAccessGiven()) {
				dismiss();
				if (mCallBack != null) mCallBack.runCallback();
			} else {
				onUninstall();
			}
			break;
		case R.id.button_clear_cache:
			// The root flag lets CacheUtil choose how to clear. mApp.cacheSize is set to 0 so
			// later readers of the App see no cache, while this dialog stays open.
			CacheUtil.get(getActivity()).clearCache(mApp.getPackage(), RootUtil.getCacheAccessGiven());
			mApp.cacheSize = 0;
			break;
		default:
			break;
		}

	}

	private Button clear_data;
	private Button clear_cache;
	private View mLayoutNeedRoot;

	private void handleLaunch() {
		if (mApp != null) {
			try {
				// getLaunchIntentForPackage returns null for a package with no launcher entry. The
				// NullPointerException that follows is swallowed and the dialog stays open.
				Intent intent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(mApp.getPackage());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				dismiss();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Result receiver for the ordered broadcast sent in checkForceStop. It runs once, after that
	 * broadcast has passed through all receivers, and only then wipes the data.
	 */
	private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			clearData();
		}
	};

	/**
	 * Sends an ordered QUERY_PACKAGE_RESTART broadcast that carries the package as a URI, as a
	 * one-element array and by uid. Its completion triggers clearData, so deletion waits until the
	 * query has been delivered.
	 */
	private void checkForceStop(App app) {
		Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART", Uri
				.fromParts("package", app.getPackage(), null));
		intent.putExtra("android.intent.extra.PACKAGES", new String[] { app.getPackage() });
		intent.putExtra(Intent.EXTRA_UID, app.getAppInfo().uid);
		getActivity().sendOrderedBroadcast(intent, null,
				mCheckKillProcessesReceiver, null, 0, null,
				null);
	}

	private void forceStopPackage(String pkgName) {
		ActivityManager am = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// killBackgroundProcesses ends only processes the system treats as background, and it
		// needs the KILL_BACKGROUND_PROCESSES permission.
		am.killBackgroundProcesses(pkgName);
	}

	/**
	 * With root access, this stops the app's background processes and then deletes its data when
	 * the restart query completes. If either step throws, the data is deleted at once. Either way,
	 * the dialog is dismissed immediately, before any deletion finishes.
	 */
	private void onResetData() {
		if (!RootUtil.getCacheAccessGiven()) {
			mApp.showAppDetail(getActivity());
		} else {
			try {
				forceStopPackage(mApp.getPackage());
				checkForceStop(mApp);
			} catch (Throwable e) {
				e.printStackTrace();
				clearData();
			}
		}
		dismiss();
	}

	private void clearData() {
			RootTools.deleteFileOrDirectory(mApp.getAppInfo().dataDir + "/*",
					true);
	}

	/**
	 * Copies each given app's APK into backups/apps on external storage. folder is set on the UI
	 * thread and dest on the worker thread, and onPostExecute reads both.
	 */
	class BackupTask extends AsyncTaskCompat<App, Object, Integer> {
		private String dest;
		private File folder;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressView.setVisibility(View.VISIBLE);
			// The folder is created on the UI thread. doInBackground then reports failure unless
			// it is a writable directory.
			File root = Environment.getExternalStorageDirectory();
			folder = new File(root, "backups/apps");
			folder.mkdirs();
		}

		@Override
		protected Integer doInBackground(App... params) {
			// Returns 0 as soon as one copy yields a file, so only the first success is recorded.
			// Returns 1 when the folder is unusable or no copy yields a file.
			if (folder.canWrite() && folder.isDirectory()) {
				for (App app : params) {
					String src = app.getAppInfo().sourceDir;
					String version;
					
					try {
						PackageInfo pinfo = getActivity().getPackageManager()
								.getPackageInfo(mApp.getPackage(), 0);
						 version = pinfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						version = "";
						e.printStackTrace();
					}

					// The file is named package_versionName.apk: package a.b at version 2.1
					// becomes a.b_2.1.apk, and an unknown version gives a.b_.apk.
					dest = new File(folder, String.format("%s_%s",
							app.getPackage(), version) + ".apk")
							.getAbsolutePath();
					StorageUtil.copyFile(src, dest);
					if (new File(dest).isFile()) {
						return 0;
					}
				}
			}
			return 1;
		}

		/**
		 * Records the backup on mApp (item, STATE_BACKUP and the current time), asks the media
		 * scanner to index the file and registers it with AppManBeta. A failure in any step is
		 * printed, and the success toast still shows.
		 */
		private void saveBackupSuccessState(String dest) {
			try {
				ApkFileItem apkFile = new ApkFileItem(new File(dest));
				apkFile.loadInfo(getActivity().getPackageManager());
				mApp.addBackupItem(apkFile);
				mApp.addState(App.STATE_BACKUP);
				mApp.setBackupDate(System.currentTimeMillis());
				getActivity()
						.sendBroadcast(
								new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(apkFile.getFile())));
				AppManBeta.get(getActivity()).addApkFile(apkFile);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The catch-all covers a fragment detached before the task ends: getActivity() then
			// returns null and getString throws.
			try {
				mProgressView.setVisibility(View.GONE);
				if (result == 0) {
					saveBackupSuccessState(dest);
					Toast.makeText(
							getActivity(),
							getString(R.string.backuped_at,
									folder.getAbsolutePath()), Toast.LENGTH_LONG)
							.show();
				} else if (result == 1) {
					Toast.makeText(getActivity(), R.string.backup_write_error,
							Toast.LENGTH_LONG).show();
				}

			} catch (Throwable th) {
			}
		}
	}

	private void onBackup() {
		BackupTask task = new BackupTask();
		task.executeParalel(new App[] { mApp });
	}

	/**
	 * Switches the whole package between enabled and frozen through CmdUtil, then confirms the
	 * change by reading the package manager. The result is 0 for enabled, 1 for disabled and 2 for
	 * unchanged or failed, and only 2 keeps the dialog open.
	 */
	private void onDisable() {
		AsyncTaskCompat<App, Object, Integer> task = new AsyncTaskCompat<App, Object, Integer>() {
			private PackageManager mPm;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
				// Captured on the UI thread before the background step reads states with it.
				mPm = getActivity().getPackageManager();
			}

			@Override
			protected Integer doInBackground(App... params) {
				try {
					if (mApp.isFrozen()) {
						CmdUtil.get(getActivity()).enable(mApp.getPackage());
						try {
							// Gives the command a second to take effect before the state is read
							// back.
							Thread.sleep(1000);
						} catch (Throwable th) {
						}
						final int state = mPm.getApplicationEnabledSetting(mApp
								.getPackage());
						// DEFAULT counts as enabled because it means the state declared in the
						// manifest.
						if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								|| state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
							mApp.removeState(App.STATE_FREEZE);
							return 0;
						}
					} else {
						CmdUtil.get(getActivity()).disable(mApp.getPackage());
						try {
							Thread.sleep(1000);
						} catch (Throwable th) {
						}
						final int state = mPm.getApplicationEnabledSetting(mApp
								.getPackage());
						if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
								|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
							mApp.addState(App.STATE_FREEZE);
							return 1;
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
				return 2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {
					mProgressView.setVisibility(View.GONE);
					if (result == 0) {
						Toast.makeText(getActivity(), R.string.app_enabled,
								Toast.LENGTH_LONG).show();
						dismiss();
					} else if (result == 1) {
						Toast.makeText(getActivity(), R.string.app_disabled,
								Toast.LENGTH_LONG).show();
						dismiss();
					} else {
						Toast.makeText(getActivity(), R.string.failed_to_change_state,
								Toast.LENGTH_LONG).show();
					}
				} catch (Throwable th) {
				}
			}

		};
		task.executeParalel(new App[] { mApp });
	}

	/**
	 * Reached only with root access. Deletes the APK file, runs pm uninstall, waits 1.5 s and
	 * counts the package's absence as success (0). Otherwise it returns 1, which only hides the
	 * progress bar.
	 */
	private void onUninstall() {
		AsyncTaskCompat<App, Object, Integer> task = new AsyncTaskCompat<App, Object, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Integer doInBackground(App... params) {
				try {
					CmdUtil cmd = CmdUtil.get(getActivity());
					cmd.rm(mApp.getAppInfo().sourceDir);
					cmd.pmUninstall(mApp.getPackage());
					try {
						Thread.sleep(1500);
					} catch (Throwable th) {
					}
					if (!PackageUtil.hasPackage(getActivity(),
							mApp.getPackage())) {
						return 0;
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {
					mProgressView.setVisibility(View.GONE);
					if (result == 0) {
						Toast.makeText(getActivity(), R.string.app_deleted,
								Toast.LENGTH_LONG).show();
						dismiss();
					}
				} catch (Throwable th) {
				}
			}

		};
		task.executeParalel(new App[] { mApp });
	}

	/**
	 * Disables or enables mApp.component depending on autoStart(), then reads its state after one
	 * second to clear or set STATE_ENABLE_AUTO_START. Any state other than the two disabled ones
	 * is recorded as enabled (1), including -1 when the read fails, and an exception also gives 1.
	 */
	private void toggleAutoStart() {
		AsyncTaskCompat<App, Object, Integer> task = new AsyncTaskCompat<App, Object, Integer>() {
			private PackageManager mPm;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
				mPm = getActivity().getPackageManager();
			}

			@Override
			protected Integer doInBackground(App... params) {
				try {
					CmdUtil cmd = new CmdUtil(getActivity());
					if (mApp.autoStart()) {
						cmd.disable(mApp.component.getPackageName(),
								mApp.component.getClassName());
					} else {
						cmd.enable(mApp.component.getPackageName(),
								mApp.component.getClassName());
					}
					Thread.sleep(1000);
					int state = -1;
					try {
						state = mPm.getComponentEnabledSetting(mApp.component);
					} catch (Throwable th) {
					}
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						mApp.removeState(App.STATE_ENABLE_AUTO_START);
						return 0;
					}
					
					mApp.addState(App.STATE_ENABLE_AUTO_START);
					return 1;
				} catch (Throwable th) {
					return 1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {

					mProgressView.setVisibility(View.GONE);
					// Both outcomes show the label for the new state as a toast and close the
					// dialog.
					if (result == 0) {
						Toast.makeText(getActivity(),
								R.string.diable_auto_start, Toast.LENGTH_LONG)
								.show();
						dismiss();
					} else if (result == 1) {
						Toast.makeText(getActivity(),
								R.string.enable_auto_start, Toast.LENGTH_LONG)
								.show();
						dismiss();
					} else {
						Toast.makeText(getActivity(),
								"try again",
								Toast.LENGTH_LONG).show();
					}
				} catch (Throwable th) {
				}
			}

		};
		task.executeParalel(new App[] { mApp });

	}
	
}
