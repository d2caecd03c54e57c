package com.BriveNor.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it. The price is the store's formatted text; getPriceAmount is the
 * same price in currency units (the store gives it in millionths).
 */
public class SkuDetails {
	private final String sku;
	private final String price;
	private final long priceAmountMicros;
	private final String currencyCode;

	public SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		sku = details.getString("productId");
		price = details.optString("price");
		priceAmountMicros = details.optLong("price_amount_micros");
		currencyCode = details.optString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public double getPriceAmount() {
		return priceAmountMicros / 1000000.0;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}
