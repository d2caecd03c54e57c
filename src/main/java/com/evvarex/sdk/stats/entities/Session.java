/*
 * Builds a session record from the caller's session event and device data, with its channels
 * joined into one string, and serializes it without the uuid.
 */
package com.evvarex.sdk.stats.entities;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvarex.sdk.stats.utils.ChannelUtils;
import com.evvarex.sdk.stats.utils.DeviceUtils;

public class Session extends Event{
	
	private String ch;
	
	public Session(com.evvarex.sdk.stats.events.Session iSession) {
		setAppId(iSession.getAppId());
		setCountry(iSession.getCountry());
		setOriginCountry(iSession.getOriginCountry());
		setUserId(iSession.getUserId());
		// A channel array such as ["a","b"] is stored as "a, b"; a null or empty array gives "".
		setChannel(ChannelUtils.getChannelString(iSession.getChannel()));
		setVersionSDK(DeviceUtils.getSDKVersion());
		setVersionOperatingSystem(DeviceUtils.getOperatingSystemVersion());
		setAppVersion(iSession.getAppVersion());
		setDate(DeviceUtils.getDate());
		setOperatingSystem(DeviceUtils.getOperatingSystem());
		setUuid(DeviceUtils.getUuid());
	}

    public String toJSON(){
   	 GsonBuilder gsonBuilder = new GsonBuilder();
   	    Gson gson = gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy(){

   	        @Override
   	        public boolean shouldSkipClass(Class<?> clazz) {
   	            return false;

   	        }

   	        @Override
   	        public boolean shouldSkipField(FieldAttributes f) {
   	            // Only a field named uuid is skipped, so ch and all the Event fields appear in the
   	            // JSON, while the uuid set in the constructor does not.
   	            return (f.getName().equals("uuid"));

   	        }
   	    }).create();

   	return gson.toJson(this);
   }

	public String getChannel() {
		return ch;
	}

	public void setChannel(String channel) {
		this.ch = channel;
	}
	
}
