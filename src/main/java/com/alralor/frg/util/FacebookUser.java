/*
 * Bean with a getter and setter for each of a Graph API user's id, name and username, all strings;
 * nothing is validated, so any of them may be null.
 */
package com.alralor.frg.util;

/**
 * A Graph API user (me, me/friends).
 */
public class FacebookUser {

	private String id;
	private String name;
	private String username;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
