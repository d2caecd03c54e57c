/*
 * Runs in-app billing for a Unity game through IabHelper and reports outcomes back with
 * UnitySendMessage, using callback names set by AddCallbacks or RequestProductsData. setContext
 * must supply the activity first. RequestProductsData or RequestProducts stores the product ids
 * and calls Init, which sets up the helper and, on success, queries inventory into productsData
 * and reports "1" or "0" to the init callback. Buy launches IAPActivity, and its result returns
 * through purchaseCallback via getPurchaseFinishedListener. The restore, consume and price methods
 * reuse mHelper and productsData, so they depend on a finished Init.
 */
package com.BriveNor.Plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IAPAndroid {
	private static IAPAndroid instance;

	public static final int RC_REQUEST = 10001;

	private Activity currentActivity;
	
    /**
     * Purchase completion handler handed out by getPurchaseFinishedListener. It broadcasts the
     * finish action whatever the outcome. A failure reports "7" when the response code is 7 and
     * "0" otherwise. A success records the purchase and sends buyComplete a JSON object with
     * receiptData, osId "2", product_id and OrderId.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseCallback = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
        	currentActivity.sendBroadcast(new Intent("com.BriveNor.testplugin.ACTION_FINISH"));
            if (result.isFailure()) {
            	Log.d("Purchases", "Error purchaseCallback method: " + result);
            	if(result.getResponse() == 7){
            		UnityPlayer.UnitySendMessage(gameObjectName, buyFailed, "7");
            	}
            	else{
            		UnityPlayer.UnitySendMessage(gameObjectName, buyFailed, "0");
            	}
                return;
            }
            else {
            	// productsData must already be set by GetProductsInfo; recording the purchase here
            	// lets ConsumePurchase find it later.
            	productsData.addPurchase(info);
            	JSONObject jsonResult = new JSONObject();
            	try
				{
					jsonResult.put("receiptData", info.getToken());
					jsonResult.put("osId", "2");
					jsonResult.put("product_id", info.getSku());
					jsonResult.put("OrderId", info.getOrderId());
					UnityPlayer.UnitySendMessage(gameObjectName, buyComplete, jsonResult.toString());
				}
				catch(Exception e)
				{
					UnityPlayer.UnitySendMessage(gameObjectName, buyFailed, "0");
				}
            }
        }
    };
	
	private Inventory productsData = null;
	private IabHelper mHelper = null;
	private ArrayList<String> productsList = null;
	
	private String gameObjectName = "";
	private String initCallback = "";
	private String restorePurchasesComplete = "";
	private String restorePurchase = "";
	private String buyFailed = "";
	private String buyComplete = "";
	private String currencyCode = "";
	
	private ArrayList<String> mProductsIds = new ArrayList<String>();

	/**
	 * Private, so instance() is the only way to create the shared object.
	 */
	private IAPAndroid(){
		instance = this;
	}

	public static IAPAndroid instance() {
		if (instance == null) {
			instance = new IAPAndroid();
		}
		return instance;
	}

	public void Init(String base64EncodedPublicKey) {
		// Setup runs only when no helper exists. A repeat call keeps the existing helper and does
		// not query the new ids unless UnbindBillingService has cleared mHelper first.
		if(mHelper == null){
			mHelper = new IabHelper(currentActivity, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("Purchases",
								"Error startSetup method: " + result);
						// Disposing and clearing the helper on failure lets a later Init retry
						// setup.
						UnityPlayer.UnitySendMessage(gameObjectName, initCallback, "0");
						mHelper.dispose();
						mHelper = null;
		            }
					else{
						Log.d("Purchases", "startSetup method OK");
						GetProductsInfo();
					}
				}
			});
		}
	}
	
	public void GetProductsInfo() {
		// Queries purchases and details for mProductsIds. On success it replaces productsData and
		// reports "1"; on failure it drops the helper, as a failed setup does.
		mHelper.queryInventoryAsync(true, mProductsIds, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) {
					Log.d("Purchases",
							"Error GetProductsInfo method: " + result);
					UnityPlayer.UnitySendMessage(gameObjectName, initCallback, "0");
					mHelper.dispose();
					mHelper = null;
					
				} else {
					Log.d("Purchases", "GetProductsInfo OK");
                    UnityPlayer.UnitySendMessage(gameObjectName, initCallback, "1");
                    productsData = inv;
				}
			}
		});
	}

	public void AddCallbacks(String goName, String init, String restoreComplete, String restore, String buyError, String buyOK){
		gameObjectName = goName;
		initCallback = init;
		restorePurchasesComplete = restoreComplete;
		restorePurchase = restore;
		buyFailed = buyError;
		buyComplete = buyOK;
	}
	
	/**
	 * resetObserver disposes the current helper so that Init below runs a fresh setup with the new
	 * ids and key. Without it an existing helper is kept and the new ids are only stored.
	 */
	public void RequestProductsData(String[] productsIds, String goName, String init, String restoreComplete, String restore, String buyError, String buyOK, boolean resetObserver, String base64EncodedPublicKey) {
		if(resetObserver){
			Log.d("Purchases", "resetObserver");
			UnbindBillingService();
		}
		AddCallbacks(goName, init, restoreComplete, restore, buyError, buyOK);
		// Cleared before filling so that ids from an earlier request do not accumulate.
		mProductsIds.clear();
		for (int i = 0; i < productsIds.length; i = i + 1) {
			mProductsIds.add(productsIds[i]);
		}
		Init(base64EncodedPublicKey);
	}
	
	public void RequestProducts(String[] productsIds, String base64EncodedPublicKey) {
		mProductsIds.clear();
		for (int i = 0; i < productsIds.length; i = i + 1) {
			mProductsIds.add(productsIds[i]);
		}
		Init(base64EncodedPublicKey);
	}
	
	/**
	 * Returns JSON with PriceWithFormat and Price, where Price is the double as text, e.g. "0.99".
	 * An id without details yields an empty formatted price and "0.0". It also stores that
	 * product's currency code for GetCurrencyCode. Any exception, such as productsData still null
	 * before init, returns the literal "Exception".
	 */
	public String GetPrices(String productId){
		try
		{
			JSONObject jsonResult = new JSONObject();
			String priceWithFormat = "";
			double price = 0.0;
			
			if(productsData.hasDetails(productId)){
				SkuDetails skuDetails = productsData.getSkuDetails(productId);
				priceWithFormat = skuDetails.getPrice();
				price = skuDetails.getPriceAmount();
				currencyCode = skuDetails.getCurrencyCode();
			}

			jsonResult.put("PriceWithFormat", priceWithFormat);
			jsonResult.put("Price", "" + price);
			return jsonResult.toString();
		}
		catch(Exception e)
		{
			
		}
		return "Exception";
	}

	public void setContext(Activity activity){
		currentActivity = activity;
	}

	/**
	 * Disposes the helper if one exists and always leaves mHelper null, so the next Init sets up
	 * again.
	 */
	public void UnbindBillingService(){
		if(mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Purchasing happens in IAPActivity; this only passes the product id, an inapp flag and an
	 * empty developer payload.
	 */
	public void Buy(String productId){
		Intent intent = new Intent(currentActivity, IAPActivity.class);
		intent.putExtra("productId", productId);
        intent.putExtra("inapp", true);
        intent.putExtra("developerPayload", "");
        currentActivity.startActivity(intent);
	}
	
	/**
	 * Queries on the UI thread. On success it sends each owned SKU to restorePurchase, one message
	 * per purchase, then "1" to restorePurchasesComplete; on failure it sends only "0".
	 */
	public void RestorePurchases(){
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if(result.isFailure()){
							UnityPlayer.UnitySendMessage(gameObjectName, restorePurchasesComplete, "0");
						}
						else{
							List<Purchase> purchased = inventory.getAllPurchases();
							for(int i = 0; i < purchased.size(); i = i + 1){
								UnityPlayer.UnitySendMessage(gameObjectName, restorePurchase, purchased.get(i).getSku());
							}
							UnityPlayer.UnitySendMessage(gameObjectName, restorePurchasesComplete, "1");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Same as RestorePurchases, but the final "0" or "1" goes to callbackName; the per-SKU
	 * messages still go to restorePurchase.
	 */
	public void RestorePurchasesWithCallback(final String callbackName){
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if(result.isFailure()){
							UnityPlayer.UnitySendMessage(gameObjectName, callbackName, "0");
						}
						else{
							List<Purchase> purchased = inventory.getAllPurchases();
							for(int i = 0; i < purchased.size(); i = i + 1){
								UnityPlayer.UnitySendMessage(gameObjectName, restorePurchase, purchased.get(i).getSku());
							}
							UnityPlayer.UnitySendMessage(gameObjectName, callbackName, "1");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Only consumes a purchase already recorded in productsData; an unknown id does nothing and
	 * sends no message. A successful consume removes the purchase from productsData.
	 */
	public void ConsumePurchase(final String productId){
		if(productsData.hasPurchase(productId)){
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHelper.consumeAsync(productsData.getPurchase(productId), new IabHelper.OnConsumeFinishedListener(){
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							if(result.isSuccess())
								productsData.erasePurchase(purchase.getSku());
						}
					});
				}
			});
		}
	}
	
	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener(){
		return purchaseCallback;
	}

	public IabHelper getHelper() {
		return mHelper;
	}
	
	/**
	 * Holds the code from the last GetPrices call that found details, and is empty before that.
	 */
	public String GetCurrencyCode(){
		return currencyCode;
	}
}
