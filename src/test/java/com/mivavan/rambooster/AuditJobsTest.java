/*
 * Checks against the manifest that each listed activity, service and receiver, widget providers
 * included, resolves for an explicit intent. It also checks that two service actions resolve,
 * within the package, to the floating view service. An undeclared class gives a null resolve or an
 * empty receiver list, and the failing assertion names that class.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;
import com.belrolia.widget.ToggleActionWidget;
import com.mivavan.about.About;
import com.mivavan.rambooster.appman.AppManager;
import com.mivavan.rambooster.appman.MoveAppTabActivity;
import com.mivavan.rambooster.appman.TabManageAppActivity;
import com.mivavan.rambooster.appman.UninstallTabActivity;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.cache.ClearCacheAdvancedActivity;
import com.mivavan.rambooster.junkscanner.ActivityDetail;
import com.mivavan.rambooster.junkscanner.ActivityJunkScanner;
import com.mivavan.rambooster.junkscanner.DialogCleanFolder;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.privacy.ui.AppListActivityByDangerousLevel;
import com.mivavan.rambooster.privacy.ui.AppListActivityByGroup;
import com.mivavan.rambooster.privacy.ui.AppListAllSortRiskScore;
import com.mivavan.rambooster.privacy.ui.MainPrivacyAdvisorActivity;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.service.RamBoosterWidget;
import com.mivavan.rambooster.service.RamBoosterWidget_1x1;
import com.mivavan.rambooster.service.RamBoosterWidget_1x2;
import com.mivavan.rambooster.service.RamBoosterWidget_2x1;
import com.mivavan.rambooster.service.RamBoosterWidget_3x1;
import com.mivavan.rambooster.service.RamBoosterWidget_4x1;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SmartBoostWidget;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.settings.ActivityGuildMoveToSdcard;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.DetailFileStorageActivity;
import com.mivavan.rambooster.storage.StorageActivity;
import com.ralrolor.mobihelp.activity.ConversationActivity;
import com.root.uninstaller.activity.HelperActivity;
import com.root.uninstaller.activity.MoreToggleActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest: every screen, service and receiver the code starts, sends to or lists as a screen
 * is declared, so the system can reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditJobsTest {
	/**
	 * Both fields are set when JUnit makes the test instance, once per test method, from
	 * Robolectric's application.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final PackageManager pm = context.getPackageManager();

	@Test
	public void everyComponentTheCodeStartsIsDeclared() {
		// Each class is checked on its own, so the first undeclared one stops the loop and is
		// named in the failure.
		for (Class<?> cls : new Class<?>[] { ActivityMain.class, FragmentWrapper.class, PremiumActivity.class,
				RunningAppActivity.class, WhitelistAppActivity.class, KillRunningAppSucess.class,
				OverlayWidget.class, ActivityToLaunch.class, QuickBarIntergrationActivity.class,
				MainActivity.class, GuideActivity.class, SettingActivity.class, About.class,
				ConversationActivity.class, HelperActivity.class, MoreToggleActionActivity.class,
				MainPrivacyAdvisorActivity.class, AppListActivityByGroup.class, AppListAllSortRiskScore.class,
				AppListActivityByDangerousLevel.class, AppDetailPermissionActivity.class,
				ClearCacheActivity.class, ClearCacheAdvancedActivity.class, AppManager.class,
				UninstallTabActivity.class, MoveAppTabActivity.class, TabManageAppActivity.class,
				ActivityGuildMoveToSdcard.class, StorageActivity.class, BrowserActivity.class,
				DetailFileStorageActivity.class, ActivityJunkScanner.class, ActivityDetail.class,
				DialogCleanFolder.class }) {
			// An explicit intent resolves only when the manifest declares the activity; the class
			// name is the assertion message.
			assertNotNull(cls.getName(), pm.resolveActivity(new Intent(context, cls), 0));
		}
		for (Class<?> cls : new Class<?>[] { BoostService.class, SystemViewService.class,
				HintViewService.class, ScanService.class }) {
			// Services are checked the same way, through resolveService.
			assertNotNull(cls.getName(), pm.resolveService(new Intent(context, cls), 0));
		}
		for (Class<?> cls : new Class<?>[] { SchedulerReceiver.class, WidgetToggelActionReceiver.class,
				QuickSettingDeviceAdminReceiver.class, ToggleActionWidget.class, RamBoosterWidget.class,
				RamBoosterWidget_1x1.class, RamBoosterWidget_1x2.class, RamBoosterWidget_2x1.class,
				RamBoosterWidget_3x1.class, RamBoosterWidget_4x1.class, SmartBoostWidget.class }) {
			// Receivers, and the widget providers that are receivers too, go through
			// queryBroadcastReceivers. It returns a list rather than one match, so an empty list
			// is the failure.
			assertFalse(cls.getName(), pm.queryBroadcastReceivers(new Intent(context, cls), 0).isEmpty());
		}
	}

	@Test
	public void theOldSettingsPageReachesTheFloatingWidgetServiceByAction() {
		// These actions carry no component. Setting the package limits resolution to this app, and
		// a null result fails with a NullPointerException at serviceInfo.
		for (String action : new String[] { "com.mivavan.rambooster.update_view",
				"com.mivavan.rambooster.remove_view" }) {
			ResolveInfo info = pm.resolveService(new Intent(action).setPackage(context.getPackageName()), 0);
			// Comparing the class name catches an action declared on a different service.
			assertEquals(SystemViewService.class.getName(), info.serviceInfo.name);
		}
	}
}
