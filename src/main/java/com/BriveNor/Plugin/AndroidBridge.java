/*
 * Exposes Android services to a Unity game through one shared instance: dialogs, share and home
 * intents, package version lookups, free storage, a messaging token, installer and
 * signing-certificate checks, license checking and SafetyNet attestation. Most methods read the
 * Context stored by setContext, so it must be set before they are called. Results are either
 * returned directly or, for dialogs with responses, sent back to Unity via UnitySendMessage using
 * the game object and method stored by setInputCallback. License and attestation checks start
 * asynchronous work, and callers poll GetLicenseResult, IsSafetyCheckFinished and
 * GetSafetyCheckResult for the outcome.
 */
package com.BriveNor.Plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.lorsatix.safetynetplayground.Exceptions.GAPIClientFailedException;
import com.lorsatix.safetynetplayground.SafetyNetWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;

public class AndroidBridge {
	/**
	 * Shared instance; the public constructor also overwrites it, so instance() returns whichever
	 * object was constructed most recently.
	 */
	private static AndroidBridge instance;
	SafetyNetWrapper safetyNetWrapper;
	MySafetyNetCallback mySafetyNetCallback;
	/**
	 * Unity receiver names used by ShowWithResponse; both stay empty until setInputCallback is
	 * called.
	 */
	private String goName = "";
	private String method = "";
	private Context context = null;
	/**
	 * Stays -1 until a license callback arrives; CheckLicense resets it to -1 before each check,
	 * so -1 means pending or never checked.
	 */
	private int licenseResult = -1;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	public AndroidBridge(){
		instance = this;
	}
	
	public static AndroidBridge instance() {
		if (instance == null) {
			instance = new AndroidBridge();
		}
		return instance;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public void setInputCallback(String gameObj, String methodName){
		goName = gameObj;
		method = methodName;
	}
	
	/**
	 * Builds a dialog with one to three buttons, taking labels in order for positive, negative and
	 * neutral. Labels past the third are ignored, and an empty array throws at index 0. The
	 * buttons only dismiss the dialog.
	 */
	public void Show(String title, String message, String[] buttonsLabels){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
			    .setTitle(title)
			    .setMessage(message)
			    .setPositiveButton(buttonsLabels[0], new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
		if(buttonsLabels.length > 1){
			alertDialog.setNegativeButton(buttonsLabels[1], new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    });
		}
		if(buttonsLabels.length > 2){
			alertDialog.setNeutralButton(buttonsLabels[2], new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    });
		}
		alertDialog.show();
	}
	
