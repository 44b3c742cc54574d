package com.alralor.frg.network;

/**
 * Unchecked error from the API server: an HTTP status with its message, or the error code of a
 * 400 reply.
 */
public class ClientApiException extends RuntimeException {

	private static final long serialVersionUID = 4718843187302512870L;

	public ClientApiException(int responseCode, String message) {
		super(responseCode + " " + message);
	}

	public ClientApiException(int errorCode) {
		super("Error code " + errorCode);
	}
}
