/*
 * Builds a flat activation record from the caller's activation event plus device data; the
 * inherited Gson toJSON writes every field, the uuid included, with the short field names as JSON
 * keys.
 */
package com.evvarex.sdk.stats.entities;

import com.evvarex.sdk.stats.utils.ChannelUtils;
import com.evvarex.sdk.stats.utils.DeviceUtils;

public class Activation extends Event {

	private String ch;
	private String p1;
	private String p2;
	
	public Activation(com.evvarex.sdk.stats.events.Activation iActivation){
		// The channel array is joined into one string, so ["a","b"] is stored as "a, b", and a
		// null or empty array gives "".
		setChannel(ChannelUtils.getChannelString(iActivation.getChannel()));
		setAppId(iActivation.getAppId());
		setCountry(iActivation.getCountry());
		setOriginCountry(iActivation.getOriginCountry());
		setUserId(iActivation.getUserId());
		setUuid(DeviceUtils.getUuid());
		setAppVersion(iActivation.getAppVersion());
		setDate(DeviceUtils.getDate());
		setOperatingSystem(DeviceUtils.getOperatingSystem());
		setVersionOperatingSystem(DeviceUtils.getOperatingSystemVersion());
		setVersionSDK(DeviceUtils.getSDKVersion());
		setP1(iActivation.getP1());
		setP2(iActivation.getP2());
	}
	
	public String getChannel() {
		return ch;
	}
	
	public void setChannel(String channel) {
		this.ch = channel;
	}
	
	public String getP1() {
		return p1;
	}
	
	public void setP1(String p1) {
		this.p1 = p1;
	}
	
	public String getP2() {
		return p2;
	}
	
	public void setP2(String p2) {
		this.p2 = p2;
	}

}
