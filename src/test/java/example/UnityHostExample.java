package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.BriveNor.Plugin.AndroidBridge;
import com.BriveNor.Plugin.EvvaRex;
import com.BriveNor.Plugin.EvvaRexUtils.Country;
import com.BriveNor.Plugin.HYGcmListenerService;
import com.BriveNor.Plugin.IAPAndroid;
import com.BriveNor.Plugin.LocalNotification;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;
import com.evvarex.backend.BackendStandIn;
import com.evvarex.sdk.SDK;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.Response;
import com.evvarex.sdk.stats.events.Activation;
import com.evvarex.sdk.stats.events.Install;
import com.evvarex.sdk.stats.events.Session;
import com.evvarex.sdk.utils.EnumUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Unity's part under Robolectric (the Android host) and prints what each call
 * answers. Not a test: it asserts nothing. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * The answer is concatenated, so a null answer prints as "null".
	 */
	private static void show(String call, Object answer) {
		System.out.println("  " + call + " -> " + answer);
	}

	/**
	 * Polls at most 500 times with a 20 ms sleep each, about ten seconds, and idles the main
	 * looper each round so posted work runs. It returns quietly on timeout rather than failing, so
	 * a later line may print an unfinished state.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs anything that was posted while the last check was made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so the plug-ins are handed
		// a live activity.
		UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Application app = unity.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Registers a package named com.google.android.gms with the shadow package manager, so
		// lookups for that package find it installed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);

		BackendStandIn backend = new BackendStandIn(0, new File(BackendStandIn.DEFAULT_DATA));
		backend.pointSdkHere();
		StoreStandIn store = new StoreStandIn(app);
		// 990000 micros is 0.99 in EUR; the wait near the end of this section looks for "0.99" in
		// GetPrices.
		store.registerProduct("coins_100", "€0.99", 990000, "EUR");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
				new ComponentName(IInAppBillingService.STORE_PACKAGE, "Billing"), store);

		System.out.println("== AndroidBridge");
		final AndroidBridge bridge = AndroidBridge.instance();
		bridge.setContext(unity);
		bridge.Show("Welcome", "Hello from the plug-in", new String[] { "OK" });
		show("Show", "dialog \"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "\"");
		// The button press below answers through this callback as a message in
		// UnityPlayer.messages, so the wait ends once any message has arrived.
		bridge.setInputCallback("Dialogs", "OnButton");
		bridge.ShowWithResponse("Quit?", "Leave the game?", new String[] { "Yes", "No" });
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !UnityPlayer.messages.isEmpty());
		bridge.BacToHome();
		// getNextStartedActivity gives the next intent the activity started, or null if none is
		// left.
		show("BacToHome", shadowOf(unity).getNextStartedActivity());
		bridge.Share("Play with me");
		show("Share", shadowOf(unity).getNextStartedActivity());
		// The file is never created, so this shows what ShareWithImage starts when the image is
		// missing.
		bridge.ShareWithImage("Look", new File(app.getFilesDir(), "none.png").getPath());
		show("ShareWithImage (missing file)", shadowOf(unity).getNextStartedActivity());
		show("BundleName", bridge.BundleName());
		show("BundleVersion", bridge.BundleVersion());
		show("GetFreeMemory", bridge.GetFreeMemory());
		show("GetGCMToken", bridge.GetGCMToken("1234567890"));
		show("VerifyInstaller", bridge.VerifyInstaller());
		show("GetSignatures", bridge.GetSignatures() == null ? null : bridge.GetSignatures().length + " signature(s)");
		show("CheckIntegrity", bridge.CheckIntegrity("00"));
		bridge.CheckLicense("public-key");
		// Waits until GetLicenseResult no longer reads -1.
		waitFor(() -> bridge.GetLicenseResult() != -1);
		show("CheckLicense/GetLicenseResult", bridge.GetLicenseResult());
		bridge.LicenseCleanUp();
		show("SafetyCheckAsync", bridge.SafetyCheckAsync("api-key"));
		waitFor(bridge::IsSafetyCheckFinished);
		show("IsSafetyCheckFinished", bridge.IsSafetyCheckFinished());
		show("GetSafetyCheckResult(1)", bridge.GetSafetyCheckResult(1));

		System.out.println("== EvvaRex");
		EvvaRex evvaRex = EvvaRex.instance();
		evvaRex.setContext(unity);
		show("getUserId", evvaRex.getUserId());
		show("getOperatingSystemVersion", evvaRex.getOperatingSystemVersion());
		Country country = evvaRex.getCountry();
		show("getCountry", country.getCountryIso() + " (" + country.getOriginCountry() + ")");

		System.out.println("== IAPAndroid");
		final IAPAndroid iap = IAPAndroid.instance();
		iap.setContext(unity);
		// The five names after "Shop" are Unity callbacks, and the waits below match messages in
		// the form Shop.Method(arg). The key is the store's own, so the signatures it produces are
		// checked against the matching key.
		iap.RequestProductsData(new String[] { "coins_100" }, "Shop", "OnInit", "OnRestored", "OnRestore",
				"OnBuyFailed", "OnBuyOK", false, store.getPublicKey());
		// Matches the whole message text; if another argument came back, this would poll until the
		// timeout and then carry on.
		waitFor(() -> UnityPlayer.messages.contains("Shop.OnInit(1)"));
		show("GetPrices(coins_100)", iap.GetPrices("coins_100"));
		show("GetCurrencyCode", iap.GetCurrencyCode());
		iap.Buy("coins_100");
		Robolectric.buildActivity(com.BriveNor.Plugin.IAPActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
		waitFor(() -> UnityPlayer.messages.contains("Shop.OnBuyFailed(0)"));
		iap.RestorePurchases();
		waitFor(() -> UnityPlayer.messages.contains("Shop.OnRestored(1)"));
		iap.ConsumePurchase("coins_100");
		iap.UnbindBillingService();
		// After unbinding, Init binds again; the wait needs both the price and a non-null helper
		// before it treats the new binding as ready.
		iap.Init(store.getPublicKey());
		waitFor(() -> iap.GetPrices("coins_100").contains("0.99") && iap.getHelper() != null);

		System.out.println("== LocalNotification and push");
		// The trailing 1 and 2 in these calls pair with getNotification(1) and
		// CancelNotification(2) below.
		LocalNotification.CreateLocalNotification("Daily bonus", "Come back", 60f, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Robolectric does not fire alarms, so the example takes the saved intent from the
		// scheduled PendingIntent and passes it to a LocalNotification receiver itself.
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		new LocalNotification().onReceive(app, alarm);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		show("CreateLocalNotification, alarm fired", title(shadowOf(notifications).getNotification(1)));
		LocalNotification.CreateLocalNotification("Later", "Body", 120f, 2);
		LocalNotification.CancelNotification(2);
		show("CancelNotification(2), alarms left", alarms.getScheduledAlarms().size());
		// Sends a GCM receive broadcast aimed at this app's package, with title and message
		// extras.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("title", "News").putExtra("message", "A new level is out"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Skips queued service intents that have no component; the first one that names a service
		// is treated as the push handler's.
		while (started.getComponent() == null) {
			started = shadowOf(app).getNextStartedService(); // the billing binds come first
		}
		// create() followed by startCommand(0, 1), with flags 0 and start id 1, runs the service
		// as a start would, and stopping itself marks the end of its work.
		HYGcmListenerService push = Robolectric.buildService(HYGcmListenerService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(push).isStoppedBySelf());
		show("push", title(shadowOf(notifications).getNotification(17)));
		LocalNotification.CancelAllLocalNotifications();
		show("CancelAllLocalNotifications, notifications left", shadowOf(notifications).size());

		System.out.println("== SDK");
		final SDK sdk = SDK.getInstance();
		// The SDK receives the application rather than the activity, along with the staging
		// environment.
		sdk.InitWithContext(app, EnumUtil.getStagingEnvironment());
		sdk.sendActivation(new Activation("demo", new String[] { "web" }, 1.0f, "p1", "p2"));
		sdk.sendInstall(new Install("demo", 1.0f));
		sdk.sendSession(new Session("demo", new String[] { "web" }, 1.0f));
		waitFor(() -> backend.events().size() == 3);
		for (String event : backend.events()) {
			show("server received", event);
		}
		RequestInfo info = new RequestInfo("demo", "1.0", "web", "en", EnumUtil.getLowQuality());
		final Response load = sdk.load(info, EnumUtil.get3GLoad(), null);
		show("load", load.getMessage() + " " + load.getStatus() + " id " + load.getLoadId());
		// The load id from the response is the handle for the status queries that follow.
		waitFor(() -> sdk.isComplete(load.getLoadId()));
		show("isComplete", sdk.isComplete(load.getLoadId()));
		show("hasErrors", sdk.hasErrors(load.getLoadId()));
		show("getDownloadStatusString", sdk.getDownloadStatusString(load.getLoadId()));
		RequestInfo high = new RequestInfo("demo", "1.0", "web", "en", EnumUtil.getHighQuality());
		show("getPath (HIGH, falls back to LOW)", sdk.getPath(high, new String[] { "intro", "outro" }));
		show("getPathByTagsString(sport)", sdk.getPathByTagsString(info, "sport", "", null, null, false));
		// After a clean with the ALL option, getPath for the same request shows what is left.
		sdk.clean(info, null, EnumUtil.getAllClean());
		show("clean ALL, then getPath", sdk.getPath(info, new String[] { "intro" }));

		System.out.println("== Messages Unity received");
		// Nothing in this example clears the list, so it holds the messages from every section
		// above.
		for (String message : UnityPlayer.messages) {
			System.out.println("  " + message);
		}
		backend.stop();
	}

	/**
	 * Returns "title: text" from the notification extras. A missing notification gives null, and a
	 * missing extra shows as "null" inside the text.
	 */
	private static String title(Notification notification) {
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE)
				+ ": " + notification.extras.getString(Notification.EXTRA_TEXT);
	}
}
