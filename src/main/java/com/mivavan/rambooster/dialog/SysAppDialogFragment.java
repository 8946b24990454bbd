/*
 * Shows a dialog for one system app that can back up its APK, switch the app between enabled and
 * disabled, or uninstall it. The `App` is put into `mApp` by `showDialog` before the dialog is
 * shown, and every action reads it from there. Each action runs as an `AsyncTaskCompat` started
 * with `executeParalel`. It shows `mProgressView` in `onPreExecute`, does the file or command work
 * in `doInBackground`, and then hides the progress bar and shows a toast in `onPostExecute`. The
 * background work updates `mApp`'s state flags, so callers see the new backup or freeze state once
 * the dialog is dismissed.
 */
package com.mivavan.rambooster.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.CmdUtil;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.util.AsyncTaskCompat;
import com.belrolia.ramboosterpro.R;

import java.io.File;

public class SysAppDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Copies the app's APK into `backups/apps` on external storage. The result is 0 when the copy
	 * left a file at `dest`, and 1 when the folder is not a writable directory or no file
	 * appeared. `folder` is set in `onPreExecute`, `dest` in `doInBackground`, and both are read
	 * again in `onPostExecute`.
	 */
	class BackupTask extends AsyncTaskCompat<App, Object, Integer> {

		private File folder;
		private String dest;

		/**
		 * Parses the copied APK and records it on `mApp` as a backup item with `STATE_BACKUP` and
		 * the current time. It then asks the media scanner to index the file and hands it to
		 * `AppManBeta`. Any failure is printed and swallowed, so the success toast still appears.
		 */
		private void saveBackupSuccessState(String dest) {
			try {
				ApkFileItem apkFile = new ApkFileItem(new File(dest));
				apkFile.loadInfo(getActivity().getPackageManager());

				mApp.addBackupItem(apkFile);
				mApp.addState(App.STATE_BACKUP);
				mApp.setBackupDate(System.currentTimeMillis());
				getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.fromFile(apkFile.getFile())));
				AppManBeta.get(getActivity()).addApkFile(apkFile);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(App... params) {
			// `mkdirs` already ran in `onPreExecute`. If the folder is still not a writable
			// directory, the loop is skipped and the result is 1.
			if (folder.canWrite() && folder.isDirectory()) {
				for (App app : params) {
					String sourceDir = app.getAppInfo().sourceDir;
					// When the version lookup fails, the version stays empty. For example, a
					// package `com.example.app` with version `2.1` gives
					// `com.example.app_2.1.apk`, and with no version it gives
					// `com.example.app_.apk`.
					String version = "";
					try {
						PackageManager pm = getActivity().getPackageManager();
						PackageInfo packageInfo = pm.getPackageInfo(mApp.getPackage(), 0);
						version = packageInfo.versionName;
					} catch (Throwable e) {
						e.printStackTrace();
					}

					File saveTo = new File(folder, String.format("%s_%s.apk", app.getPackage(), version));
					dest = saveTo.getAbsolutePath();
					StorageUtil.copyFile(sourceDir, dest);

					// Returns as soon as one copy produces a file. `onBackup` passes a single app.
					if (new File(dest).isFile()) {
						return 0;
					}
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				mProgressView.setVisibility(View.GONE);
				if (result == 0) {
					saveBackupSuccessState(dest);
					Toast.makeText(getActivity(), getString(R.string.backuped_at, folder.getAbsolutePath()),
							Toast.LENGTH_LONG).show();
				} else if (result == 1) {
					Toast.makeText(getActivity(), R.string.backup_write_error, Toast.LENGTH_LONG).show();
				}
			} catch (Throwable e) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressView.setVisibility(View.VISIBLE);

			// The folder is created here on the UI thread, before `doInBackground` checks it.
			File root = Environment.getExternalStorageDirectory();
			folder = new File(root, "backups/apps");
			folder.mkdirs();
		}
	}

	/**
	 * Returns without doing anything if any argument is null. `mApp` is set straight on the
	 * instance and is not stored in the fragment arguments.
	 */
	public static void showDialog(FragmentManager fm, App app, DialogInterface.OnDismissListener listener) {
		if (app == null || fm == null || listener == null) {
			return;
		}
		try {
			SysAppDialogFragment fragment = new SysAppDialogFragment();
			fragment.setOnDismissListener(listener);
			fragment.mApp = app;
			fragment.show(fm, SysAppDialogFragment.class.getSimpleName());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private App mApp;
	private ImageView mIconView;
	private TextView mTitleView;
	private ProgressBar mProgressView;
	private TextView mSystemMessage;
	private Button mDisableButton;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_backup) {
			onBackup();
		} else if (id == R.id.button_disable) {
			onDisable();
		} else if (id == R.id.button_uninstall) {
			onUninstall();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppDialog);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_system_app, null);
		mIconView = (ImageView) v.findViewById(R.id.icon);
		mTitleView = (TextView) v.findViewById(R.id.title);
		// `mApp` is only set by `showDialog`, so an instance created any other way reaches this
		// branch and finishes the whole host activity.
		if (mApp != null) {
			mIconView.setImageDrawable(mApp.cachedIcon);
			mTitleView.setText(mApp.getName());
		} else {
			Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return v;
		}
		mProgressView = (ProgressBar) v.findViewById(R.id.progress);
		mSystemMessage = (TextView) v.findViewById(R.id.system_message);
		mSystemMessage.setText(mApp.isCoreApp ? R.string.system_app_core : R.string.system_app_normal);

		mDisableButton = (Button) v.findViewById(R.id.button_disable);

		v.findViewById(R.id.button_backup).setOnClickListener(this);
		mDisableButton.setOnClickListener(this);
		v.findViewById(R.id.button_uninstall).setOnClickListener(this);

		// The label follows the current frozen state, and `onDisable` toggles in the same
		// direction.
		mDisableButton.setText(mApp.isFrozen() ? R.string.enable : R.string.disable);

		return v;
	}

	private void onBackup() {
		new BackupTask().executeParalel(mApp);
	}

	private void onDisable() {
		// Results are 0 for enabled, 1 for disabled and 2 for failure. The dialog is dismissed
		// only on 0 or 1, so after a failure it stays open for another try.
		new AsyncTaskCompat<App, Object, Integer>() {

			private PackageManager mPm;

			@SuppressWarnings("deprecation")
			@Override
			protected Integer doInBackground(App... params) {
				try {
					if (mApp.isFrozen()) {
						// enable it
						CmdUtil.get(getActivity()).enable(mApp.getPackage());

						// check result
						try {
							// Waits two seconds so the command can take effect before the enabled
							// setting is read back.
							Thread.sleep(2000);
						} catch (Throwable e) {
						}

						int state = mPm.getApplicationEnabledSetting(mApp.getPackage());
						// Both the explicit enabled state and the default state count as enabled.
						if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								|| state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
							mApp.removeState(App.STATE_FREEZE);
							return 0;
						}
					} else {
						// disable it
						CmdUtil.get(getActivity()).disable(mApp.getPackage());

						try {
							Thread.sleep(2000);
						} catch (Throwable e) {
						}
						// check result
						int state = mPm.getApplicationEnabledSetting(mApp.getPackage());
						// Both the system-disabled and the user-disabled states count as frozen.
						if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
								|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
							mApp.addState(App.STATE_FREEZE);
							return 1;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return 2;

			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {
					mProgressView.setVisibility(View.GONE);
					if (result == 0) {
						Toast.makeText(getActivity(), R.string.app_enabled, Toast.LENGTH_LONG).show();
					} else if (result == 1) {
						Toast.makeText(getActivity(), R.string.app_disabled, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), R.string.failed_to_change_state, Toast.LENGTH_LONG).show();
						return;
					}

					dismiss();
				} catch (Throwable e) {
				}

			}

			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
				// `mPm` is read here on the UI thread before `doInBackground` uses it.
				mPm = getActivity().getPackageManager();
			}
		}.executeParalel(mApp);
	}

	/**
	 * Deletes the APK file at `sourceDir`, runs the package manager uninstall, and then checks
	 * after 1.5 seconds whether the package is gone. The result is 0 only if the package is
	 * absent. That dismisses the dialog, while 1 keeps it open.
	 */
	private void onUninstall() {
		new AsyncTaskCompat<App, Object, Integer>() {
			@Override
			protected Integer doInBackground(App... params) {
				try {
					CmdUtil cmd = CmdUtil.get(getActivity());
					cmd.rm(mApp.getAppInfo().sourceDir);
					cmd.pmUninstall(mApp.getPackage());
					// check result
					try {
						Thread.sleep(1500);
					} catch (Throwable e) {
					}
					if (!PackageUtil.hasPackage(getActivity(), mApp.getPackage())) {
						return 0;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {
					mProgressView.setVisibility(View.GONE);
					if (result == 0) {
						Toast.makeText(getActivity(), R.string.app_deleted, Toast.LENGTH_LONG).show();
						SysAppDialogFragment.this.dismiss();
					} else {
						Toast.makeText(getActivity(), R.string.failed_to_uninstall_system_app, Toast.LENGTH_LONG).show();
					}
				} catch (Throwable e) {
				}
			}

			protected void onPreExecute() {
				super.onPreExecute();
				mProgressView.setVisibility(View.VISIBLE);
			}
		}.executeParalel(mApp);
	}
}
