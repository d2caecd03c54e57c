/*
 * Stand-in for the Play Store's billing service: not the store, and it takes no payment. It knows
 * the products its host registers and answers unpaid: no purchase completes, so nothing is owned
 * (getBuyIntent answers USER_CANCELED). Only a test may let a purchase through, by overriding
 * paymentAccepted. It signs purchase data with a key pair of its own; getPublicKey is the key
 * the app verifies with.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {

	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keys;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** Owned purchase data by sku. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

	public StoreStandIn(Context context) {
		this.context = context;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public synchronized void registerProduct(String sku, String price, long priceAmountMicros, String currencyCode) {
		try {
			products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
					.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The stand-in takes no payment. */
	protected boolean paymentAccepted(String sku) {
		return false;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only inapp at API 3 or above is supported here, while the Play Store's service also
		// reports support for the subs type.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ERROR;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				if (products.containsKey(sku)) {
					details.add(products.get(sku).toString());
				}
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		if (!paymentAccepted(sku)) {
			return response(RESULT_USER_CANCELED);
		}
		try {
			JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
			// The Play Store records ownership only after the user completes its purchase screen,
			// but this stub marks the item owned as soon as the buy intent is built.
			owned.put(sku, purchase);
			Intent screen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE)
					.putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
					.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
			Bundle answer = response(RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, owned.size(), screen, 0));
			return answer;
		} catch (Exception e) {
			return response(RESULT_ERROR);
		}
	}

	/**
	 * Type and continuationToken are ignored, and every owned item comes back in one answer with
	 * no INAPP_CONTINUATION_TOKEN. The Play Store filters by type and can split long lists into
	 * pages.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			skus.add(purchase.getKey());
			data.add(purchase.getValue().toString());
			signatures.add(sign(purchase.getValue().toString()));
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
