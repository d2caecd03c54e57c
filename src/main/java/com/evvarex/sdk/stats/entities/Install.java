/*
 * Builds an install record from the caller's install event plus device data, and serializes it
 * without its uuid.
 */
package com.evvarex.sdk.stats.entities;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvarex.sdk.stats.utils.DeviceUtils;

public class Install extends Event{
	
	/**
	 * Country and origin country from the event replace the device values that the Event
	 * constructor filled in.
	 */
	public Install(com.evvarex.sdk.stats.events.Install iInstall) {
		setAppId(iInstall.getAppId());
		setCountry(iInstall.getCountry());
		setOriginCountry(iInstall.getOriginCountry());
		setUserId(iInstall.getUserId());
		setVersionSDK(DeviceUtils.getSDKVersion());
		setVersionOperatingSystem(DeviceUtils.getOperatingSystemVersion());
		setOperatingSystem(DeviceUtils.getOperatingSystem());
		setDate(DeviceUtils.getDate());
		setAppVersion(iInstall.getAppVersion());	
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
    	            // Gson matches on the field name alone, so the uuid declared in Event is left
    	            // out of the JSON even though the constructor sets it; every other field of
    	            // either class is kept.
    	            return (f.getName().equals("uuid"));

    	        }
    	    }).create();

    	return gson.toJson(this);
    }

}
