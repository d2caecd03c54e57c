package com.evvarex.sdk.media;

/**
 * Enumeración que permite conocer que calidades posee el clip
 * 
 */
public enum Quality {

	/**
	 * Alta calidad
	 */
	HIGH,
	/**
	 * Media calidad
	 */
	MEDIUM,
	/**
	 * Baja calidad
	 */
	LOW,

}
