package com.evvarex.sdk.media.entities;

/**
 * A single media of the catalogue. Tags and groups are comma-separated lists. period is in
 * minutes, frequency the most requests allowed in one period (0 for no cap), and
 * lastRequestedPeriod the start of the current period in epoch seconds.
 */
public class Media extends ZipMedia {

	private String tags;

	private String groups;

	private int period;

	private int frequency;

	private int requestedTimes;

	private long lastRequestedPeriod;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getRequestedTimes() {
		return requestedTimes;
	}

	public void setRequestedTimes(int requestedTimes) {
		this.requestedTimes = requestedTimes;
	}

	public long getLastRequestedPeriod() {
		return lastRequestedPeriod;
	}

	public void setLastRequestedPeriod(long lastRequestedPeriod) {
		this.lastRequestedPeriod = lastRequestedPeriod;
	}

}