	/**
	 * Like Show, but the dialog cannot be cancelled by back or an outside tap, so the user must
	 * press a button. Each button sends its index as a string ("0", "1" or "2") to the Unity
	 * method set by setInputCallback.
	 */
	public void ShowWithResponse(String title, String message, String[] buttonsLabels){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(buttonsLabels[0], new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	UnityPlayer.UnitySendMessage(goName, method, "0");
		    }
		});
		if(buttonsLabels.length > 1){
			alertDialog.setNegativeButton(buttonsLabels[1], new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	UnityPlayer.UnitySendMessage(goName, method, "1");
			    }
			});
		}
		if(buttonsLabels.length > 2){
			alertDialog.setNeutralButton(buttonsLabels[2], new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	UnityPlayer.UnitySendMessage(goName, method, "2");
			    }
			});
		}
		alertDialog.show();
	}
	
	/**
	 * Starts the home screen activity, which moves the app to the background; nothing here
	 * finishes the app.
	 */
	public void BacToHome(){
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(i);
	}
	
	public void Share(String text){
		final Intent myIntent = new Intent();
		myIntent.setAction(Intent.ACTION_SEND);
		myIntent.putExtra(Intent.EXTRA_TEXT, text);
		myIntent.setType("text/plain");
		context.startActivity(myIntent);
	}
	
	/**
	 * Shares only when imagePath names an existing regular file; otherwise nothing is sent, not
	 * even the text. The file is scanned first so the callback receives a Uri for it, and the
	 * intent is started from that callback with read permission granted on the Uri.
	 */
	public void ShareWithImage(String text, String imagePath){
		final Intent myIntent = new Intent();
		File f = new File(imagePath);
		myIntent.setAction(Intent.ACTION_SEND);
		myIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (f.exists() && !f.isDirectory()) {
			   // File exists
			MediaScannerConnection.scanFile(context,
					new String[] { imagePath }, 
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							// setFlags replaces any earlier flags, and NEW_TASK lets the activity
							// start from a Context that need not be an activity.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							myIntent.putExtra(Intent.EXTRA_STREAM, uri);
							myIntent.setDataAndType(uri, "image/png");
							context.startActivity(myIntent);
						}
			});
		}
	}
	
	/**
	 * Returns the package's versionName, or an empty string when the lookup throws, for example
	 * with a null context.
	 */
	public String BundleName(){
		String s = "";
		try
		{
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    s = pInfo.versionName;
		}catch(Exception e){}
		return s;
	}

	/**
	 * Returns the package's versionCode, or -1 when the lookup throws.
	 */
	public int BundleVersion(){
		int i = -1;
		try
		{
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    i = pInfo.versionCode;
		}catch(Exception e){}
		return i;
	}
	
	/**
	 * Counts the bytes available on the data partition as available blocks times block size.
	 * Before API 18 the int result is cast to long before multiplying so the product cannot
	 * overflow: 1,000,000 blocks of 4096 bytes is about 4.1e9, beyond int range.
	 */
	public long GetFreeMemory() {
	    long free = 0;
	    StatFs statFS = new StatFs(Environment.getDataDirectory().getAbsolutePath());
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        free = statFS.getAvailableBlocksLong() * statFS.getBlockSizeLong();
	    } else {
	        free = (long) statFS.getAvailableBlocks() * statFS.getBlockSize();
	    }

	    return free;
	}

    /**
     * Returns "Invalid" when no context is set, an empty string when getToken throws, and
     * otherwise the token for authorizedEntity under the fixed scope.
     */
    public String GetGCMToken(String authorizedEntity){
    	if(context == null)
    		return "Invalid";
    	
        String scope = "GCM"; // e.g. communicating using GCM, but only to the receiver/sender id
        String token = "";
		try {
			token = InstanceID.getInstance(context).getToken(authorizedEntity,
			        scope);
		} catch (Exception e) {
			token = "";
		}
        return token;
    }

	/**
	 * Returns true only when an installer package name is recorded and starts with the expected
	 * prefix. A null installer name returns false.
	 */
	public boolean VerifyInstaller() {
		if (this.context == null)
			return false;

		String installerPackageName = this.context.getPackageManager().getInstallerPackageName(
				this.context.getPackageName());

		if (installerPackageName == null)
			return false;

		if (installerPackageName != null && installerPackageName.startsWith("com.android.vending")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hashes each signing certificate with SHA-1, hex-encodes it in uppercase through bytesToHex,
	 * and stops at the first exact match with toCheck. The comparison is case-sensitive, so a
	 * lowercase or colon-separated fingerprint never matches. Any exception, including a null
	 * context, yields false.
	 */
	public boolean CheckIntegrity(String toCheck) {
		boolean isCorrect = false;
		try {
			PackageInfo pageInfo = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = pageInfo.signatures;
			for (Signature sig : signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(sig.toByteArray());
				byte[] digest = md.digest();
				
				String str = bytesToHex(digest);
				isCorrect |= str.equals(toCheck);
				if(isCorrect)
					break;
			}
		} catch (Exception ex) {
			return false;
		}
		return isCorrect;
	}

	/**
	 * Returns the uppercase SHA-1 hex of each signing certificate in package order, or null if any
	 * step throws, so callers must handle null.
	 */
	public String[] GetSignatures() {
		try {
			PackageInfo pageInfo = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = pageInfo.signatures;
			String[] ret = new String[signatures.length];
			for (int i = 0; i < signatures.length; i += 1) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(signatures[i].toByteArray());
				byte[] digest = md.digest();
				String hex = bytesToHex(digest);
				ret[i] = hex;
			}
			return ret;
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF removes
	 * sign extension: byte -1 becomes v=255, giving "FF", and byte 10 gives "0A". The output is
	 * twice the input length.
	 */
	public String bytesToHex(byte[] bytes){
	    final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public void CheckLicense(String publicKey){
		// Placeholder salt
		byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Reset before starting so that a result from an earlier call is not read as this one.
		licenseResult = -1;
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Construct the LicenseChecker with a policy.
     	 mChecker = new LicenseChecker(
     			 context, new ServerManagedPolicy(context,
     			 new AESObfuscator(SALT, context.getPackageName(), deviceId)),
     			 publicKey);
     	 mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	public void LicenseCleanUp(){
		// CheckLicense must have run first, since mChecker is only assigned there.
		mChecker.onDestroy();
	}
	
	public int GetLicenseResult(){
		return licenseResult;
	}
	
	/**
	 * All three callbacks write their integer into licenseResult, so the polled value is whichever
	 * arrived last. Its meaning depends on the library's reason and error constants.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	    public void allow(int policyReason) {
	    	Log.d("License", "allow: " + policyReason);
	    	licenseResult = policyReason;
	    }

	    public void dontAllow(int policyReason) {
	    	Log.d("License", "dontAllow: " + policyReason);
	    	licenseResult = policyReason;
	    }

	    public void applicationError(int errorCode) {
	    	Log.d("License", "applicationError: " + errorCode);
	    	licenseResult = errorCode;
	    }
	}
	
	/**
	 * Returns true only when Play Services report SUCCESS and the attestation request was
	 * submitted. The result arrives later, so callers poll IsSafetyCheckFinished before
	 * GetSafetyCheckResult. Each call creates a new wrapper and nonce.
	 */
	public boolean SafetyCheckAsync(String apiKey){
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
		        != ConnectionResult.SUCCESS) {
			Log.d("SafetyCheck","GooglePlayServices is not availible on this device");
		}
		else
		{
			mySafetyNetCallback = new MySafetyNetCallback();
			safetyNetWrapper = new  SafetyNetWrapper(mySafetyNetCallback);
			// Generate a one-time request nonce.
			byte[] nonce = safetyNetWrapper.generateOneTimeRequestNonce();
			try {
				// Perform the SafetyNet attestation.
				safetyNetWrapper.getJwsAsync(context,nonce);
			} catch (GAPIClientFailedException e) {
				Log.d("SafetyCheck",e + ",Google Play Services not available on the device or is out of date.");
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This needs an earlier SafetyCheckAsync that reached the attestation branch, because
	 * safetyNetWrapper is only assigned there.
	 */
	public String GetSafetyCheckResult(int index){
		return safetyNetWrapper.GetJwsResult(index);
		
	}
	
	public boolean IsSafetyCheckFinished(){
		return safetyNetWrapper.ResultSuccess();
	}

	/**
	 * Only logs the outcome and stores nothing here, so the polling methods query safetyNetWrapper
	 * instead.
	 */
	private class MySafetyNetCallback implements SafetyNetWrapper.SafetyNetCallback {

		final int CODE_ERROR = 2;
		final int CODE_PROCEED = 1;
		
		@Override
		public void handleCallback(int code, String[] resultDetails) {
			switch (code) {
				case CODE_PROCEED:
					
					// Concatenating the array logs its type and identity, not its elements.
					Log.e("SafetyCheck", "CODE_PROCEED " + resultDetails);
					break;
				case CODE_ERROR:
					Log.e("SafetyCheck", "CODE_ERROR" + resultDetails);
					break;
			}
		}
	}
}
