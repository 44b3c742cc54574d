package com.alralor.frg.util;

/**
 * The error object of a failed Graph API call.
 */
public class FacebookErrorResponse {

	private String message;
	private String type;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
