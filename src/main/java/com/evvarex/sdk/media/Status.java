package com.evvarex.sdk.media;

/**
 * Outcome of a process: either finished successfully or failed.
 */
public enum Status {

	/**
	 * Proceso finalizado
	 **/
	SUCCESS,

	/**
	 * Proceso erroneo
	 **/
	ERROR;

}
