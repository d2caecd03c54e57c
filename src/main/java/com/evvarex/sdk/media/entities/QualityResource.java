/*
 * Pairs a local string with an updated flag; a new instance starts with a non-null local and with
 * updated false.
 */
package com.evvarex.sdk.media.entities;

public class QualityResource {

	private String local = "";

	private boolean updated = false;

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

}
