/*
 * Holds two country strings, an ISO code and an origin country, as a mutable value object. The
 * constructor and setters do no validation, and null is accepted.
 */
package com.evvarex.sdk.utils;

public class Country {
	
	private String countryIso;
	private String originCountry;
	
	public Country (String countryIso, String originCountry) {
		this.countryIso = countryIso;
		this.originCountry = originCountry;
	}
	
	public String getCountryIso() {
		return countryIso;
	}
	
	public void setCountryIso(String countryIso) {
		this.countryIso = countryIso;
	}
	
	public String getOriginCountry() {
		return originCountry;
	}
	
	public void setOriginCountry(String originCountry) {
		this.originCountry = originCountry;
	}
}
