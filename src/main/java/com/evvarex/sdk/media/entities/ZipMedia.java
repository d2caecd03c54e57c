package com.evvarex.sdk.media.entities;

/**
 * A catalogue entry: its name, the catalogue version (timestamp) it came with, the remote url and
 * the local copy of each quality.
 */
public class ZipMedia {

	private String name;

	private long timestamp;

	private String remote;

	private LocalResource local;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public LocalResource getLocal() {
		return local;
	}

	public void setLocal(LocalResource local) {
		this.local = local;
	}

}
