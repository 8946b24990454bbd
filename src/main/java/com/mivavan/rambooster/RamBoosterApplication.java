/*
 * Sets up process-wide state at app start and offers static helpers for ads, build flags and
 * device features. onCreate stores the instance returned by get, initializes the library, loads an
 * analytics proxy by reflection with a no-op fallback, records device features in FEATUREMAP,
 * registers a system settings observer, sets up the error-report helper and rechecks the premium
 * purchase. Its last block sets the locale, refreshes the overlay service when needed, adds the
 * default widget actions on first run and updates the notification; any failure there is reported,
 * not thrown.
 */
package com.mivavan.rambooster;

import androidx.multidex.MultiDexApplication;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.billing.BillingHelper;
import com.mivavan.analytics.AnalyticProxy;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.model.ActionBoostNow;
import com.mivavan.rambooster.model.ActionRunningApp;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.util.LocaleUtil;
import com.belrolia.application.LibraryApplication;
import com.belrolia.db.DbAction;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.ramboosterpro.R;
import com.belrolia.receiver.SettingObserver;

import java.util.HashMap;

public class RamBoosterApplication extends MultiDexApplication {

    /**
     * Filled once in onCreate as feature name to availability; anything that reads it earlier
     * finds an empty map.
     */
    public static HashMap<String, Boolean> FEATUREMAP = new HashMap<String, Boolean>();

    public static final boolean API21 = android.os.Build.VERSION.SDK_INT >= 21;
    public static final boolean API23 = android.os.Build.VERSION.SDK_INT >= 23;

    public static final boolean API26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;


    /**
     * Assigned at the start of onCreate, so get returns null until the application has been
     * created.
     */
    private static RamBoosterApplication app = null;
    private Config mConf;

    public static RamBoosterApplication get() {
        return app;
    }

    class DummyAnalytic implements AnalyticProxy {

        public void setApplication(Application application) {

        }

        public void sendEvent(String category, String action, String label) {

        }

        public void sendScreen(Object screen) {

        }

    }

    /**
     * Ads show only when the build enables them and the premium SKU is not owned; with has_ads
     * false the result is false and no billing check runs.
     */
    public static boolean hasAd(Context context) {
        if (context.getResources().getBoolean(R.bool.has_ads))
            return !BillingHelper.isAwesome(context, PremiumActivity.PREMIUM_SKU);
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static boolean isGp(Context context) {
        return context.getResources().getBoolean(R.bool.is_gp);
    }

    /**
     * Looks up a class by name and calls its static no-argument method reflectively; a missing
     * class, a missing method or any other failure gives false.
     */
    public static boolean isXposedActive() {
        try {
            Class<?> cls = Class.forName("com.mivavan.rambooster.ModConst");
            return (Boolean) cls.getMethod("isXposedActive").invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }


    public void setAnalyticProxy(AnalyticProxy analyticProxy) {
        if (analyticProxy != null) {
            analyticProxy.setApplication(this);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;
        LibraryApplication.initialize(this);

        // init analytic
        AnalyticProxy analyticProxy;
        try {
            // Loaded by name so the app still runs when that class is absent; any failure falls
            // back to DummyAnalytic.
            analyticProxy = (AnalyticProxy) Class.forName("com.mivavan.analytics.AnalyticProxyImpl")
                    .newInstance();
        } catch (Throwable t) {
            analyticProxy = new DummyAnalytic();
        }

        setAnalyticProxy(analyticProxy);

        // load the AsyncTask class early
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {

        }

        // init feature map
        PackageManager pm = getPackageManager();

        // Bluetooth is only recorded on FROYO or later; on older devices the key is absent, so a
        // lookup returns null rather than false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            FEATUREMAP.put(PackageManager.FEATURE_BLUETOOTH,
                    pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        }
        FEATUREMAP.put(PackageManager.FEATURE_WIFI,
                pm.hasSystemFeature(PackageManager.FEATURE_WIFI));
        FEATUREMAP.put(PackageManager.FEATURE_TELEPHONY,
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        FEATUREMAP.put(PackageManager.FEATURE_LOCATION_GPS,
                pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));

        FEATUREMAP.put("com.belrolia.batrsaver.AUTO_BRIGHTNESS",
                pm.hasSystemFeature("com.belrolia.batrsaver.AUTO_BRIGHTNESS"));
        FEATUREMAP.put(PackageManager.FEATURE_CAMERA,
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
        FEATUREMAP.put(PackageManager.FEATURE_CAMERA_FLASH,
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));

        setupObserver();

        FabricHelper.getInstance(getApplicationContext()).setup();

        try {
            // A failure here is reported and does not stop the rest of startup.
            BillingHelper.recheckPurchase(getApplicationContext(), PremiumActivity.PREMIUM_SKU);
        } catch (Throwable t) {
            FabricHelper.report("recheckPurchase fail", t);
        }

        try {
            LocaleUtil.setLocale(this);
            mConf = Config.get(this);

            // The overlay refresh runs when the overlay setting is on or when AppUtil allows the
            // floating widget.
            if (mConf.hasShowOverLayWidget() || AppUtil.canShowFloatingWidget(this)) {
                SystemViewService.setResfreshDataRam(this);
            }

            addDataBaseNotficationDefault();

            NotificationUtilLib.get(this).updateNotifMessage(mConf.hasShowNotificationBar());
        } catch (Throwable t) {
            FabricHelper.report("RamBoosterApplication onCreate", t);
        }
    }

    private void addDataBaseNotficationDefault() {

        Config config = Config.get(this);
        // This flag makes the default actions get added only once: it is set only after both
        // inserts, so an exception before that leaves it false and the next start runs the block
        // again.
        if (config.getIsFirstAddDefaultAction()) {
            return;
        }

        DbAction dbAction = DbAction.getInstance(this);

        SettingToggleAction toogleAction = new ActionBoostNow();
        toogleAction.setPin(1);
        toogleAction.setIdFolder(2);
        dbAction.insertWidgetAction3(this, toogleAction);

        toogleAction = new ActionRunningApp();
        toogleAction.setPin(1);
        toogleAction.setIdFolder(2);
        dbAction.insertWidgetAction3(this, toogleAction);

        config.setIsFirstAddDefaultAction(true);
    }

    protected void setupObserver() {
        SettingObserver mSettingsObserver = new SettingObserver(this, new Handler());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                mSettingsObserver);
    }
}
