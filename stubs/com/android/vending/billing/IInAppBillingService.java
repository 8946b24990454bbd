package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store in-app billing service interface (AIDL, version 3). There is no
 * store on this machine: when no local service answers the bind, the store that asInterface hands
 * back owns nothing (getPurchases lists no item) and cannot sell (getBuyIntent answers
 * BILLING_UNAVAILABLE with no buy intent), so the app stays unpaid.
 */
public interface IInAppBillingService extends IInterface {

	/** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE of the billing API. */
	int RESULT_BILLING_UNAVAILABLE = 3;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface local = obj.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) {
					return (IInAppBillingService) local;
				}
			}
			// The real asInterface gives null for a null binder and a proxy for a remote one; here
			// both get NoStore.
			return new NoStore();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** The answer of a device without a store: nothing owned, nothing for sale. */
	class NoStore extends Stub {

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return bundle;
		}
	}
}
