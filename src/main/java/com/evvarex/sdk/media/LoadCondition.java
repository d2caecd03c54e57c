package com.evvarex.sdk.media;

/**
 * Download condition: ASYNC_WIFI limits the asynchronous download to wifi connections only.
 */
public enum LoadCondition {

	/**
	 * Descarga asincrona.
	 **/
	ASYNC,

	/**
	 * Descarga asincrona solo por wifi.
	 **/
	ASYNC_WIFI;

}
