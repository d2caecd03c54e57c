package com.evvarex.sdk.media;

/**
 * El SDK puede trabajar con plikli a distintos ambientes
 * 
 */
public enum Environment {

	/**
	 * Ambiente de desarrollo
	 */
	DEVELOPMENT,
	/**
	 * Ambiente de preproduccion
	 */
	PRE_PRODUCTION,
	/**
	 * Ambiente de staging
	 */
	STAGING,
	/**
	 * Ambiente de produccion
	 */
	PRODUCTION

}
