package com.evvarex.sdk.stats.events;

import com.evvarex.sdk.stats.utils.DeviceUtils;
import com.evvarex.sdk.utils.Country;

/**
 * Base of the events that the caller builds. The country, its origin and the user id are taken
 * from the device when the event is built, so DeviceUtils.init must have run.
 */
public class Event {

	private String appId;

	private float appVersion;

	private String country;

	private String originCountry;

	private String userId;

	public Event(String appId, float appVersion) {
		this.appId = appId;
		this.appVersion = appVersion;
		Country deviceCountry = DeviceUtils.getCountry();
		this.country = deviceCountry.getCountryIso();
		this.originCountry = deviceCountry.getOriginCountry();
		this.userId = DeviceUtils.getUserId();
	}

	public String getAppId() {
		return appId;
	}

	public float getAppVersion() {
		return appVersion;
	}

	public String getCountry() {
		return country;
	}

	public String getOriginCountry() {
		return originCountry;
	}

	public String getUserId() {
		return userId;
	}

}
