package com.evvarex.sdk.media;

/**
 * Estados posibles de la conexión a usar.
 * 
 */
public enum ConnectionStatus {

	/**
	 * The leading underscore is needed because Java identifiers cannot begin with a digit.
	 */
	_3G,

	WIFI,

	DISCONNECTED

}
