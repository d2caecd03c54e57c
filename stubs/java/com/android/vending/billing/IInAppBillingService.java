/*
 * Stand-in for the Play Store's in-app billing service interface (version 3): not the store's
 * code. The store hands it out as the binder of the service bound with BIND_ACTION. Every
 * answer is a Bundle whose "RESPONSE_CODE" is 0 on success.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

	String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	String STORE_PACKAGE = "com.android.vending";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** Takes "ITEM_ID_LIST"; answers "DETAILS_LIST", one JSON text a known product. */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** Answers "BUY_INTENT", the store's purchase screen, which returns the purchase. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** Answers "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST" of the owned items. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		public static IInAppBillingService asInterface(IBinder binder) {
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
		}
	}
}
