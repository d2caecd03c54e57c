package com.evvarex.sdk.media;

/**
 * Names the catalogue that a request works on (app, version, channel, language) and the quality
 * of the files it wants.
 */
public class RequestInfo {

	private String appId;

	private String appVersion;

	private String channel;

	private String language;

	private Quality quality;

	public RequestInfo(String appId, String appVersion, String channel, String language, Quality quality) {
		this.appId = appId;
		this.appVersion = appVersion;
		this.channel = channel;
		this.language = language;
		this.quality = quality;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getChannel() {
		return channel;
	}

	public String getLanguage() {
		return language;
	}

	public Quality getQuality() {
		return quality;
	}

}
