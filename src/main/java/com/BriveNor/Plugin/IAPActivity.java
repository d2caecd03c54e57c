/*
 * Runs one store purchase in its own activity: onCreate registers the finish receiver and starts
 * the helper's flow, onActivityResult hands the store's answer to the helper, which reports
 * through IAPAndroid's purchase listener, and onDestroy unregisters.
 */
package com.BriveNor.Plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Hosts one purchase started by IAPAndroid.Buy: it opens the store's purchase flow, hands the
 * store's answer to the helper, and finishes on IAPAndroid's finish broadcast.
 */
public class IAPActivity extends Activity {
	static final String ACTION_FINISH = "com.BriveNor.testplugin.ACTION_FINISH";

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any result is reported, so a finish broadcast sent in answer to the
		// early failure below is not missed.
		registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
		IAPAndroid iap = IAPAndroid.instance();
		IabHelper helper = iap.getHelper();
		// Without a helper, the listener hears that billing is unavailable and no flow starts.
		if (helper == null) {
			iap.getPurchaseFinishedListener().onIabPurchaseFinished(
					new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}
		Intent intent = getIntent();
		// A missing "inapp" extra means a one-time item; RC_REQUEST is the code the helper later
		// matches.
		helper.launchPurchaseFlow(this, intent.getStringExtra("productId"),
				intent.getBooleanExtra("inapp", true) ? IabHelper.ITEM_TYPE_INAPP : IabHelper.ITEM_TYPE_SUBS,
				IAPAndroid.RC_REQUEST, iap.getPurchaseFinishedListener(), intent.getStringExtra("developerPayload"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper helper = IAPAndroid.instance().getHelper();
		// Unclaimed results, or all results when there is no helper, go to the default handling.
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
