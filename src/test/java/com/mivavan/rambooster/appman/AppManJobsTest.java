/*
 * Drives the app manager's screens end to end under Robolectric. Tests install fake packages into
 * the shadow package manager, each backed by a zero-filled APK in the files dir and a PackageStats
 * size, or copy archive fixtures to external storage. They then open an activity and poll until
 * worker threads have filled the lists. Polling goes through waitFor, which idles the main looper
 * so results posted back from those threads get delivered. The row helpers skip the list's header
 * rows, so row indexes in the tests count from the first data row. The AppManBeta singleton is
 * cleared before each test, while the static MediaIndex file list is cleared by the tests that
 * fill it.
 */
package com.mivavan.rambooster.appman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrolia.ramboosterpro.R;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.dialog.DeleteApkDialogFragment;
import com.mivavan.rambooster.dialog.UninstallDialogFragment;
import com.mivavan.rambooster.dialog.UserAppDialogFragment;
import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.settings.ActivityGuildMoveToSdcard;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.RootUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Issue 7: the app manager menu and its screens, run on packages installed in Robolectric's
 * package manager and on APK files written to its external storage. The APK archives under
 * src/test/resources/appman were made with aapt from a bare manifest (com.test.tool versions 1, 2
 * and 3, com.test.other version 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppManJobsTest {
	/**
	 * The Robolectric application and its package manager, refreshed in setUp for every test.
	 */
	private Application app;
	private PackageManager pm;

	@Before
	public void setUp() throws Exception {
		// AppManBeta keeps a static singleton that outlives a test. Nulling it by reflection makes
		// AppManBeta.get build a fresh one, so lists, totals and listeners from an earlier test
		// cannot leak into this one.
		Field f = AppManBeta.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// Cleared so that each test starts with no cached root state; several tests rely on the
		// no-root paths, such as App info instead of a force stop.
		RootUtil.reset();
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		// Backups, APK fixtures and leftover files are all written under external storage, so it
		// must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- helpers ----

	private PackageInfo install(String pkg, String label, int flags, long codeSize) throws Exception {
		// Installs with no install-location preference, which the move tests treat as neither
		// movable nor on the card.
		return install(pkg, label, flags, codeSize, PackageInfo.INSTALL_LOCATION_UNSPECIFIED);
	}

	private PackageInfo install(String pkg, String label, int flags, long codeSize, int location)
			throws Exception {
		File apk = write(new File(app.getFilesDir(), pkg + ".apk"), 1000 + (int) (codeSize % 1000));
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Every installed package reports versionName "1.5" and versionCode 2. The backup file
		// name and the installer's version comparison of the tool_v1 to v3 fixtures both depend on
		// these values.
		info.versionName = "1.5";
		info.versionCode = 2;
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		// FLAG_INSTALLED is always added to the caller's flags, so only FLAG_SYSTEM, FLAG_STOPPED
		// or FLAG_EXTERNAL_STORAGE vary between tests.
		ai.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		ai.enabled = true;
		ai.sourceDir = apk.getAbsolutePath();
		ai.installLocation = location;
		info.applicationInfo = ai;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		// Registering the stats together with the info lets the size queries in the app return
		// codeSize for this package.
		shadowOf(pm).addPackage(info, stats);
		return info;
	}

	/**
	 * Creates any missing parent folders, then writes the requested number of zero bytes;
	 * package-private so that other tests in the package can reuse it.
	 */
	static File write(File file, int bytes) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
		return file;
	}

	private File fixture(String name) throws Exception {
		// Fixtures land in the Download folder of external storage, which is where the installer's
		// media query points the app.
		File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		file.getParentFile().mkdirs();
		InputStream in = getClass().getResourceAsStream("/appman/" + name);
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		int n;
		// Copies the classpath resource in 4 KB chunks until read returns no more bytes; a missing
		// resource would make getResourceAsStream return null and fail on the first read.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		out.close();
		return file;
	}

	/** Runs the main looper while the worker threads finish. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives up after 20 seconds. Each pass idles the main looper first, so callbacks posted by
		// worker threads run before the condition is checked, and then sleeps 10 ms before the
		// next pass.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		// Raised as an AssertionError so that a hang shows up as a normal test failure.
		throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		// Returns the first fragment of the requested type in the activity's support fragment
		// manager, or null while the tabs have not been added yet.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f))
				return (T) f;
		}
		return null;
	}

	/** Packages of the list rows, the header row left out. */
	static List<String> rows(Fragment fragment) {
		// Assumes the fragment's layout has a ListView with id list.
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		List<String> pkgs = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet counts as empty, so polling can begin before loading has
		// started.
		if (adapter == null)
			return pkgs;
		// Starts after the header views, because the adapter count includes them; for example,
		// with one header and two apps, positions 1 and 2 are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// App rows give their package name and installer rows, which hold ApkFileItem, give
			// the package read from the archive.
			pkgs.add(item instanceof App ? ((App) item).getPackage() : ((ApkFileItem) item).getPkg());
		}
		return pkgs;
	}

	/** Taps the given view of a row as the list would build it. */
	static void clickInRow(Fragment fragment, int row, int viewId) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		// Builds a fresh row view from the adapter instead of using an on-screen child, so rows
		// can be tapped even when they are not laid out. The click reaches the listeners that
		// getView attached.
		View rowView = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
		rowView.findViewById(viewId).performClick();
	}

	static void clickRow(Fragment fragment, int row) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		// Shifts the data-row index past the header views, so the item click reports the same
		// position a real tap would.
		int pos = row + list.getHeaderViewsCount();
		list.performItemClick(null, pos, pos);
	}

	static void assertDelete(Intent intent, String pkg) {
		// An uninstall is expected to be the system's ACTION_DELETE screen with a package: URI for
		// the app.
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:" + pkg, intent.getDataString());
	}

	// ---- jobs ----

	@Test
	public void menuOpensEachScreen() {
		// A removable external storage counts as an SD card here, which keeps the move row visible
		// for the first loop.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class,
				new Intent(app, FragmentWrapper.class).putExtra("f", 11)).setup().get();
		int[] rows = { R.id.tab_uninstall, R.id.tab_move, R.id.tab_disable, R.id.tab_hibernate,
				R.id.tab_install, R.id.tab_auto_start };
		Class<?>[] targets = { UninstallTabActivity.class, MoveAppTabActivity.class,
				TabManageAppActivity.class, TabManageAppActivity.class, TabManageAppActivity.class,
				TabManageAppActivity.class };
		// Expected EXTRA_action values for each row, with -1 where the target activity is started
		// without that extra. The same values open the tabs in openManage, for example 4 for
		// disable and 3 for hibernate.
		int[] actions = { -1, -1, 4, 3, 1, 2 };
		for (int i = 0; i < rows.length; i++) {
			View row = activity.findViewById(rows[i]);
			assertEquals(View.VISIBLE, row.getVisibility());
			row.performClick();
			// Each click starts exactly one activity, so taking the next started intent pairs it
			// with the row just clicked.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(targets[i].getName(), started.getComponent().getClassName());
			assertEquals(actions[i], started.getIntExtra("EXTRA_action", -1));
		}

		// the old activity form routes the same way; without a card it hides the move row
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), false);
		// Set up after the storage turned non-removable, so the move row is hidden when its layout
		// is built.
		AppManager old = Robolectric.buildActivity(AppManager.class).setup().get();
		assertEquals(View.GONE, old.findViewById(R.id.tab_move).getVisibility());
		old.findViewById(R.id.tab_hibernate).performClick();
		assertEquals(3, shadowOf(old).getNextStartedActivity().getIntExtra("EXTRA_action", -1));
	}

	@Test
	public void userAppsTabListsSortsAndBacksUp() throws Exception {
		// Sizes 5000 and 9000 make the size order, Beta before Alpha, differ from the name order.
		install("com.test.alpha", "Alpha", 0, 5000);
		install("com.test.beta", "Beta", 0, 9000);
		// A system app that the user-app tab is expected to leave out.
		install("com.test.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, 7000);
		UninstallTabActivity activity = Robolectric.buildActivity(UninstallTabActivity.class).setup().get();
		waitFor(() -> fragment(activity, UninstallBackupAppFragment.class) != null);
		final UninstallBackupAppFragment tab = fragment(activity, UninstallBackupAppFragment.class);
		// no root: only the user-app tab; sizes come in, then the default sort is by size
		assertTrue(fragment(activity, SysAppFragment.class) == null);
		// The loop waits until both rows have a size above zero. Sizes arrive after the rows, and
		// the default sort by size is only final once they are in. Adapter positions 1 and 2 are
		// the two apps after the single header.
		waitFor(() -> rows(tab).size() == 2 && ((App) ((ListView) tab.getView().findViewById(R.id.list))
				.getAdapter().getItem(1)).getSize() > 0 && ((App) ((ListView) tab.getView()
				.findViewById(R.id.list)).getAdapter().getItem(2)).getSize() > 0);
		waitFor(() -> rows(tab).equals(Arrays.asList("com.test.beta", "com.test.alpha")));
		// the rows show the loaded sizes
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		// The size column is expected to hold the platform's formatted form of the loaded byte
		// count.
		assertEquals(android.text.format.Formatter.formatFileSize(app, ((App) list.getAdapter().getItem(1)).getSize()),
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.app_size)).getText().toString());

		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));
		assertEquals(Arrays.asList("com.test.alpha", "com.test.beta"), rows(tab));
		// Choosing sort by name is expected to store 0 as the saved user-app sort.
		assertEquals(0, Config.get(app).getSortUserApp());

		// check Alpha and back it up
		clickInRow(tab, 0, R.id.check);
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layout_action).getVisibility());
		tab.getView().findViewById(R.id.action_backup).performClick();
		// The backup file is named from the package and its versionName, 1.5 from the install
		// helper.
		final File backup = new File(Environment.getExternalStorageDirectory(),
				"backups/apps/com.test.alpha_1.5.apk");
		// The backup runs off the main thread; it is done once AppManBeta lists the new file among
		// its APKs.
		waitFor(() -> AppManBeta.get(app).getApks().contains(new ApkFileItem(backup)));
		// The backup is a byte copy of the app's sourceDir APK, so the lengths must match.
		assertEquals(new File(app.getFilesDir(), "com.test.alpha.apk").length(), backup.length());
		// Beta was not checked, so it must not be backed up.
		assertFalse(new File(backup.getParentFile(), "com.test.beta_1.5.apk").exists());
	}

	@Test
	public void uninstallFiresSystemDeleteForEachCheckedApp() throws Exception {
		install("com.test.alpha", "Alpha", 0, 5000);
		install("com.test.beta", "Beta", 0, 9000);
		install("com.test.gamma", "Gamma", 0, 1000);
		ActivityController<UninstallTabActivity> controller = Robolectric
				.buildActivity(UninstallTabActivity.class).setup();
		final UninstallTabActivity activity = controller.get();
		waitFor(() -> fragment(activity, UninstallBackupAppFragment.class) != null);
		final UninstallBackupAppFragment tab = fragment(activity, UninstallBackupAppFragment.class);
		waitFor(() -> rows(tab).size() == 3);
		// Sorting by name fixes the order as Alpha, Beta, Gamma, so rows 0 and 1 are Alpha and
		// Beta.
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));
		clickInRow(tab, 0, R.id.check);
		clickInRow(tab, 1, R.id.check);

		tab.getView().findViewById(R.id.action_uninstall).performClick();
		// Lets the dialog fragment transaction run before the dialog is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(UninstallDialogFragment.class.getSimpleName());
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.number_app_uninstall, 2),
				((TextView) dialog.getView().findViewById(R.id.number_list)).getText().toString());
		dialog.getView().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first confirmation starts the delete screen for the first checked app only.
		assertDelete(shadowOf(activity).getNextStartedActivity(), "com.test.alpha");

		// the user confirms the first; coming back moves on to the next app
		shadowOf(pm).deletePackage("com.test.alpha");
		// Pausing and resuming stands for returning from the system screen; the tab then moves on
		// to the next checked app.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertDelete(shadowOf(activity).getNextStartedActivity(), "com.test.beta");

		// the user cancels the second; coming back ends the run and the list drops only Alpha
		controller.pause().resume();
		// Only Alpha is really gone, so the reloaded list keeps Beta and Gamma.
		waitFor(() -> rows(tab).equals(Arrays.asList("com.test.beta", "com.test.gamma")));
		// Accepts any of the three ways the dialog can be gone, being removed, having no dialog,
		// or not showing.
		assertTrue(dialog.isRemoving() || dialog.getDialog() == null || !dialog.getDialog().isShowing());
	}

	@Test
	public void singleTapUninstallsAndDropsTheRow() throws Exception {
		install("com.test.alpha", "Alpha", 0, 5000);
		install("com.test.beta", "Beta", 0, 9000);
		UninstallTabActivity activity = Robolectric.buildActivity(UninstallTabActivity.class).setup().get();
		waitFor(() -> fragment(activity, UninstallBackupAppFragment.class) != null);
		final UninstallBackupAppFragment tab = fragment(activity, UninstallBackupAppFragment.class);
		waitFor(() -> rows(tab).size() == 2);
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));

		// Row 1 is Beta after the name sort; a plain tap with no dialog starts the delete screen
		// for a result.
		clickRow(tab, 1);
		Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertDelete(delete, "com.test.beta");
		shadowOf(pm).deletePackage("com.test.beta");
		// Delivers the result after the package is gone. The row is expected to drop at once, so
		// no waitFor is used.
		shadowOf(activity).receiveResult(delete, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("com.test.alpha"), rows(tab));
	}

	@Test
	public void leftoverJunkShowsTheCleanBoxAndFlagsTheChoice() throws Exception {
		install("com.test.alpha", "Alpha", 0, 5000);
		// Two leftover folders of 4096 and 1000 bytes, 5096 bytes in all, which the clean checkbox
		// is expected to show.
		File data = write(new File(Environment.getExternalStorageDirectory(), "alpha/data.bin"), 4096);
		File photo = write(new File(Environment.getExternalStorageDirectory(), "alphapics/a.jpg"), 1000);
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("jscom.test.alpha", data.getParent() + "@@" + photo.getParent()).commit();
		// Set to true first, so the false read after OK shows that the unchecked box was written
		// back.
		UninstallDialogFragment.STATE_CLEAN = true;
		UninstallTabActivity activity = Robolectric.buildActivity(UninstallTabActivity.class).setup().get();
		waitFor(() -> fragment(activity, UninstallBackupAppFragment.class) != null);
		final UninstallBackupAppFragment tab = fragment(activity, UninstallBackupAppFragment.class);
		waitFor(() -> rows(tab).size() == 1);

		// a tap on an app with recorded leftovers goes through the dialog, not straight to delete
		clickRow(tab, 0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(UninstallDialogFragment.class.getSimpleName());
		View view = dialog.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.lnClean).getVisibility());
		android.widget.CheckBox clean = (android.widget.CheckBox) view.findViewById(R.id.cb_clear_junk);
		assertTrue(clean.getText().toString().contains(android.text.format.Formatter.formatFileSize(app, 5096)));
		// pictures among the leftovers: cleaning is not offered by default
		assertFalse(clean.isChecked());
		view.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After OK the dialog's static flags record that the uninstall started from the app and
		// that cleaning was not chosen.
		assertTrue(UninstallDialogFragment.STATE_IN_APP);
		assertFalse(UninstallDialogFragment.STATE_CLEAN);
		assertDelete(shadowOf(activity).getNextStartedActivity(), "com.test.alpha");
	}

	@Test
	public void moveTabsSplitAppsByInstallLocation() throws Exception {
		// AUTO location makes the app movable, INTERNAL_ONLY keeps it off both tabs, and
		// FLAG_EXTERNAL_STORAGE puts it on the card tab.
		PackageInfo movable = install("com.test.movable", "Movable", 0, 3000,
				PackageInfo.INSTALL_LOCATION_AUTO);
		install("com.test.fixed", "Fixed", 0, 3000, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
		install("com.test.oncard", "OnCard", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 3000);

		ActivityController<MoveAppTabActivity> controller = Robolectric
				.buildActivity(MoveAppTabActivity.class).setup();
		final MoveAppTabActivity activity = controller.get();
		// Both tabs are looked up once both fragments exist, then the test waits for their rows.
		waitFor(() -> fragment(activity, MovableAppFragment.class) != null
				&& fragment(activity, SdCardAppFragment.class) != null);
		final MovableAppFragment internal = fragment(activity, MovableAppFragment.class);
		final SdCardAppFragment card = fragment(activity, SdCardAppFragment.class);
		waitFor(() -> rows(internal).size() == 1 && rows(card).size() == 1);
		assertEquals(Arrays.asList("com.test.movable"), rows(internal));
		assertEquals(Arrays.asList("com.test.oncard"), rows(card));
		// Each tab's header total is the sum of its apps' code sizes, 3000 each here.
		waitFor(() -> internal.mTotalAppSize == 3000 && card.mTotalAppSize == 3000);

		// a tap opens App info; the app moves there, and coming back hands it to the SD tab
		clickRow(internal, 0);
		Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.test.movable", details.getDataString());
		// Setting the external flag and reinstalling stands for the move the user makes in App
		// info.
		movable.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		shadowOf(pm).installPackage(movable);
		// Resuming on return from App info makes the tabs re-check the app; the card tab gains it.
		controller.pause().resume();
		waitFor(() -> rows(card).size() == 2);
		assertTrue(rows(internal).isEmpty());
		assertTrue(rows(card).contains("com.test.movable"));
		// the headers' app sizes follow the app
		assertEquals(0, internal.mTotalAppSize);
		// After the move the card total is 3000 + 3000 = 6000 and the internal total drops to 0.
		assertEquals(6000, card.mTotalAppSize);
	}

	private FragmentActivity openManage(int action) {
		// Opens the shared manage activity on the tab chosen by EXTRA_action. The tests read the
		// fragment right after setup, so it is expected to be added by then.
		return Robolectric.buildActivity(TabManageAppActivity.class,
				new Intent(app, TabManageAppActivity.class).putExtra("EXTRA_action", action))
				.setup().get();
	}

	@Test
	public void disableTabListsSystemAppsWithFrozenState() throws Exception {
		install("com.test.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, 1000);
		install("com.test.frozen", "Frozen", ApplicationInfo.FLAG_SYSTEM, 1000);
		install("com.test.user", "User", 0, 1000);
		// DISABLED_USER marks this package as frozen.
		pm.setApplicationEnabledSetting("com.test.frozen",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		final FragmentActivity activity = openManage(4);
		final DisableAppFragment tab = fragment(activity, DisableAppFragment.class);
		waitFor(() -> rows(tab).size() == 2);
		// Only the two system apps are listed, with the user app left out. The frozen flag follows
		// the enabled setting, so position 1 is frozen and position 2 is not.
		assertEquals(Arrays.asList("com.test.frozen", "com.test.sys"), rows(tab));
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		assertTrue(((App) list.getAdapter().getItem(1)).isFrozen());
		assertFalse(((App) list.getAdapter().getItem(2)).isFrozen());
		// The activity title is expected to name the chosen action.
		assertEquals(app.getString(R.string.disable), activity.getTitle().toString());
	}

	@Test
	public void hibernateTabListsAppsThatCanStop() throws Exception {
		install("com.test.busy", "Busy", 0, 1000);
		// FLAG_STOPPED makes the app already stopped, so it is expected to be left out of the
		// list.
		install("com.test.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED, 1000);
		install("com.test.admin", "Admin", 0, 1000);
		// An active device admin is expected to be left out too.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName("com.test.admin", "com.test.admin.Receiver"));
		final FragmentActivity activity = openManage(3);
		final HibernateFragment tab = fragment(activity, HibernateFragment.class);
		// Waits for the busy app rather than for a row count, and then checks the two apps that
		// must not appear.
		waitFor(() -> rows(tab).contains("com.test.busy"));
		assertFalse(rows(tab).contains("com.test.stopped"));
		assertFalse(rows(tab).contains("com.test.admin"));

		// without root a tap opens App info for the user to press "Force stop"
		clickRow(tab, rows(tab).indexOf("com.test.busy"));
		Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("package:com.test.busy", details.getDataString());
	}

	@Test
	public void autoStartTabListsAppsWithBootReceivers() throws Exception {
		install("com.test.boot", "Boot", 0, 1000);
		install("com.test.quiet", "Quiet", 0, 1000);
		// A boot-completed receiver resolved for com.test.boot only; com.test.quiet has none and
		// is not listed.
		ResolveInfo boot = new ResolveInfo();
		boot.activityInfo = new ActivityInfo();
		boot.activityInfo.packageName = "com.test.boot";
		boot.activityInfo.name = "com.test.boot.BootReceiver";
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), boot);
		final FragmentActivity activity = openManage(2);
		final AutoStartAppFragment tab = fragment(activity, AutoStartAppFragment.class);
		waitFor(() -> rows(tab).size() == 1);
		assertEquals(Arrays.asList("com.test.boot"), rows(tab));
		App listed = (App) ((ListView) tab.getView().findViewById(R.id.list)).getAdapter().getItem(0);
		assertTrue(listed.hasAutoStart());
		assertTrue(listed.autoStart());
		// The listed App keeps the receiver's component, which a toggle of auto start would act
		// on.
		assertEquals(new ComponentName("com.test.boot", "com.test.boot.BootReceiver"), listed.component);

		// without root a tap on a user app opens its uninstall screen
		clickRow(tab, 0);
		// The uninstall screen opens with a plain startActivity, unlike the hibernate and
		// single-tap paths, which start for a result.
		assertDelete(shadowOf(activity).getNextStartedActivity(), "com.test.boot");
	}

	/** The media index the installer reads: every .apk file the test wrote. */
	public static class MediaIndex extends ContentProvider {
		/**
		 * Static, so the test sets it before the provider is registered and every query then reads
		 * it; openInstaller and the overlap test clear it first.
		 */
		static final List<File> files = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row per file, with ids counting from 1 and _data holding the absolute
			// path.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			long id = 1;
			for (File f : files)
				c.addRow(new Object[] { id++, f.getAbsolutePath() });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations are no-ops; the tests only query this provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private InstallerFragment openInstaller(String... apks) throws Exception {
		// The installed Tool has versionCode 2, so the tool_v1, v2 and v3 fixtures fall below, at
		// and above it.
		install("com.test.tool", "Tool", 0, 1000);
		MediaIndex.files.clear();
		for (String name : apks)
			MediaIndex.files.add(fixture(name));
		// Registered under the "media" authority so that media queries from the app reach this
		// provider.
		Robolectric.setupContentProvider(MediaIndex.class, "media");
		FragmentActivity activity = openManage(1);
		final InstallerFragment tab = fragment(activity, InstallerFragment.class);
		// The tab is ready once it shows one row per fixture and no APK item is still in state 0.
		waitFor(() -> {
			if (rows(tab).size() != apks.length)
				return false;
			for (ApkFileItem item : AppManBeta.get(app).getApks())
				if (item.getState() == 0)
					return false;
			return true;
		});
		return tab;
	}

	private static ApkFileItem item(String name) {
		// Finds an APK item by file name in AppManBeta's current list, or returns null if none has
		// that name.
		for (ApkFileItem item : AppManBeta.get(RuntimeEnvironment.getApplication()).getApks())
			if (item.getFile().getName().equals(name))
				return item;
		return null;
	}

	@Test
	public void installerMarksApksAndDeletesTheCheckedOnes() throws Exception {
		InstallerFragment tab = openInstaller("tool_v1.apk", "tool_v2.apk", "tool_v3.apk", "other.apk");
		// With Tool installed at version 2, the archives below, at and above it and the other
		// package are expected to get states 1 to 4 in that order.
		assertEquals(1, item("tool_v1.apk").getState());
		assertEquals(2, item("tool_v2.apk").getState());
		assertEquals(3, item("tool_v3.apk").getState());
		assertEquals(4, item("other.apk").getState());
		assertEquals("com.test.other", item("other.apk").getPkg());
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		int v1Row = AppManBeta.get(app).getApks().indexOf(item("tool_v1.apk"));
		// Adapter position 1 plus the item's index, past the single header, gives v1's row, which
		// shows the older-version label.
		View row = list.getAdapter().getView(1 + v1Row, null, list);
		assertEquals(app.getString(R.string.apk_file_state_older),
				((TextView) row.findViewById(R.id.item_state)).getText().toString());

		// a tap's context menu installs the archive
		tab.onItemClick(null, null, 1 + AppManBeta.get(app).getApks().indexOf(item("tool_v3.apk")), 0);
		tab.onContextItemSelected(new RoboMenuItem(R.id.menu_install));
		Intent install = shadowOf(tab.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(item("tool_v3.apk").getFile()), install.getData());

		// check two and delete them
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final File v1 = item("tool_v1.apk").getFile();
		final File other = item("other.apk").getFile();
		// clickInRow takes list indexes without the header, so the APK list's own indexes are used
		// here.
		clickInRow(tab, AppManBeta.get(app).getApks().indexOf(item("tool_v1.apk")), R.id.check);
		clickInRow(tab, AppManBeta.get(app).getApks().indexOf(item("other.apk")), R.id.check);
		View delete = tab.getView().findViewById(R.id.action_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) tab.getActivity().getSupportFragmentManager()
				.findFragmentByTag(DeleteApkDialogFragment.class.getSimpleName());
		dialog.getView().findViewById(R.id.ok).performClick();
		// Deletion runs off the main thread; two rows left means v1 and other.apk are gone.
		waitFor(() -> rows(tab).size() == 2);
		assertFalse(v1.exists());
		assertFalse(other.exists());
		assertTrue(item("tool_v2.apk").getFile().exists());
		// Nothing is checked after the delete, so the delete button is hidden again.
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void installerMenuSelectsOldAndRedundantApks() throws Exception {
		final InstallerFragment tab = openInstaller("tool_v1.apk", "tool_v2.apk", "tool_v3.apk");
		File copy = new File(item("tool_v2.apk").getFile().getParentFile(), "tool_v2_copy.apk");
		// A byte copy of v2 under another name is a second archive of the same package and
		// version.
		java.nio.file.Files.copy(item("tool_v2.apk").getFile().toPath(), copy.toPath());
		final ApkFileItem dup = new ApkFileItem(copy);
		// Loads package info on the copy before it is added, so it is classified at once.
		dup.loadInfo(pm);
		AppManBeta.get(app).addApkFile(dup);

		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_old));
		// Select old is expected to check only v1, the version below the installed one.
		waitFor(() -> item("tool_v1.apk").isChecked);
		assertFalse(item("tool_v2.apk").isChecked || item("tool_v3.apk").isChecked || dup.isChecked);

		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_redundant));
		// Select redundant is expected to check the copy while leaving the first v2 and v3
		// unchecked.
		waitFor(() -> dup.isChecked);
		assertFalse(item("tool_v2.apk").isChecked);
		assertFalse(item("tool_v3.apk").isChecked);
	}

	@Test
	public void movePromptOpensAppInfoAndTurnsHelpOff() throws Exception {
		// a movable app is installed while an SD card is in: the receiver posts the prompt
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		install("com.test.fresh", "Fresh", 0, 1000, PackageInfo.INSTALL_LOCATION_AUTO);
		// The receiver is called directly with the PACKAGE_ADDED broadcast it would get for the
		// new app.
		new SchedulerReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.fresh")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The prompt's notification id is the package name's hashCode.
		Notification posted = shadowOf(nm).getNotification("com.test.fresh".hashCode());
		Intent start = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(ActivityGuildMoveToSdcard.class.getName(), start.getComponent().getClassName());

		ActivityGuildMoveToSdcard activity = Robolectric.buildActivity(ActivityGuildMoveToSdcard.class,
				start).setup().get();
		// Opening the guide is expected to cancel the prompt.
		assertEquals(null, shadowOf(nm).getNotification("com.test.fresh".hashCode()));
		activity.findViewById(R.id.action_show_help_move).performClick();
		// The help button turns off the saved move-help setting.
		assertFalse(Config.get(app).isShowHelpMove());
		activity.findViewById(R.id.action_move).performClick();
		Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.test.fresh", details.getDataString());

		// with help off the next prompt goes straight to App info
		ActivityGuildMoveToSdcard direct = Robolectric.buildActivity(ActivityGuildMoveToSdcard.class,
				start).setup().get();
		// With help off the guide starts App info at setup and shows no move button.
		assertEquals("package:com.test.fresh",
				shadowOf(direct).getNextStartedActivityForResult().intent.getDataString());
		assertEquals(null, direct.findViewById(R.id.action_move));
	}

	@Test
	public void userAppSizesKeepCodeAndDataApart() throws Exception {
		PackageInfo info = install("com.test.alpha", "Alpha", 0, 5000);
		// Replaces the package's stats with separate code and data sizes.
		PackageStats stats = new PackageStats("com.test.alpha");
		stats.codeSize = 5000;
		stats.dataSize = 3000;
		shadowOf(pm).addPackage(info, stats);
		UninstallTabActivity activity = Robolectric.buildActivity(UninstallTabActivity.class).setup().get();
		waitFor(() -> fragment(activity, UninstallBackupAppFragment.class) != null);
		final UninstallBackupAppFragment tab = fragment(activity, UninstallBackupAppFragment.class);
		final ListView list = (ListView) tab.getView().findViewById(R.id.list);
		waitFor(() -> rows(tab).size() == 1 && ((App) list.getAdapter().getItem(1)).getSize() > 0);
		App alpha = (App) list.getAdapter().getItem(1);
		// The total is the sum of code and data sizes, 5000 + 3000 = 8000, while the two fields
		// keep their parts apart.
		assertEquals(8000, alpha.getSize());
		assertEquals(5000, alpha.appSize);
		assertEquals(3000, alpha.dataSize);
	}

	@Test
	public void hibernateTabMarksNoAppAsDeviceAdmin() throws Exception {
		install("com.test.busy", "Busy", 0, 1000);
		final FragmentActivity activity = openManage(3);
		final HibernateFragment tab = fragment(activity, HibernateFragment.class);
		waitFor(() -> rows(tab).contains("com.test.busy"));
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		// Adds the header count so the adapter item matches the app's row.
		App busy = (App) list.getAdapter().getItem(list.getHeaderViewsCount() + rows(tab).indexOf("com.test.busy"));
		// mState is private, so it is read by reflection; with no active admin the
		// STATE_DEVICE_ADMIN bit must be clear.
		Field state = App.class.getDeclaredField("mState");
		state.setAccessible(true);
		assertEquals(0, state.getInt(busy) & App.STATE_DEVICE_ADMIN);
	}

	@Test
	public void sdCardTabSelectsAppsToUninstall() throws Exception {
		install("com.test.oncard", "OnCard", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 3000);
		install("com.test.oncard2", "OnCard2", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 2000);
		final MoveAppTabActivity activity = Robolectric.buildActivity(MoveAppTabActivity.class).setup().get();
		waitFor(() -> fragment(activity, SdCardAppFragment.class) != null);
		final SdCardAppFragment card = fragment(activity, SdCardAppFragment.class);
		waitFor(() -> rows(card).size() == 2);
		// Only the second card app is checked, so the dialog counts one.
		clickInRow(card, rows(card).indexOf("com.test.oncard2"), R.id.check);
		card.getView().findViewById(R.id.action_uninstall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(UninstallDialogFragment.class.getSimpleName());
		assertEquals(app.getString(R.string.number_app_uninstall, 1),
				((TextView) dialog.getView().findViewById(R.id.number_list)).getText().toString());
		dialog.getView().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertDelete(shadowOf(activity).getNextStartedActivity(), "com.test.oncard2");
	}

	@Test
	public void installerLoadsAddedApksAndActsOnThePressedRow() throws Exception {
		final InstallerFragment tab = openInstaller("tool_v1.apk", "tool_v2.apk", "tool_v3.apk");
		// a file added after the first info pass still gets its package and state
		File copy = new File(item("tool_v2.apk").getFile().getParentFile(), "tool_v2_copy.apk");
		java.nio.file.Files.copy(item("tool_v2.apk").getFile().toPath(), copy.toPath());
		final ApkFileItem added = new ApkFileItem(copy);
		// Added without loadInfo, so AppManBeta is expected to load its package and state itself.
		AppManBeta.get(app).addApkFile(added);
		// The copy's content is v2's, so its state becomes 2 like v2's.
		waitFor(() -> added.getState() == 2);
		assertEquals("com.test.tool", added.getPkg());

		// a tap on v1, then a long press on v3: the menu acts on v3
		final ListView list = (ListView) tab.getView().findViewById(R.id.list);
		// Adapter position of v3 past the one header.
		int v3 = 1 + AppManBeta.get(app).getApks().indexOf(item("tool_v3.apk"));
		tab.onItemClick(list, null, 1 + AppManBeta.get(app).getApks().indexOf(item("tool_v1.apk")), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The long press goes to the on-screen child, found by subtracting the first visible
		// position. It must override the earlier tap on v1.
		list.getChildAt(v3 - list.getFirstVisiblePosition()).performLongClick();
		tab.onContextItemSelected(new RoboMenuItem(R.id.menu_install));
		assertEquals(Uri.fromFile(item("tool_v3.apk").getFile()),
				shadowOf(tab.getActivity()).getNextStartedActivity().getData());

		// a checked file, then the view is rebuilt: no selection and no delete button are left
		clickInRow(tab, AppManBeta.get(app).getApks().indexOf(item("tool_v1.apk")), R.id.check);
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.action_delete).getVisibility());
		// Detaching and attaching rebuilds the fragment's view; the check made before must not
		// survive it.
		tab.getParentFragmentManager().beginTransaction().detach(tab).commitNow();
		tab.getParentFragmentManager().beginTransaction().attach(tab).commitNow();
		assertEquals(View.GONE, tab.getView().findViewById(R.id.action_delete).getVisibility());
		clickInRow(tab, AppManBeta.get(app).getApks().indexOf(item("tool_v2.apk")), R.id.check);
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.action_delete).getVisibility());
		// A second tap unchecks the file, and with nothing checked the delete button hides.
		clickInRow(tab, AppManBeta.get(app).getApks().indexOf(item("tool_v2.apk")), R.id.check);
		assertEquals(View.GONE, tab.getView().findViewById(R.id.action_delete).getVisibility());
	}

	/** The media index, answered slowly, so that two scans overlap. */
	public static class SlowMediaIndex extends MediaIndex {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				// The 300 ms delay keeps the first scan running while the second one starts; an
				// interrupt ends the wait early.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void overlappingApkScansListEachFileOnce() throws Exception {
		MediaIndex.files.clear();
		// Two fixtures whose lengths are added up for the expected backup total.
		MediaIndex.files.addAll(Arrays.asList(fixture("tool_v1.apk"), fixture("tool_v2.apk")));
		long total = MediaIndex.files.get(0).length() + MediaIndex.files.get(1).length();
		Robolectric.setupContentProvider(SlowMediaIndex.class, "media");
		final int[] loaded = { 0 };
		AppManBeta am = AppManBeta.get(app);
		am.addApkLoadListener(new AppManBeta.OnApkLoaderListener() {
			public void onApkLoaded() {
				// Counts finished scans; each loadApk call is expected to report one.
				loaded[0]++;
			}

			public void onApkAdded(ApkFileItem item) {
			}

			public void onApkRemoved(ApkFileItem item) {
			}

			public void onApkChanged(ApkFileItem item) {
			}
		});
		// a backup made before any scan is not listed twice either
		am.addApkFile(new ApkFileItem(MediaIndex.files.get(0)));
		// Two scans in a row overlap because of the slow provider.
		am.loadApk(false, false);
		am.loadApk(false, false);
		waitFor(() -> loaded[0] == 2);
		// The pre-added file and both scans must end with each file listed once, and the total
		// counts each once.
		assertEquals(2, am.getApks().size());
		assertEquals(total, am.getBackupAppStorageSize());
	}

	@Test
	public void removedPackageLeavesEveryListAndTotal() throws Exception {
		// Removable storage keeps the card and movable lists in use.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		install("com.test.oncard", "OnCard", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 3000);
		install("com.test.movable", "Movable", 0, 2000, PackageInfo.INSTALL_LOCATION_AUTO);
		final int[] events = { 0, 0 };
		final AppManBeta am = AppManBeta.get(app);
		am.addAppLoadListener(new AppManBeta.OnAppLoaderListener() {
			public void onAppLoaded() {
				events[0]++;
			}

			public void onAppLoadError(String msg) {
			}

			public void onAppAdded(App app) {
			}

			public void onAppRemoved(App app) {
				events[1]++;
			}

			public void onAppChanged(App app) {
			}
		});
		am.loadApp(true, false);
		// The test expects three load events from this call before it checks the lists.
		waitFor(() -> events[0] == 3);
		assertEquals(1, am.getSdcardApp().size());
		assertEquals(1, am.getAppCanMove().size());
		assertEquals(3000, am.getSdCardAppStorageSize());
		// Totals follow the lists: 3000 for the card app and 2000 for the movable internal one.
		assertEquals(2000, am.getInternalUserAppStorageSize());
		am.removePackage("com.test.oncard");
		am.removePackage("com.test.movable");
		// One removed event per package; both lists and totals must then be empty.
		waitFor(() -> events[1] == 2);
		assertTrue(am.getSdcardApp().isEmpty());
		assertTrue(am.getAppCanMove().isEmpty());
		assertEquals(0, am.getSdCardAppStorageSize());
		assertEquals(0, am.getInternalUserAppStorageSize());
	}

	@Test
	public void appDialogsCloseWhenRecreatedWithoutTheirData() throws Exception {
		// An App built from the package manager and the installed info, as the dialog would get
		// it.
		App alpha = new App(pm, install("com.test.alpha", "Alpha", 0, 5000));
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		// An empty APK list and a null callback are enough to show the dialog.
		DeleteApkDialogFragment.show(controller.get().getSupportFragmentManager(),
				new ArrayList<ApkFileItem>(), null);
		UserAppDialogFragment.showDialog(controller.get().getSupportFragmentManager(), alpha, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Both dialogs are shown before the activity is recreated.
		assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());

		// rotated: the system brings the dialogs back without their list, app and callback
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreated dialogs lack their list, app and callback and are expected to dismiss
		// themselves, leaving no fragments.
		assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void appDialogDisableButtonTriesToFreezeTheApp() throws Exception {
		App alpha = new App(pm, install("com.test.alpha", "Alpha", 0, 5000));
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		UserAppDialogFragment.showDialog(activity.getSupportFragmentManager(), alpha, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(UserAppDialogFragment.class.getSimpleName());
		dialog.getView().findViewById(R.id.button_disable).performClick();
		// no root here: the freeze is tried and reported as failed
		waitFor(() -> app.getString(R.string.failed_to_change_state).equals(ShadowToast.getTextOfLatestToast()));
		// The failed freeze leaves the app unfrozen.
		assertFalse(alpha.isFrozen());
	}
}
