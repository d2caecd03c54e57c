/*
 * Wraps a serialized event with its uuid, class name, retry count and last attempt time, so it can
 * be stored and sent again.
 */
package com.evvarex.sdk.stats.utils;

import com.google.gson.Gson;

public class PersistedEvent {
	
	/* SERIALIZED FIELDS **/
	private String uuid;
	private String eventJson;
	private long timestamp;
	private int attempt;
	private String className;
	
	public PersistedEvent(String uuid, String data, long time, int attempt, String className){
		this.uuid = uuid;
		this.eventJson = data;
		this.timestamp = time;
		this.attempt = attempt;
		this.className = className;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEventJson() {
		return eventJson;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getAttempt() {
		return attempt;
	}
	
	public String getClassName(){
		return className;
	}
	
	/**
	 * Counts one more attempt and stores its time; the timer reads this timestamp in seconds.
	 */
	public void addAttempt(int time){
		attempt++;
		timestamp = time;
	}
	
	public String toJSON(){
		Gson gson = new Gson();    
	    return gson.toJson(this);
	}
}
