/*
 * Holds caller input for an activation: the app id and version kept by the parent, plus channels
 * and the strings p1 and p2.
 */
package com.evvarex.sdk.stats.events;

public class Activation extends Event{
	
	/**
	 * The constructor replaces this empty default with its argument, which may be null.
	 */
	private String[] channel= new String[0];
	private String p1;
	private String p2;
	
	public Activation(String appId, String[] channel, float appVersion, String p1, String p2){
		super(appId, appVersion);
		this.channel = channel;
		this.p1 = p1;
		this.p2 = p2;
	}
	
	public void setChannel(String[] channel){
		this.channel = channel;
	}
	
	public String[] getChannel(){
		return (channel);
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
