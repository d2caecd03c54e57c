/*
 * Gathers a catalogue's media and zip entries with two long values, lastRequest and timestamp, and
 * turns the whole object into JSON through Gson. Both lists start empty; setMedias and setZips
 * replace a list, while setMedia and setZip each append one entry.
 */
package com.evvarex.sdk.media.entities;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Catalogue {

	private long lastRequest;

	private long timestamp;

	private List<Media> medias = new ArrayList<Media>();

	private List<ZipMedia> zips = new ArrayList<ZipMedia>();

	/**
	 * Builds a new Gson on each call, and every non-transient field, both lists included, goes
	 * into the output.
	 */
	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public List<Media> getMedias() {
		return medias;
	}

	public void setMedias(List<Media> medias) {
		this.medias = medias;
	}

	public List<ZipMedia> getZips() {
		return zips;
	}

	public void setZips(List<ZipMedia> zips) {
		this.zips = zips;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setMedia(Media media) {
		medias.add(media);
	}

	public void setZip(ZipMedia zip) {
		zips.add(zip);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getLastRequest() {
		return lastRequest;
	}

	public void setLastRequest(long lastRequest) {
		this.lastRequest = lastRequest;
	}

}
