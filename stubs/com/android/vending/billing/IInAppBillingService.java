/*
 * Stand-in for Google Play's billing service, which is not rebuilt: the calls the billing helper makes.
 * Where no billing app hands over a service, Stub.asInterface gives one that answers unpaid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService) {
				return (IInAppBillingService) binder;
			}
			return new Stub() {
				public int isBillingSupported(int apiVersion, String packageName, String type) {
					return 0;
				}

				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					Bundle bundle = new Bundle();
					bundle.putInt("RESPONSE_CODE", 1); // user cancelled: nothing is paid
					return bundle;
				}

				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle bundle = new Bundle();
					bundle.putInt("RESPONSE_CODE", 0);
					bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
					bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
					return bundle;
				}

				public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
					return 8; // item not owned
				}
			};
		}
	}
}
