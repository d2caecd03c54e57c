package com.BriveNor.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.HostSupport;

@RunWith(RobolectricTestRunner.class)
public class IAPAndroidTest {

	private static final String[] PRODUCTS = { "coins_100", "gems" };

	private Application app;
	private UnityPlayerActivity unity;
	private IAPAndroid iap;

	@Before
	public void setUp() throws Exception {
		// The reset comes before the activity is built and before IAPAndroid.instance() is
		// fetched, so both are taken after it.
		HostSupport.resetSingletons();
		unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		app = unity.getApplication();
		iap = IAPAndroid.instance();
		// buy() later reads the started IAPActivity from this same activity's shadow, so the
		// bridge must launch from this context.
		iap.setContext(unity);
	}

	/** Installs a store; paid is set here, among the tests alone. */
	private StoreStandIn store(final boolean paid) {
		// paymentAccepted returns the given flag for every sku, so a store built with false turns
		// down any buy and one built with true accepts it.
		StoreStandIn store = new StoreStandIn(app) {
			@Override
			protected boolean paymentAccepted(String sku) {
				return paid;
			}
		};
		// Prices are registered in millionths: 990000 is expected back as Price "0.99" beside the
		// formatted "€0.99".
		store.registerProduct("coins_100", "€0.99", 990000, "EUR");
		store.registerProduct("gems", "$4.99", 4990000, "USD");
		// Any bind intent with the billing action and store package now resolves to this store
		// object, so the bridge's bind reaches it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
				new ComponentName(IInAppBillingService.STORE_PACKAGE, "Billing"), store);
		return store;
	}

	private void awaitMessage(final String message) throws InterruptedException {
		HostSupport.await(message, () -> UnityPlayer.messages.contains(message));
	}

	private void init(StoreStandIn store) throws InterruptedException {
		// The callback names are joined to the object name as "Shop.<name>(<value>)". The last
		// argument is the key the store signs with.
		iap.RequestProductsData(PRODUCTS, "Shop", "OnInit", "OnRestored", "OnRestore", "OnBuyFailed", "OnBuyOK", false,
				store.getPublicKey());
		awaitMessage("Shop.OnInit(1)");
	}

	private IAPActivity buy(String sku) {
		iap.Buy(sku);
		// Buy does not finish inline. Robolectric only records the started activity, so the test
		// checks its class and "productId" extra and builds it by hand.
		Intent intent = shadowOf(unity).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(sku, intent.getStringExtra("productId"));
		return Robolectric.buildActivity(IAPActivity.class, intent).setup().get();
	}

	@Test
	public void initQueriesTheProductsAndPricesFollowThem() throws Exception {
		// Before any init, the price lookup answers the literal "Exception".
		assertEquals("Exception", iap.GetPrices("coins_100"));
		init(store(false));

		JSONObject coins = new JSONObject(iap.GetPrices("coins_100"));
		assertEquals("€0.99", coins.getString("PriceWithFormat"));
		assertEquals("0.99", coins.getString("Price"));
		assertEquals("EUR", iap.GetCurrencyCode());
		// GetCurrencyCode follows the product last passed to GetPrices: EUR after coins_100, then
		// USD after gems.
		iap.GetPrices("gems");
		assertEquals("USD", iap.GetCurrencyCode());
		// A sku the store never listed gets an empty formatted price and "0.0".
		assertEquals("{\"PriceWithFormat\":\"\",\"Price\":\"0.0\"}", iap.GetPrices("unknown"));

		// Narrowing the list to gems and querying again sends a second message. Afterwards
		// coins_100 answers like an unknown sku.
		iap.RequestProducts(new String[] { "gems" }, "ignored while set up");
		iap.GetProductsInfo();
		HostSupport.await("the second query", () -> UnityPlayer.messages.size() == 2);
		assertEquals("{\"PriceWithFormat\":\"\",\"Price\":\"0.0\"}", iap.GetPrices("coins_100"));
	}

	@Test
	public void aFailedSetupAnswersZeroAndInitCanRetry() throws Exception {
		// With no store installed yet, setup answers OnInit(0) and leaves no helper. The same
		// request succeeds once a store is bound.
		iap.RequestProductsData(PRODUCTS, "Shop", "OnInit", "OnRestored", "OnRestore", "OnBuyFailed", "OnBuyOK", false, "key");
		awaitMessage("Shop.OnInit(0)");
		assertNull(iap.getHelper());

		StoreStandIn store = store(false);
		iap.RequestProductsData(PRODUCTS, "Shop", "OnInit", "OnRestored", "OnRestore", "OnBuyFailed", "OnBuyOK", true,
				store.getPublicKey());
		awaitMessage("Shop.OnInit(1)");
	}

	@Test
	public void aWrongKeyFailsTheInventoryOfSignedPurchases() throws Exception {
		StoreStandIn store = store(true);
		init(store);
		IAPActivity activity = buy("gems");
		// Sending the store's pending intent carries the paid purchase through, so gems is then
		// held with the old store's signature.
		shadowOf(activity).getLastIntentSenderRequest().send();
		iap.UnbindBillingService();
		// A new StoreStandIn has a different public key. Reinitialising with it must answer
		// OnInit(0) and clear the helper.
		iap.Init(new StoreStandIn(app).getPublicKey());
		awaitMessage("Shop.OnInit(0)");
		assertNull(iap.getHelper());
	}

	@Test
	public void buyOnTheUnpaidStoreFailsAndClosesItsActivity() throws Exception {
		init(store(false));
		IAPActivity activity = buy("coins_100");
		awaitMessage("Shop.OnBuyFailed(0)");
		HostSupport.await("the activity to finish", activity::isFinishing);
	}

	@Test
	public void aPaidBuyCompletesIsOwnedAndRestoredThenConsumed() throws Exception {
		final StoreStandIn store = store(true);
		init(store);
		IAPActivity activity = buy("coins_100");
		shadowOf(activity).getLastIntentSenderRequest().send();
		// The store's answer is read from the application shadow and fed back with RC_REQUEST, as
		// a finished store screen would return it.
		Intent storeAnswer = shadowOf(app).getNextStartedActivity();
		activity.onActivityResult(IAPAndroid.RC_REQUEST, Activity.RESULT_OK, storeAnswer);

		// The receipt is the JSON between "Shop.OnBuyOK(" and the closing parenthesis of the
		// newest message.
		String complete = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertTrue(complete, complete.startsWith("Shop.OnBuyOK("));
		JSONObject receipt = new JSONObject(complete.substring("Shop.OnBuyOK(".length(), complete.length() - 1));
		assertEquals("coins_100", receipt.getString("product_id"));
		assertEquals("2", receipt.getString("osId"));
		assertTrue(receipt.getString("OrderId").startsWith("GPA."));
		HostSupport.await("the activity to finish", activity::isFinishing);

		// Buying the sku that is still owned fails with code 7.
		buy("coins_100");
		awaitMessage("Shop.OnBuyFailed(7)");

		iap.RestorePurchases();
		awaitMessage("Shop.OnRestored(1)");
		assertTrue(UnityPlayer.messages.contains("Shop.OnRestore(coins_100)"));

		// Clearing here lets the final equality see only what the consumes and the checked restore
		// send.
		UnityPlayer.messages.clear();
		iap.ConsumePurchase("coins_100");
		// Consuming gems, which was never bought, must add no message, because the last assertion
		// allows just one.
		iap.ConsumePurchase("gems");
		// The restore starts once the store has taken the consume, so it can't see the sku still owned.
		HostSupport.await("the consume", () -> store.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The named callback receives the restore result instead of OnRestored. With nothing owned
		// after the consume, no OnRestore line appears.
		iap.RestorePurchasesWithCallback("OnChecked");
		awaitMessage("Shop.OnChecked(1)");
		assertEquals(Arrays.asList("Shop.OnChecked(1)"), UnityPlayer.messages);
	}

	@Test
	public void aCanceledStoreScreenIsAFailedBuy() throws Exception {
		init(store(true));
		IAPActivity activity = buy("gems");
		// A canceled store screen reports code 0, the same code as an unpaid store.
		activity.onActivityResult(IAPAndroid.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		awaitMessage("Shop.OnBuyFailed(0)");
	}

	@Test
	public void unbindThenInitSetsUpAgain() throws Exception {
		init(store(false));
		iap.UnbindBillingService();
		assertNull(iap.getHelper());
		UnityPlayer.messages.clear();
		// Even with the text "unused" as key, init on this unpaid store answers OnInit(1) again
		// after the unbind.
		iap.Init("unused");
		awaitMessage("Shop.OnInit(1)");
	}
}
