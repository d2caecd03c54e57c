/*
 * Install input carries only the app id and version, both held by the parent.
 */
package com.evvarex.sdk.stats.events;

public class Install extends Event{
	
	public Install(String appId, float appVersion){
		super(appId, appVersion);	
	}
}
