package com.mivavan.rambooster;

import io.fabric.sdk.android.Fabric;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Holds one app-wide instance and routes uncaught exceptions through FabricExceptionHandler.
 */
public class FabricHelper {

	/**
	 * Report non-fatal error
	 */
	public static void report(String source, Throwable t) {
        Crashlytics.setString("Source", source);
        Crashlytics.logException(t);
        t.printStackTrace();
    }

    private static FabricHelper ourInstance = null;
    private Context context;

    private FabricHelper(){};

    /**
     * This constructor is public, so callers can bypass getInstance and create more instances.
     */
    public FabricHelper(Context context) {
        this.context = context;
    }

    /**
     * The first context passed wins. Later calls return the existing instance and ignore their
     * argument.
     */
    public static FabricHelper getInstance(Context context) {
        synchronized (FabricHelper.class) {
            if (ourInstance == null) {
                ourInstance = new FabricHelper(context);
            }
        }
        return ourInstance;
    }

    Thread.UncaughtExceptionHandler mFabricHandler;
    public void setup() {
        // prevent crashlytics override our handler
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler(this));
        
        Fabric.with(context, new Crashlytics());

        // This must run after Fabric.with. It captures whatever handler that call installed, so
        // FabricExceptionHandler can forward to it.
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabricExceptionHandler(this, context, true));
    }
}
