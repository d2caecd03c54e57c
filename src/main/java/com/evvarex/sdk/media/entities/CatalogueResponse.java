/*
 * Pairs the backend's raw response string with the fields of the CatalogueRequest that produced
 * it, so the reply can be handled without keeping the request. Every field is copied once in the
 * constructor and can be changed afterwards through setters.
 */
package com.evvarex.sdk.media.entities;

import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.RequestInfo;

public class CatalogueResponse {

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

	// Respuesta del backend
	private String backendResponse;

	// Clave de la petición
	private String downloadKey;

	/**
	 * Reads each request field at construction time, so later setter calls on the request do not
	 * reach this object. The medias and groups arrays are the same instances, though, so changes
	 * to their elements do. A null request throws NullPointerException on the first getter.
	 */
	public CatalogueResponse(CatalogueRequest request, String backendResponse) {
		requestInfo = request.getRequestInfo();
		loadCondition = request.getLoadCondition();
		medias = request.getMedias();
		this.backendResponse = backendResponse;
		downloadKey = request.getDownloadKey();
		groups = request.getGroups();
		groupMode = request.isGroupMode();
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

	public String getBackendResponse() {
		return backendResponse;
	}

	public void setBackendResponse(String backendResponse) {
		this.backendResponse = backendResponse;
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
