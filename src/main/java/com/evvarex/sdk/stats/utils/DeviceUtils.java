/*
 * Reads device facts for event records (device id, country, OS and Google account) from Android
 * services that init stores in static fields, so init must run before any method that uses them.
 * The country comes from up to three sources tried in order, and the uuid joins the device id with
 * a clock reading.
 */
package com.evvarex.sdk.stats.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.Country;
import com.evvarex.sdk.utils.Logger;

import java.util.Locale;

public class DeviceUtils {

	private static ContentResolver contentResolver;
	private static TelephonyManager telephonyManager;
	private static Context context;
	private static Logger logger;
	
	public enum CountryOrigin {imsi, network, locale};
	
	public static void init(Context c) {		
		c = c.getApplicationContext();
		telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		contentResolver = c.getContentResolver();
		context = c;
		logger = Logger.getInstance(c);
	}

	public static String getOperatingSystem() {	
		return "Android";
	}
	
	public static String getOperatingSystemVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static float getSDKVersion(){		
		return Config.getInstance(context).getSdkVersion();
	}

	public static long getDate() {	
		return System.currentTimeMillis();
	}

	public static String getUuid() {	
		// The device id is followed by System.nanoTime() in microseconds, so two calls on one
		// device differ unless made within the same microsecond; a null device id is appended as
		// the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append(getDeviceID());
		sb.append(System.nanoTime()/1000);
		String calculado = sb.toString();
		logger.debug("EvvaRex", "getUuid " + calculado);
		return calculado;
	}
	
	public static Country getCountry(){
		String imsi = null;
		try {
			imsi = telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			// Refused to apps without the privileged phone permission: the next sources are used.
		}
		String country = "";
		CountryOrigin co = null;
		// The first three digits of the IMSI are looked up in MccUtils; an unknown prefix gives
		// "", which falls through to the network country.
		if (imsi != null && imsi.length() > 3){
			country = MccUtils.getCountry(imsi.substring(0, 3));
			co = CountryOrigin.imsi;
		}
		if ("".equals(country)){
			country = telephonyManager.getNetworkCountryIso();
			co = CountryOrigin.network;
		}
		if ("".equals(country)){
			// The last source is the default locale's region, lowercased to match the other
			// sources; it can itself be empty.
			country = Locale.getDefault().getCountry().toLowerCase();
			co = CountryOrigin.locale;
		}
		return new Country(country, co.name());
	}
	
	public static String getDeviceID(){
		// Device id from the telephony manager, or ANDROID_ID on devices without a phone
		String userId;
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
			userId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		}else{
			try {
				userId = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// Refused to apps without the privileged phone permission, like a missing id.
				userId = null;
			}
		}
		return userId;
	}
	
	public static String  getUserId(){
		// Returns the name of the first Google account, or "not found" when there is none.
		AccountManager manager = AccountManager.get(context);
		Account account = getAccount(manager);

		if (account == null) {
			return "not found";
		} else {
			return account.name;
		}
	}
	
	private static Account getAccount(AccountManager manager) {
		// Only accounts of type com.google count, and the first one in the returned array is used.
		Account[] list = manager.getAccountsByType("com.google");
		Account account = null;

		if (list.length > 0) {
			account = list[0];
		}

		return account;
	}
	
	
}
