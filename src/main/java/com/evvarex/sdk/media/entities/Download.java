/*
 * Describes one file waiting in a load. It records where the file is fetched from, its media name,
 * quality and zip flag, the catalogue it belongs to (app, version, channel, language) and its load
 * condition, plus three state flags. Only the url, the timestamp and the flags can change after
 * construction; the constructor fixes everything else.
 */
package com.evvarex.sdk.media.entities;

import com.evvarex.sdk.media.ConnectionStatus;
import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.Quality;

/**
 * One queued file of a load. A 3g item may run on any connection, any other item on wifi only.
 * paused follows pause/resume, canceled follows cancel, and networkPaused parks the item while
 * the connection does not allow it.
 */
public class Download {

	private String url;

	private Quality quality;

	private boolean is3g;

	private String mediaName;

	private long timestamp;

	private String channel;

	private String language;

	private String appId;

	private LoadCondition loadCondition;

	private String appVersion;

	private boolean zip;

	/**
	 * All three flags start false, so a new item is neither paused, canceled nor parked.
	 */
	private boolean paused;

	private boolean canceled;

	private boolean networkPaused;

	public Download(String url, Quality quality, boolean is3g, String mediaName, long timestamp,
			String channel, String language, String appId, LoadCondition loadCondition,
			String appVersion, boolean isZip) {
		this.url = url;
		this.quality = quality;
		this.is3g = is3g;
		this.mediaName = mediaName;
		this.timestamp = timestamp;
		this.channel = channel;
		this.language = language;
		this.appId = appId;
		this.loadCondition = loadCondition;
		this.appVersion = appVersion;
		this.zip = isZip;
	}

	/**
	 * Derived from is3g alone: true gives _3G and false gives WIFI.
	 */
	public ConnectionStatus getConnectionStatus() {
		return is3g ? ConnectionStatus._3G : ConnectionStatus.WIFI;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Quality getQuality() {
		return quality;
	}

	public boolean is3g() {
		return is3g;
	}

	public String getMediaName() {
		return mediaName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getChannel() {
		return channel;
	}

	public String getLanguage() {
		return language;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public boolean isZip() {
		return zip;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isNetworkPaused() {
		return networkPaused;
	}

	public void setNetworkPaused(boolean networkPaused) {
		this.networkPaused = networkPaused;
	}

}
