/*
 * Runs privacy scans on an IntentService worker thread, one intent at a time, after first bringing
 * the service to the foreground. The static start helpers send one of two actions. One examines a
 * single package: it builds a fresh AppInfo, compares it with the stored record, saves it and may
 * post an alert. The other runs a full ScanWorker scan, but only when forced or when a stored flag
 * is not true, and then records the scan time. Both alert kinds share one notification id and one
 * PendingIntent. Packages already alerted as new are kept as a list in Config and passed on to the
 * detail screen.
 */
package com.mivavan.rambooster.privacy.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.task.ScanWorker;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.service.ServiceNotificationUtil;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.util.PrefUtils;
import com.belrolia.ramboosterpro.R;

import java.util.ArrayList;

public class ScanService extends IntentService {

  /**
   * Shared by the new-app and app-update alerts, so clearNotificationNewApp cancels whichever one
   * is showing.
   */
  private static final int CUSTOM_NOTIFICATION_NEW_APP = 1000001;

  private static final String ACTION_EXAMINE_APP = "com.mivavan.smartbooster.privacy.action.EXAMINE_APP";

  /**
   * Also serves as the preferences key of the flag that onHandleIntent reads to decide whether an
   * unforced scan runs.
   */
  private static final String ACTION_SCAN_APP = "com.mivavan.smartbooster.privacy.action.SCAN_APP";

  /**
   * The name labels the worker thread that IntentService creates.
   */
  public ScanService() {
    super(ScanService.class.getSimpleName());
  }
  
  public static void clearNotificationNewApp(Context mContext){
    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(CUSTOM_NOTIFICATION_NEW_APP);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    Logging.e("Service: onCreate ScanService");
  }

  @Override
  public void onDestroy() {
    // Pairs with the startForegroundService call in onHandleIntent.
    ServiceNotificationUtil.stopForegroundService(this);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent baseIntent) {
    Logging.e("Service: ScanService onHandleIntent");
    // A null intent carries no action; it returns before the foreground call below is made.
    if (baseIntent == null) {
      return;
    }

    Config config = Config.get(this);

    final String action = baseIntent.getAction();
    Logging.e("Service: ScanService action %s", action);
    // Both start helpers launch through ContextCompat.startForegroundService, which on newer
    // Android versions expects the service to go foreground soon after it starts. This call
    // therefore comes before either branch, including a branch that ends up doing nothing.
    ServiceNotificationUtil.startForegroundService(this, "Scan device storage...");

    if (ACTION_EXAMINE_APP.equals(action)) {
      try {

        // Runs only when realtime scanning is enabled, and skips an empty or missing package
        // extra.
        if (config.isEnableRealtimeScan()) {
          String pkg = baseIntent.getStringExtra("pkg");
          if (!TextUtils.isEmpty(pkg)) {
            examinePrivacy(config, pkg);
          }
        }
      } catch (Throwable t) {
        // Ignore because of null package
      }
    } else if (ACTION_SCAN_APP.equals(action)) {
      try {
        // Example: force=false with the flag already true gives doScan=false, so only the log
        // lines run; force=true always scans.
        boolean force = baseIntent.getBooleanExtra("force", false);
        boolean doScan = force;
        if (!doScan) {
          // scan only if the scan flag has not been set yet
          doScan = !PrefUtils.getBoolean(this, ACTION_SCAN_APP, false);
        }
        Logging.e("Service: start scan");
        if (doScan) {
          ScanWorker scan = new ScanWorker(this);
          scan.scan();
          // Results go to the database before the date is recorded, so a scan that throws leaves
          // the last scan date unchanged.
          scan.addDataBaseWhenScanDone();
		  config.setLastScanDate(System.currentTimeMillis());
        }
        Logging.e("Service: finish scan");
      } catch (Throwable t) {
        Logging.e(t);
      }
    }
  }

