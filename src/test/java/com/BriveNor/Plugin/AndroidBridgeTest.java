/*
 * Drives AndroidBridge and EvvaRex on a Robolectric activity and checks what they return or start:
 * dialogs and the index sent to Unity, home and share intents, media scans, package and memory
 * figures, tokens, installer and signature checks, licence and attestation answers, and user,
 * system and country lookups. Each test calls HostSupport.resetSingletons before it takes the
 * bridge and binds it to a new activity. Asynchronous answers are awaited through
 * HostSupport.await.
 */
package com.BriveNor.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;

import com.BriveNor.Plugin.EvvaRexUtils.Country;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import support.HostSupport;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {

	private UnityPlayerActivity activity;
	private AndroidBridge bridge;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		HostSupport.resetSingletons();
		// Saved because the country test sets Locale.GERMANY; tearDown restores it for later
		// tests.
		locale = Locale.getDefault();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		bridge = AndroidBridge.instance();
		bridge.setContext(activity);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/**
	 * Adds a bare package to the shadow package manager; the safety check test uses it to make
	 * Play services appear installed.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void showOffersOneButtonPerLabelUpToThree() {
		// With one label, only the positive button shows text and the negative one stays hidden.
		bridge.Show("Title", "Message", new String[] { "OK" });
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", one.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// With four labels, the second and third go to the negative and neutral buttons; no button
		// is checked for the fourth.
		bridge.Show("Title", "Message", new String[] { "OK", "No", "Later", "Ignored" });
		AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No", three.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Later", three.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Message", shadowOf(three).getMessage().toString());
	}

	@Test
	public void showWithResponseSendsThePressedIndexToUnity() throws Exception {
		bridge.setInputCallback("Dialogs", "OnButton");
		bridge.ShowWithResponse("Title", "Message", new String[] { "Yes", "No", "Later" });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A response dialog cannot be dismissed without pressing a button.
		assertFalse(shadowOf(dialog).isCancelable());

		// Neutral is the third button, so the index sent is 2, in the form object.method(index).
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		HostSupport.await("the reply", () -> !UnityPlayer.messages.isEmpty());
		assertEquals(Collections.singletonList("Dialogs.OnButton(2)"), UnityPlayer.messages);
	}

	@Test
	public void homeAndShareStartTheirIntents() {
		bridge.BacToHome();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		bridge.Share("Play with me");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithImageScansAnExistingFileOnly() throws Exception {
		File image = new File(activity.getFilesDir(), "shot.png");
		assertTrue(image.createNewFile());

		// A missing path and a directory both lead to no scan; only the real file below is
		// scanned.
		bridge.ShareWithImage("Look", new File(activity.getFilesDir(), "missing.png").getPath());
		bridge.ShareWithImage("Look", activity.getFilesDir().getPath());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		bridge.ShareWithImage("Look", image.getPath());
		assertEquals(Collections.singleton(image.getPath()), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void bundleVersionAndFreeMemoryComeFromTheDevice() {
		assertEquals("1.0", bridge.BundleName());
		assertEquals(1, bridge.BundleVersion());

		// The arguments are total, free and available blocks; expected free memory is available
		// blocks times 4096: 1100000 × 4096 = 4505600000, which is above Integer.MAX_VALUE, so the
		// long literals keep the product exact.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1500000, 1100000);
		assertEquals(1100000L * 4096L, bridge.GetFreeMemory());
	}

	@Test
	public void gcmTokenIsStablePerSenderAndInvalidWithoutContext() {
		String token = bridge.GetGCMToken("1234");
		assertTrue(token, token.contains(":"));
		assertEquals(token, bridge.GetGCMToken("1234"));
		assertNotEquals(token, bridge.GetGCMToken("5678"));
		// An empty sender gives an empty token, and a bridge without a context answers "Invalid".
		assertEquals("", bridge.GetGCMToken(""));

		assertEquals("Invalid", new AndroidBridge().GetGCMToken("1234"));
	}

	@Test
	public void onlyThePlayStoreCountsAsInstaller() {
		String me = activity.getPackageName();
		// No installer and a sideload installer both fail; com.android.vending passes, and a
		// bridge without a context answers false.
		assertFalse(bridge.VerifyInstaller());
		activity.getPackageManager().setInstallerPackageName(me, "com.example.sideload");
		assertFalse(bridge.VerifyInstaller());
		activity.getPackageManager().setInstallerPackageName(me, "com.android.vending");
		assertTrue(bridge.VerifyInstaller());
		assertFalse(new AndroidBridge().VerifyInstaller());
	}

	@Test
	public void integrityComparesTheUppercaseSha1OfEachSignature() throws Exception {
		byte[] certificate = { 1, 2, 3, (byte) 0xFF };
		// Two signatures are installed so the test can show that the second one is hashed and
		// reported at its own index.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 9 }), new Signature(certificate) };
		// Expected value: the SHA-1 of the certificate, with two uppercase hex digits per byte.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
			hex.append(String.format("%02X", b));
		}

		assertEquals(hex.toString(), bridge.GetSignatures()[1]);
		assertEquals(2, bridge.GetSignatures().length);
		assertTrue(bridge.CheckIntegrity(hex.toString()));
		// The lowercase form is refused, so the comparison is case-sensitive.
		assertFalse(bridge.CheckIntegrity(hex.toString().toLowerCase(Locale.ROOT)));
		// Each byte is written as two unsigned digits: 0 gives 00, -1 gives FF and -128 gives 80.
		assertEquals("00FF80", bridge.bytesToHex(new byte[] { 0, -1, -128 }));
	}

	@Test
	public void theLicenceCheckIsRefused() throws Exception {
		bridge.CheckLicense("public-key");
		// -1 means no answer yet; the result is read at once, then awaited until it changes.
		assertEquals(-1, bridge.GetLicenseResult());
		HostSupport.await("the licence answer", () -> bridge.GetLicenseResult() != -1);
		assertEquals(0x0231, bridge.GetLicenseResult());
		bridge.LicenseCleanUp();
	}

	@Test
	public void safetyCheckNeedsPlayServicesAndAnswersTheNonceAndPackage() throws Exception {
		// Without the Play services package, the check does not start and returns false.
		assertFalse(bridge.SafetyCheckAsync("api-key"));

		install("com.google.android.gms");
		assertTrue(bridge.SafetyCheckAsync("api-key"));
		HostSupport.await("the attestation", () -> bridge.IsSafetyCheckFinished());
		// Part 1 is the JWS payload, decoded as URL-safe Base64 to find the package name and nonce
		// fields.
		String payload = new String(Base64.decode(bridge.GetSafetyCheckResult(1), Base64.URL_SAFE), "UTF-8");
		assertTrue(payload, payload.contains("\"apkPackageName\":\"com.brivenor.youturbo\""));
		assertTrue(payload, payload.contains("\"nonce\""));
		// Only parts 0 to 2 exist, so index 3 gives null.
		assertNull(bridge.GetSafetyCheckResult(3));
	}

	@Test
	public void evvaRexReportsUserSystemAndCountryBySimNetworkThenLocale() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		EvvaRex evvaRex = EvvaRex.instance();
		evvaRex.setContext(activity);
		// With no account the user id is "not found"; once an account is added, its name is
		// returned.
		assertEquals("not found", evvaRex.getUserId());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", evvaRex.getUserId());
		assertEquals(Build.VERSION.RELEASE, evvaRex.getOperatingSystemVersion());

		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class));
		telephony.setSubscriberId("214070000000000");
		telephony.setNetworkCountryIso("fr");
		// With both a subscriber id and a network country set, the subscriber id decides and the
		// origin is "imsi".
		assertCountry("es", "imsi", evvaRex.getCountry());

		telephony.setSubscriberId(null);
		// Without a subscriber id the network country comes next, and the default locale is used
		// once that is empty too.
		assertCountry("fr", "network", evvaRex.getCountry());

		telephony.setNetworkCountryIso("");
		Locale.setDefault(Locale.GERMANY);
		assertCountry("de", "locale", evvaRex.getCountry());

		// Without READ_PHONE_STATE the subscriber id is not used even when set, so the network
		// country wins again.
		telephony.setReadPhoneStatePermission(false);
		telephony.setSubscriberId("214070000000000");
		telephony.setNetworkCountryIso("fr");
		assertCountry("fr", "network", evvaRex.getCountry());
	}

	private static void assertCountry(String iso, String origin, Country country) {
		assertEquals(Arrays.asList(iso, origin), Arrays.asList(country.getCountryIso(), country.getOriginCountry()));
	}
}
