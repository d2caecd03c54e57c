package com.evvarex.sdk.media;

/**
 * Indicador de estado de la descarga de un plikli.
 * 
 */
public enum DownloadStatus {

	/**
	 * Proceso pendiente de canalizar
	 **/
	PENDING,

	/**
	 * Proceso finalizado
	 **/
	DOWNLOADED,

	/**
	 * Proceso que se habia descargado previamente
	 **/
	PREVIOUSLY_DOWNLOADED,

	/**
	 * Proceso erroneo
	 * **/
	ERROR

}
