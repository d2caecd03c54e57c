/*
 * Wraps a binding to the store's billing service. startSetup binds it, and the other calls reach
 * the store through the service field that the connection sets. Inventory queries and consumes
 * each run on a new thread with the service read at call time, and they post their answer to the
 * main looper. A purchase spans two calls: launchPurchaseFlow stores the request code and
 * listener, and handleActivityResult matches and clears them when the store's screen returns.
 * Signatures are checked by verify against the public key given to the constructor.
 */
package com.BriveNor.Plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3) for IAPAndroid and IAPActivity. Queries
 * and consumes run off the main thread and answer on it. Every purchase the store reports must
 * carry a valid signature under the app's public key, or it is not taken.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String signatureBase64;
	/**
	 * Each async listener is answered through this handler, on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the binding connects and cleared on disconnect or dispose; a query, purchase or
	 * consume made while it is null throws inside its try and answers IABHELPER_REMOTE_EXCEPTION.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;

	/**
	 * The pending purchase: launchPurchaseFlow sets both fields, and handleActivityResult matches
	 * and then clears them; a null listener means no purchase is waiting.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service and checks that it sells in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A null proxy from asInterface is reported as billing unavailable.
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Only the in-app type is checked here; a non-zero response is passed on
					// unchanged as the setup's failure code.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up."));
				}
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent(IInAppBillingService.BIND_ACTION);
		// Setting the package limits the bind to the store's own service.
		intent.setPackage(IInAppBillingService.STORE_PACKAGE);
		// A false return means nothing was bound, so the connection is dropped and dispose will
		// not unbind it.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called again, because the null check skips the unbind when nothing is bound; clearing
	 * purchaseListener makes a later handleActivityResult return false.
	 */
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Finds the owned items and, with querySkuDetails, the details of moreSkus and the owned skus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Read once, on the calling thread, before the worker starts.
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = new Inventory();
				try {
					// A single call with a null continuation token, for the in-app type only.
					Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
						// A store error keeps the store's code; an OK response that lacks either
						// list becomes IABHELPER_BAD_RESPONSE.
						result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
								"Error refreshing inventory (querying owned items).");
					} else {
						// Data and signatures are paired by index; a signature list shorter than
						// the data list throws and ends as IABHELPER_REMOTE_EXCEPTION.
						for (int i = 0; i < data.size(); i++) {
							// The first bad signature stops the loop, and the purchases already
							// added are dropped too, because a failed result hands the listener no
							// inventory.
							if (!verify(data.get(i), signatures.get(i))) {
								result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
								break;
							}
							// Purchase JSON without productId or purchaseToken throws and is
							// reported as IABHELPER_REMOTE_EXCEPTION; two purchases of one sku
							// leave the later one in the inventory.
							inventory.addPurchase(new Purchase(data.get(i)));
						}
					}
					if (result.isSuccess() && querySkuDetails) {
						// Example: owned sku a with moreSkus [a, b] gives [a, b], so each sku is
						// asked for once.
						ArrayList<String> skus = new ArrayList<String>();
						for (Purchase purchase : inventory.getAllPurchases()) {
							skus.add(purchase.getSku());
						}
						if (moreSkus != null) {
							for (String sku : moreSkus) {
								if (!skus.contains(sku)) {
									skus.add(sku);
								}
							}
						}
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", skus);
						Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
						ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
						// Unlike the owned-items step, a store error here is reported as
						// IABHELPER_BAD_RESPONSE instead of the store's code.
						if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || list == null) {
							result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
						} else {
							for (String json : list) {
								inventory.addSkuDetails(new SkuDetails(json));
							}
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult answer = result;
				// The listener gets an inventory on success and null otherwise.
				final Inventory found = answer.isSuccess() ? inventory : null;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(answer, found);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the store's purchase screen for sku; its answer comes back through
	 * handleActivityResult. A store that refuses at once answers the listener here.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// If the store refuses at once, the listener is answered before this method returns,
			// and any pending purchase stays as it was.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the screen opens so handleActivityResult can match it; a purchase
			// already pending is replaced.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false for a request this helper did not start; otherwise answers the purchase
	 * listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or a purchase already answered, is left to the caller.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before answering, so a second result for the same request returns false instead
		// of answering twice.
		purchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, so the outcome then rests on resultCode and
		// the purchase data.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Example outcomes: RESULT_OK with code 0 goes on to verification, RESULT_OK with code 7
		// answers 7, RESULT_CANCELED answers USER_CANCELED whatever the code, and any other
		// resultCode answers IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
			} else if (!verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			} else {
				// The Purchase constructor throws on JSON that lacks productId or purchaseToken,
				// which answers IABHELPER_BAD_RESPONSE with no purchase.
				try {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
				} catch (Exception e) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token names the item to consume; the store's code is passed on
					// unchanged.
					int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult answer = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds the RSA key from signatureBase64 on each call and checks a SHA1withRSA signature
	 * over the UTF-8 bytes of signedData. Any exception, such as bad Base64 or a null argument, is
	 * logged and returns false, so an error never counts as a valid signature.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.d(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
