/*
 * Caches a per-key purchase state in preferences through PrefUtils and talks to the store's in-app
 * billing service through a bound IInAppBillingService. The static recheck methods bind a one-off
 * connection, read the owned items of one type, rewrite the cache and then run an optional
 * callback. An instance keeps its own connection, opened by connect(), for launching purchase
 * flows and recording their results. buy and subs do nothing useful until the service callback has
 * set mService, and release() unbinds only if that callback also set the connected flag. isAwesome
 * and isPurcharsed both read through getPurchaseState.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.mivavan.util.PrefUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper extends ContextWrapper {

    /**
     * State values stored as ints in preferences; STATE_UNKNOWN is neither written nor read
     * anywhere in this class.
     */
    public static int STATE_UNKNOWN = -1;
    public static int STATE_NON_PURCHASED = 0;
    public static int STATE_PURCHASED = 1;
    public static int REQUEST_KEY = 10;

    /**
     * Bind action used together with the store package "com.android.vending"; every bind call here
     * pairs these two.
     */
    public static String BINDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final String SUBS = "subs";
    private static final String INAPP = "inapp";

    public BillingHelper(Context base) {
        super(base);
    }

    /**
     * Returns the int cached under productId. When nothing is cached it defaults to
     * STATE_NON_PURCHASED (0), so a product that was never checked reads as not purchased, not as
     * STATE_UNKNOWN.
     */
    public static int getPurchaseState(Context context, String productId) {
        return PrefUtils.getInt(context, productId, STATE_NON_PURCHASED);
    }

    /**
     * Returns exactly what isPurcharsed returns.
     */
    public static boolean isAwesome(Context context, String productId) {
        return isPurcharsed(context, productId);
    }

    /**
     * True only when the cached value equals STATE_PURCHASED (1); 0, -1 or any other stored value
     * gives false.
     */
    public static boolean isPurcharsed(Context context, String productId) {
        return getPurchaseState(context, productId) == STATE_PURCHASED;
    }

    /**
     * Returns right after the bind request, so the callback runs later from onServiceConnected. If
     * bindService throws, the callback runs at once on the caller's thread instead.
     */
    public static void recheckPurchase(final Context context, final Runnable callback, final String sku) {

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // API version 3, this package, item type inapp and a null continuation token,
                    // so only the first page of owned items is read.
                    Bundle ownedItems = mService.getPurchases(3, context.getPackageName(),
                            INAPP, null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Only a zero response code touches the cache; with any other code the old
                    // cached state stays and the callback still runs.
                    if (response == 0) {
                        // The sku's entry is removed before the owned list is written back, so if
                        // the list no longer holds it, reads of that key fall back to the
                        // non-purchased default.
                        PrefUtils.clearPref(context, sku);
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        int size = ownedSkus.size();
                        for (int i = 0; i < size; i++) {
                            String purchaseDataJson = ownedSkus.get(i);
                            // Each owned-item string is used as a key and stored with
                            // STATE_PURCHASED.
                            updateCachePurchasePreference(context, purchaseDataJson,
                                    STATE_PURCHASED);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                    // Anything thrown before this point is printed and skips the remaining steps,
                    // including the callback and this unbind.
                    context.unbindService(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // A bind that throws still runs the callback. A bind that returns false throws nothing, so
        // in that case the callback never runs.
        try {
            context.bindService(
                    new Intent(BINDING_ACTION).setPackage("com.android.vending"),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Same check with no callback.
     */
    public static void recheckPurchase(final Context context, final String sku) {
        recheckPurchase(context, null, sku);
    }

    /**
     * Mirrors recheckPurchase but queries the subs item type, with the same cache keys, the same
     * clear-then-write order and the same callback rules.
     */
    public static void recheckSubs(final Context context, final Runnable callback, final String sku) {

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    Bundle ownedItems = mService.getPurchases(3, context.getPackageName(),
                            SUBS, null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // As above, only a zero response code clears the sku and rewrites the cache.
                    if (response == 0) {
                        PrefUtils.clearPref(context, sku);
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        int size = ownedSkus.size();
                        for (int i = 0; i < size; i++) {
                            String purchaseDataJson = ownedSkus.get(i);
                            updateCachePurchasePreference(context, purchaseDataJson,
                                    STATE_PURCHASED);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                    context.unbindService(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // As in recheckPurchase, only a thrown bind failure runs the callback directly.
        try {
            context.bindService(
                    new Intent(BINDING_ACTION).setPackage("com.android.vending"),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            if (callback != null) {
                callback.run();
            }
        }
    }


    /**
     * Same subscription check with no callback.
     */
    public static void recheckSubs(final Context context, final String sku) {
        recheckSubs(context, null, sku);
    }

    /**
     * Set and cleared only by mServiceConn; it stays null until the bind completes, and buy and
     * subs check it before any remote call.
     */
    private IInAppBillingService mService;
    private boolean mIsConnected = false;

    /**
     * Instance connection whose two callbacks keep mService and mIsConnected in step.
     */
    private final ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mIsConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsConnected = true;
        }
    };

    /**
     * Reflects the last service callback, not the bind request, so it is still false right after
     * connect() returns.
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Asynchronous: the service becomes usable only once onServiceConnected has fired.
     */
    public void connect() {
        bindService(new Intent(BINDING_ACTION).setPackage("com.android.vending"), mServiceConn,
                Context.BIND_AUTO_CREATE);

    }

    /**
     * Returns -1 when no service is bound yet, -2 when the remote call or launching the intent
     * throws, and otherwise the service's RESPONSE_CODE. The purchase screen opens only when
     * BUY_INTENT carries an IntentSender, and its result returns to the activity under
     * requestCode.
     */
    public int buy(String sku, Activity activity, int requestCode) {
        if (mService == null) {
            return -1;
        }
        try {
            // The sku is passed both as the item id and as the developer payload string.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    sku, INAPP, sku);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null && pendingIntent.getIntentSender() != null) {
                // Empty fill-in Intent with zero flag mask, flag values and extra flags.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));

            }
            return response;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Same as buy, with the subs item type and the same -1 and -2 codes.
     */
    public int subs(String sku, Activity activity, int requestCode) {
        if (mService == null) {
            return -1;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    sku, SUBS, sku);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null && pendingIntent.getIntentSender() != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));

            }
            return response;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Reads the purchase JSON from the result Intent, caches its productId as purchased and
     * returns true. Malformed JSON, or JSON without productId, returns false and leaves the cache
     * unchanged.
     */
    public boolean processPurchaseResult(Intent data) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            JSONObject purchaseDataObject = new JSONObject(purchaseData);
            String productId = purchaseDataObject.getString("productId");
            updateCachePurchasePreference(this, productId, STATE_PURCHASED);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Writes state under whatever key the caller passes: an owned-item entry string from the
     * recheck methods, or a productId from processPurchaseResult.
     */
    private static void updateCachePurchasePreference(Context context, String purchaseDataJson,
                                                      int state) {
        PrefUtils.setInt(context, purchaseDataJson, state);
    }

    /**
     * Unbinds only after a connect callback has set the flag. A bind that never connected, or that
     * has already disconnected, is not unbound here.
     */
    public void release() {
        if (mIsConnected) {
            unbindService(mServiceConn);
        }
    }

}
