/*
 * Carries the parameters of one catalogue request: request info, load condition, requested media
 * ids and groups, and the group-mode flag, plus a download key that is set separately.
 * CatalogueResponse copies all of these fields when it is built from a request.
 */
package com.evvarex.sdk.media.entities;

import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.RequestInfo;

public class CatalogueRequest {

	// Identificador de la petición
	private RequestInfo requestInfo;

	// Condición de descarga
	private LoadCondition loadCondition;

	// Los ids de las medias que se solicitan
	private String[] medias;

	// Los grupos que se solicitan
	private String[] groups;

	// Indicador de modo de grupos activo
	private boolean groupMode;

	// Clave de la petición
	private String downloadKey;

	/**
	 * The constructor leaves downloadKey null, so setDownloadKey must be called before a
	 * CatalogueResponse is built if the key is to carry over. The arrays are stored as passed, not
	 * copied, so later changes to their elements show up here.
	 */
	public CatalogueRequest(RequestInfo requestInfo, LoadCondition loadCondition, String[] medias, String[] groups,
			boolean groupMode) {
		this.requestInfo = requestInfo;
		this.loadCondition = loadCondition;
		this.medias = medias;
		this.groups = groups;
		this.groupMode = groupMode;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public LoadCondition getLoadCondition() {
		return loadCondition;
	}

	public void setLoadCondition(LoadCondition loadCondition) {
		this.loadCondition = loadCondition;
	}

	public String[] getMedias() {
		return medias;
	}

	public void setMedias(String[] medias) {
		this.medias = medias;
	}

	public String getDownloadKey() {
		return downloadKey;
	}

	public void setDownloadKey(String downloadKey) {
		this.downloadKey = downloadKey;
	}

	public String[] getGroups() {
		return groups;
	}

	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public boolean isGroupMode() {
		return groupMode;
	}

	public void setGroupMode(boolean groupMode) {
		this.groupMode = groupMode;
	}

}
