package com.BriveNor.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases, by sku, as one inventory query found them.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		purchaseMap.remove(sku);
	}

	/** A new list each call, so callers may keep it as an ArrayList. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
