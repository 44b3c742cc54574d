package com.alralor.frg.util;

/**
 * A Graph API app request (me/apprequests): its id, the sender, the message and the data the
 * invite carried.
 */
public class FacebookAppRequest {

	private String id;
	private FacebookUser from;
	private String message;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FacebookUser getFrom() {
		return from;
	}

	public void setFrom(FacebookUser from) {
		this.from = from;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
