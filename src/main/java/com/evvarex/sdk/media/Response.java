package com.evvarex.sdk.media;

/**
 * What a load hands back to the caller: a message, the load id to poll with, and the status.
 */
public class Response {

	private String message;

	private String loadId;

	private Status status;

	public Response(String message, String loadId, Status status) {
		this.message = message;
		this.loadId = loadId;
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public String getLoadId() {
		return loadId;
	}

	public Status getStatus() {
		return status;
	}

}
