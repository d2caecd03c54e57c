/*
 * Describes one finished download: its quality, file location, download key, media name, request
 * info and whether the file is a zip. All values come in through the constructor and can be
 * replaced with setters.
 */
package com.evvarex.sdk.media.entities;

import com.evvarex.sdk.media.Quality;
import com.evvarex.sdk.media.RequestInfo;

public class DownloadResponse {

	private RequestInfo requestInfo;

	private String downloadKey;

	private String fileLocation;

	private Quality quality;

	private String mediaName;

	private boolean zip;

	/**
	 * The parameters come in a different order from the fields, and the boolean isZip is stored in
	 * the field zip, which isZip() reads back. Swapping fileLocation and downloadKey, both
	 * strings, would still compile.
	 */
	public DownloadResponse(Quality quality, String fileLocation, String downloadKey, String mediaName,
			RequestInfo requestInfo, boolean isZip) {
		this.quality = quality;
		this.fileLocation = fileLocation;
		this.downloadKey = downloadKey;
		this.mediaName = mediaName;
		this.requestInfo = requestInfo;
		this.zip = isZip;
	}

	public String getDownloadKey() {
		return downloadKey;
	}

	public void setDownloadKey(String downloadKey) {
		this.downloadKey = downloadKey;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public Quality getQuality() {
		return quality;
	}

	public void setQuality(Quality quality) {
		this.quality = quality;
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

}
