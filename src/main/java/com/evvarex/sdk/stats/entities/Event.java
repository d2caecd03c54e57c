/*
 * Holds the fields every tracked record shares and turns a record into JSON through Gson, which
 * uses the short field names (co, or, ui, av and so on) as keys, so renaming a field changes the
 * output. The constructor fills in the device country, and subclass constructors may then
 * overwrite it through setCountry and setOriginCountry.
 */
package com.evvarex.sdk.stats.entities;

import com.google.gson.Gson;
import com.evvarex.sdk.stats.utils.DeviceUtils;
import com.evvarex.sdk.utils.Country;

public abstract class Event {
	
	private String co = null;
	private String or = null; 
	
	public Event(){
		// Both fields are still null when this runs, so the device country is always looked up;
		// this needs DeviceUtils.init to have stored the telephony service first.
		if (co == null || or == null){
			Country deviceCountry = DeviceUtils.getCountry();
			co = deviceCountry.getCountryIso();
			or = deviceCountry.getOriginCountry();
		}
	}	
	
	private String uuid;
	private String ui;
	private float sdkv;
	private String os;
	private long date;
	private String osv;
	private float av;
	private String ai;
	
	public String toJSON(){
		// Gson serializes the runtime class, so subclass fields such as ch, p1 and p2 are written
		// along with these.
		Gson gson = new Gson();    
	    return gson.toJson(this);
	}

	public String getUserId() {
		return ui;
	}

	public void setUserId(String userId) {
		this.ui = userId;
	}

	public String getAppId() {
		return ai;
	}

	public void setAppId(String appId) {
		this.ai = appId;
	}

	public float getAppVersion() {
		return av;
	}

	public void setAppVersion(float appVersion){
		this.av = appVersion;
	}

	public String getCountry() {
		return co;
	}
	
	public void setCountry(String country) {
		this.co = country;
	}
	
	public String getOriginCountry() {
		return or;
	}
	
	public void setOriginCountry(String originCountry) {
		this.or = originCountry;
	}

	public String getOperatingSystem() {
		return os;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.os = operatingSystem;
	}

	public String getVersionOperatingSystem() {
		return osv;
	}

	public void setVersionOperatingSystem(String versionOperatingSystem) {
		this.osv = versionOperatingSystem;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public float getVersionSDK() {
		return sdkv;
	}

	public void setVersionSDK(float versionSDK) {
		this.sdkv = versionSDK;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
