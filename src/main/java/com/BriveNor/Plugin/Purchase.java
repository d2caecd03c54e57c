package com.BriveNor.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class Purchase {
	private final String sku;
	private final String orderId;
	private final String token;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		sku = json.getString("productId");
		orderId = json.optString("orderId");
		token = json.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}
}
