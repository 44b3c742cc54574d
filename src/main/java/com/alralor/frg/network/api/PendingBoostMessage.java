package com.alralor.frg.network.api;

/**
 * A boost a friend sent, waiting for the player to accept or ignore it.
 */
public class PendingBoostMessage {

	private int senderId;
	private String senderName;
	private String boostName;

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getBoostName() {
		return boostName;
	}

	public void setBoostName(String boostName) {
		this.boostName = boostName;
	}
}
