/*
 * Pairs a persisted catalogue with the key it is stored under, so the two travel together as one
 * mutable value. Neither the constructor nor the setters check for null, and either part can be
 * replaced after construction.
 */
package com.evvarex.sdk.utils;

import com.evvarex.sdk.media.entities.Catalogue;

public class CatalogueAsync {
	private Catalogue persistedCatalogue;
	private String catalogueKey;
	
	public CatalogueAsync (Catalogue persistedCatalogue, String catalogueKey) {
		this.persistedCatalogue = persistedCatalogue;
		this.catalogueKey = catalogueKey;
	}
	
	public Catalogue getPersistedCatalogue() {
		return persistedCatalogue;
	}
	public void setPersistedCatalogue(Catalogue persistedCatalogue) {
		this.persistedCatalogue = persistedCatalogue;
	}
	public String getCatalogueKey() {
		return catalogueKey;
	}
	public void setCatalogueKey(String catalogueKey) {
		this.catalogueKey = catalogueKey;
	}
}
