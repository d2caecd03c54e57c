/*
 * Outcomes an event reply can report, as set by EventResponse.
 */
package com.evvarex.sdk.connection;

public enum EventResponseStatus {
	OK,
	FAIL,
	RETRY
}