  /**
   * Builds the AppInfo with its privacy indexes and reads the stored record before overwriting it.
   * A package that cannot be resolved returns early, and nothing is saved.
   */
  private void examinePrivacy(Config config, String pkg) {
    try {
      PackageManager pm = getPackageManager();
      PrivacyUtil pu = PrivacyUtil.getInstance(getApplicationContext());
      AppInfo app = AppInfo.createAppInfo(pm, pkg, pu);
      // The util is released before the null check, so it is freed whether or not the package
      // resolved.
      pu.destroy();
      if (app == null) {
        return;
      }

      DbHelper db = DbHelper.getInstance(getApplicationContext());
      // Read before insertOrUpdateApp, so oApp still holds the previous values.
      AppInfo oApp = db.getAppInfo(pkg);
      boolean isNewApp = true;
      boolean isPrivacyChange = false;
      if (oApp != null) {
        isNewApp = false;
        // Only a rise counts as a change. For example, a stored 3 and a new 5 alert, while a new 2
        // or 3 does not. The stored trust value is copied so the saved record keeps it.
        isPrivacyChange = app.permIndex > oApp.permIndex;
        app.trust = oApp.trust;
      }
      db.insertOrUpdateApp(app);

      // New apps go on only when dangerousLevel is nonzero. Updated apps alert only when the index
      // rose and the update alert setting is on.
      if (isNewApp && app.dangerousLevel != 0) {
        initNotificationNewApp(app, db);
      } else if (!isNewApp && isPrivacyChange) {	
        if (Config.get(this).isAlertOnPermissionChangeAppUpdate()) {
          initNotificationOldApp(app, oApp);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Level 1 gets the warning icon; 0 and every other level get the normal one.
   */
  private int getIconNotify(int level) {
    int mIcon;
    switch (level) {
      case 0:
        mIcon = R.drawable.ic_normal_notification;
        break;
      case 1:
        mIcon = R.drawable.ic_warning_notification;
        break;
      default:
        mIcon = R.drawable.ic_normal_notification;
        break;
    }
    return mIcon;
  }

  /**
   * The package name travels under the extra key pkg, which onHandleIntent reads.
   */
  public static final void startExamineApp(Context context, String pkg) {
    final Intent intent = new Intent(context, ScanService.class);
    intent.setAction(ACTION_EXAMINE_APP);
    intent.putExtra("pkg", pkg);
    Logging.e("startExamineApp pkg %s", pkg);
    ContextCompat.startForegroundService(context, intent);
  }

  public static final void startScanApp(Context context, boolean force) {
    final Intent intent = new Intent(context, ScanService.class);
    intent.setAction(ACTION_SCAN_APP);
    intent.putExtra("force", force);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * create notification for new app.
   */
  public void initNotificationNewApp(AppInfo app, DbHelper db) {
    Config config = Config.get(this);
    // Apps already alerted as new are loaded back as stored records, so the detail screen can page
    // through all of them.
    ArrayList<String> listPkgHS = AppUtil.convertListPakage(config.getListNewApp());
    String titleNot = getString(R.string.advisor_notification_title_new, app.label,
        app.versionName);
    ArrayList<AppInfo> listAppinfo = new ArrayList<AppInfo>();
    for (String pkg : listPkgHS) {
      listAppinfo.add(db.getAppInfo(pkg));
    }
    String messageNot = "";

    // The message starts with the ads text when either ad index is nonzero, and the warning text
    // is appended after it.
    if (app.adIndex1 != 0 || app.adIndex2 != 0) {
      messageNot = messageNot + getString(R.string.advisor_notification_message_has_ads);
    }
    // Only level 1 posts, and only while the warning setting is on. Other nonzero levels reach
    // this point from examinePrivacy but post nothing.
    if (app.dangerousLevel == 1) {
        if (Config.get(this).isAlertOnWarningAppInstalled()) {
            messageNot = messageNot + getString(R.string.advisor_notification_message_app_warning);
            showPrivacyExamineNotificationNew(getApplicationContext(), titleNot, messageNot, app, listAppinfo);
        }
    } 
  }

  public void initNotificationOldApp(AppInfo now, AppInfo before) {
    String titleNot = getString(R.string.advisor_notification_title_update, now.label, now.versionName);
    String messageNot = getString(R.string.advisor_notification_message_change);
    // Always requests the comparison, so the old app's index values are attached to the intent.
    showPrivacyExamineNotificationOld(getApplicationContext(), titleNot, messageNot, now, before, true);
  }

  /**
   * show notification when the newest app install
   */
  void showPrivacyExamineNotificationNew(Context context, String title, String message, AppInfo newApp, ArrayList<AppInfo> list_after_alert) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int mIcon = getIconNotify(newApp.dangerousLevel);
    
    Config config = Config.get(context);
    // The new app is appended last and the grown list is saved back to Config. Example: two
    // earlier alerts give a list of size 3, so POSITION_APP is 2 and the notification number is 3.
    list_after_alert.add(newApp);
    config.setListNewApp(AppUtil.converArrayPakage(list_after_alert));

    Intent intent = new Intent(context, AppDetailPermissionActivity.class);
    intent.putExtra(AppDetailPermissionActivity.LIST_APP_INFO, list_after_alert);
    intent.putExtra(AppDetailPermissionActivity.POSITION_APP, list_after_alert.size() - 1);
    intent.putExtra("spt", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 0 with FLAG_UPDATE_CURRENT means both alert kinds share one PendingIntent, and
    // its extras are replaced by the latest call.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
    mBuilder.setSmallIcon(mIcon);
    mBuilder.setContentTitle(title);
    mBuilder.setContentText(message);
    mBuilder.setContentIntent(contentIntent);

    Notification mNotification = mBuilder.build();
    // Setting the auto-cancel bit directly has the same effect as setAutoCancel in the update
    // path.
    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    mNotification.number = list_after_alert.size();
    try {
      nm.notify(CUSTOM_NOTIFICATION_NEW_APP, mNotification);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * show notification when the permissions of an updated app changed.
   */
  void showPrivacyExamineNotificationOld(Context context, String title, String message, AppInfo newApp,
      AppInfo oldApp, boolean comparePrivacy) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int mIcon = getIconNotify(newApp.dangerousLevel);
    ArrayList<AppInfo> listapps = new ArrayList<AppInfo>();
    listapps.add(newApp);
    Intent intent = new Intent(context, AppDetailPermissionActivity.class);
    intent.putExtra(AppDetailPermissionActivity.LIST_APP_INFO, listapps);
    intent.putExtra(AppDetailPermissionActivity.POSITION_APP, 0);
    // The detail screen receives the previous index values beside the new app, and cp marks that a
    // comparison was requested.
    if (comparePrivacy) {
      intent.putExtra("pi", oldApp.permIndex);
      intent.putExtra("ad1", oldApp.adIndex1);
      intent.putExtra("ad2", oldApp.adIndex2);
      intent.putExtra("api", oldApp.apiIndex);
      intent.putExtra("cp", true);
    }
    intent.putExtra("spt", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
    mBuilder.setSmallIcon(mIcon);
    mBuilder.setContentTitle(title);
    mBuilder.setContentText(message);
    mBuilder.setContentIntent(contentIntent);
    mBuilder.setAutoCancel(true);

    try {
      // Uses the same id as the new-app alert, so it replaces that alert if it is still showing.
      nm.notify(CUSTOM_NOTIFICATION_NEW_APP, mBuilder.build());
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
