/*
 * Reports device details to a host app: the name of the first Google account, the Android release
 * string, and a country code together with the source it came from. setContext must run before
 * getUserId or getCountry, because both read the context and the static TelephonyManager it fills
 * in. A single shared object is reached through instance(). getCountry tries the SIM's mobile
 * country code first, then the network country, then the default locale.
 */
package com.BriveNor.Plugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.BriveNor.Plugin.EvvaRexUtils.Country;
import com.BriveNor.Plugin.EvvaRexUtils.MccUtils;

import java.util.Locale;

public class EvvaRex
{
	/**
	 * Both the constructor and instance() assign this field, so instance() returns whichever
	 * object was constructed last.
	 */
	private static EvvaRex instance;
	/**
	 * Static, yet it is set through an instance's setContext, so every EvvaRex shares it; it stays
	 * null until setContext runs.
	 */
	private static TelephonyManager tm = null;
	private static ContentResolver contentResolver = null;
	private Context context = null;

	public static enum CountryOrigin {imsi, network, locale};

	public EvvaRex()
	{
		instance = this;
	}

	public static EvvaRex instance()
	{
		if(instance == null)
		{
			instance = new EvvaRex();
		}

		return instance;
	}

	/**
	 * Must be called before getUserId or getCountry. Without it, context and tm are null and those
	 * methods throw NullPointerException.
	 */
	public void setContext( Context c )
	{
		context = c;
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	contentResolver = context.getContentResolver();
	}



	/**
	 * Returns the first account of type "com.google", or null when the device has none.
	 */
	private Account getAccount( AccountManager accountManager )
	{
		Account[] accounts = accountManager.getAccountsByType( "com.google" );
		Account account;
		if ( accounts.length > 0 )
			account = accounts[0];
		else
			account = null;
		return account;
	}

	/**
	 * When no Google account exists, the fixed text "not found" is returned instead of null.
	 */
	public String getUserId()
	{
     	AccountManager accountManager = AccountManager.get( context );
     	Account account = getAccount( accountManager );

     	if (account == null)
     		return "not found";
     	else
     		return account.name;
	}

	public String getOperatingSystemVersion()
	{
    	return Build.VERSION.RELEASE;
	}


	/**
	 * Example: IMSI "26201..." gives "262" and then "de" with origin imsi. An unknown code gives
	 * "", so the network ISO is tried, and after that the locale.
	 */
	public Country getCountry()
	{
    	String imsi;
    	String country = "";
    	CountryOrigin countryOrigin = null;

    	try {
    		imsi = tm.getSubscriberId();
    	} catch (SecurityException e) {
    		// Refused to apps without the privileged phone permission: the next sources are used.
    		imsi = null;
    	}

        // Requiring more than three characters keeps substring(0, 3) within bounds.
        if( imsi != null && imsi.length() > 3 )
        {
    		country = MccUtils.getCountry( imsi.substring(0, 3) );
    		countryOrigin = CountryOrigin.imsi;
        }

        if( "".equals(country) )
        {
        	country = tm.getNetworkCountryIso();
        	countryOrigin = CountryOrigin.network;
        }

        if( "".equals(country) )
        {
        	country = Locale.getDefault().getCountry().toLowerCase();
        	countryOrigin = CountryOrigin.locale;
        }

        // name() turns the enum into "imsi", "network" or "locale", the text stored as the origin.
        return new Country( country, countryOrigin.name() );
	}
}
