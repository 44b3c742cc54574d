/*
 * Plain data holder with a no-argument constructor and a getter and setter per field, so a mapper
 * can fill it from a reply; it checks nothing, so names may be null and the id zero.
 */
package com.alralor.frg.network.api;

/**
 * A thanks message: a friend accepted the item this player sent.
 */
public class Message {

	private int senderId;
	private String senderName;
	private String sentItemName;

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

	public String getSentItemName() {
		return sentItemName;
	}

	public void setSentItemName(String sentItemName) {
		this.sentItemName = sentItemName;
	}
}
