/*
 * An Event plus its channels; the constructor's array, even null, replaces the empty default.
 */
package com.evvarex.sdk.stats.events;

public class Session extends Event {

	private String[] channel = new String[0];

	public Session(String appId, String[] channel, float appVersion) {
		super(appId, appVersion);
		this.channel = channel;
	}

	public String[] getChannel() {
		return channel;
	}

}
