/*
 * Robolectric tests for shared helpers and the about library. They cover Config writing to the
 * default preferences, the root boost fallback, the About screen's links and share, the
 * recommended-apps list, analytics log lines, and the support and store links. Config and
 * DataHelper singletons are cleared before each test. The feed tests start a local FeedServer on
 * the port taken from our_apps_url and stop it in a finally block.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.ramboosterpro.R;
import com.mivavan.about.About;
import com.mivavan.about.Intents;
import com.mivavan.about.feed.FeedServer;
import com.mivavan.about.frament.FragmentOurApps;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Util;
import com.mivavan.util.PrefUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared bases (preferences, root shell) and the about library: About screen, recommended-apps
 * feed, support and store links.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseJobsTest {
	/**
	 * Gives each test fresh files for the feed and the icons, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clearing both static fields before each test makes the next get build against the current
	 * application.
	 */
	@Before
	public void freshSingletons() throws Exception {
		// Config and DataHelper keep the first test's Application in a static field
		for (Class<?> cls : new Class<?>[] { Config.class, DataHelper.class }) {
			Field f = cls.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void configKeysByResourceLandInTheDefaultPreferences() {
		// The value set through Config must be readable as an int under the resource key in the
		// default preferences, be seen as present by Util, and read back through Config as 2.
		Config.get(app).setSortSysApp(2);

		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app)
				.getInt(app.getString(R.string.key_sort_sysapp), -1));
		assertTrue(Util.getPreferenceStringExist(app, app.getString(R.string.key_sort_sysapp)));
		assertEquals(2, Config.get(app).getSortSysApp());
	}

	@Test
	public void rootBoostWithoutRootKillsThroughActivityManager() {
		// With the root boost preference on, the kill is expected to reach ActivityManager: the
		// shadow must record the package of the one background process.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_root_ram_boost), true).commit();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
				"com.example.bg", 4321, new String[] { "com.example.bg" });
		proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(proc));

		Util.killProcessV2(app, 5, false);

		assertEquals("com.example.bg", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void aboutActionsOpenShareWebsiteRateAndSocialPages() {
		// About.show starts the About activity, which is then built from that very intent.
		About.show(app, false);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(About.class.getName(), started.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, started).setup().get();
		String pkg = app.getPackageName();

		about.findViewById(R.id.action_website).performClick();
		assertEquals(Uri.parse(app.getString(R.string.website_url)),
				shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.action_rate).performClick();
		// The rate link is the store URI with a referrer whose = and & are percent-encoded as %3D
		// and %26.
		assertEquals(Uri.parse("market://details?id=" + pkg + "&referrer=utm_source%3D" + pkg
				+ "%26utm_campaign%3DAppMaker"), shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.btn_social_facebook).performClick();
		assertEquals(Uri.parse(app.getString(R.string.facebook_url)),
				shadowOf(about).getNextStartedActivity().getData());
		about.findViewById(R.id.btn_social_twitter).performClick();
		assertEquals(Uri.parse(app.getString(R.string.twitter_url)),
				shadowOf(about).getNextStartedActivity().getData());

		// Sharing wraps a send intent in a chooser and also copies the same message to the
		// clipboard.
		about.findViewById(R.id.action_share).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String msg = "Try " + app.getString(R.string.app_name) + ": market://details?id=" + pkg;
		assertEquals(msg, share.getStringExtra(Intent.EXTRA_TEXT));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
				Context.CLIPBOARD_SERVICE);
		assertEquals(msg, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recommendedAppsListTheServedFeedAndOpenEachTarget() throws Exception {
		// The port comes from our_apps_url, so the fragment's own request goes to that port. base
		// builds the banner and page links on the same server.
		int port = Uri.parse(app.getString(R.string.our_apps_url)).getPort();
		String base = "http://127.0.0.1:" + port + "/";
		// A fake installed package with a launcher activity, so that tapping its entry can open it
		// directly.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = installed.packageName;
		launcher.activityInfo.name = "com.example.installed.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName), launcher);

		File feed = tmp.newFile("feed.json");
		// Four entries: this app itself, a store app with a banner, the installed app, and a web
		// page with no package.
		Files.write(feed.toPath(), ("{\"rescode\":\"0\",\"msg\":\"ok\",\"data\":{"
				+ "\"expiration_time\":3600,\"apps\":["
				+ app(app.getPackageName(), "Self", "", "")
				+ "," + app("com.example.store", "Store app", base + "banner.png", "")
				+ "," + app("com.example.installed", "Installed app", "", "")
				+ "," + app("", "Web page", "", base + "page") + "]}}")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(feed.getParentFile(), "banner.png").toPath(), new byte[] { 1, 2 });
		FeedServer server = new FeedServer(feed, port);
		server.start();
		try {
			FragmentWrapper wrapper = openRecommendedApps();
			ListView list = (ListView) wrapper.findViewById(R.id.lv_ourapps);
			assertNotNull(list.getAdapter());
			// Three rows: the entry for this app's own package is left out.
			assertEquals(3, list.getAdapter().getCount());
			// expiration_time is in seconds: the saved feed is used again for an hour
			assertTrue(PrefUtils.getLong(app, "EXP_TIME_KEY", 0)
					> System.currentTimeMillis() + 3000 * 1000L);
			// The header text holds the description of the store app, the only entry with a
			// banner.
			assertEquals("Store app desc",
					((TextView) wrapper.findViewById(R.id.text_title)).getText().toString());

			// Each tap opens its entry by kind. An empty package opens its page URL, the installed
			// package opens its launcher activity, and any other opens a market URI whose id is
			// the package.
			for (int i = 0; i < 3; i++) {
				FragmentOurApps.AppEntry entry = (FragmentOurApps.AppEntry) list.getAdapter()
						.getItem(i);
				list.performItemClick(null, i, i);
				Intent opened = shadowOf(wrapper).getNextStartedActivity();
				if (entry.pkg.isEmpty()) {
					assertEquals(Uri.parse(base + "page"), opened.getData());
				} else if (entry.pkg.equals("com.example.installed")) {
					assertEquals("com.example.installed.Main",
							opened.getComponent().getClassName());
				} else {
					assertEquals("market", opened.getData().getScheme());
					assertEquals("com.example.store", opened.getData().getQueryParameter("id"));
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Opens the recommended-apps screen and waits until its list has the served feed. */
	private FragmentWrapper openRecommendedApps() throws InterruptedException {
		FragmentWrapper wrapper = Robolectric.buildActivity(FragmentWrapper.class,
				new Intent(app, FragmentWrapper.class).putExtra("f", 2)).setup().get();
		ListView list = (ListView) wrapper.findViewById(R.id.lv_ourapps);
		// Polls up to 200 times at 50 ms, about ten seconds, idling the main looper so that the
		// loaded feed can reach the list. It returns even if the adapter is still null, which
		// leaves the caller's asserts to fail.
		for (int i = 0; i < 200 && (list.getAdapter() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return wrapper;
	}

	@Test
	public void recommendedAppsRowReusedForAnotherAppKeepsThatAppsIcon() throws Exception {
		File png = tmp.newFile("a.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A's icon comes from a server that answers only once it is started
		FeedServer icons = new FeedServer(png, 0);
		File feed = tmp.newFile("feed.json");
		// A's iurl points at the icon server, whose port is known before it starts; B has no icon.
		Files.write(feed.toPath(), ("{\"rescode\":\"0\",\"msg\":\"ok\",\"data\":{"
				+ "\"expiration_time\":3600,\"apps\":["
				+ app("com.example.a", "A", "", "").replace("\"iurl\":\"\"",
						"\"iurl\":\"http://127.0.0.1:" + icons.getPort() + "/a.png\"")
				+ "," + app("com.example.b", "B", "", "") + "]}}").getBytes(StandardCharsets.UTF_8));
		FeedServer server = new FeedServer(feed,
				Uri.parse(app.getString(R.string.our_apps_url)).getPort());
		server.start();
		try {
			FragmentWrapper wrapper = openRecommendedApps();
			ListView list = (ListView) wrapper.findViewById(R.id.lv_ourapps);
			// a is the position of A, 0 or 1, in whichever order the list ends up.
			int a = ((FragmentOurApps.AppEntry) list.getAdapter().getItem(0)).pkg
					.equals("com.example.a") ? 0 : 1;
			// A's row is scrolled away and reused for B while A's icon is still loading
			View row = list.getChildAt(a - list.getFirstVisiblePosition());
			// The same row view is rebound to B's position, 1 - a, before the icon server starts,
			// which leaves A's load pending.
			list.getAdapter().getView(1 - a, row, list);
			icons.start();
			// Waits up to ten seconds for the AsyncTask pool to drain, then runs what the loads
			// posted to the main looper.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();

			BitmapDrawable shown = (BitmapDrawable) ((ImageView) row.findViewById(R.id.img_app_icon))
					.getDrawable();
			// The row now shows B, so it must carry no bitmap rather than A's icon.
			assertTrue(shown == null || shown.getBitmap() == null);
		} finally {
			server.stop();
			icons.stop();
		}
	}

	@Test
	public void activitySourceAndJunkScannerEventsAreSent() {
		// The extra src=widget is what the activity-source event reports.
		Activity activity = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("src", "widget")).create().get();
		com.mivavan.rambooster.util.Analytics.sendActivitySrc(activity);
		com.mivavan.rambooster.util.Analytics.sendJunkScanner(activity, "Scan", "Clean");

		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			sent.add(item.msg);
		}
		// Both events are read back from the log tag Analytics, in the order they were sent.
		assertEquals(Arrays.asList("event Activity/widget/", "event Activity/Scan/Clean"), sent);
	}

	/**
	 * Builds one feed entry as JSON: desc is the title plus " desc", and iurl is always empty
	 * here.
	 */
	private static String app(String pkg, String title, String banner, String open) {
		return "{\"pkg\":\"" + pkg + "\",\"title\":\"" + title + "\",\"desc\":\"" + title
				+ " desc\",\"iurl\":\"\",\"burl\":\"" + banner + "\",\"ocurl\":\"" + open + "\"}";
	}

	@Test
	public void supportAndStoreOpenTheMakersPages() {
		// Support opens the support_url resource, and the store opens a fixed URI with this
		// package as its query.
		Intents.openMivaVanSupport(app);
		assertEquals(Uri.parse(app.getString(R.string.support_url)),
				shadowOf(app).getNextStartedActivity().getData());

		Intents.openMivaVanStore(app);
		assertEquals(Uri.parse("http://m.appmaker.example/play?" + app.getPackageName()),
				shadowOf(app).getNextStartedActivity().getData());
	}
}
