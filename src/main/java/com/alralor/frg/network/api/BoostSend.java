/*
 * Carries one boost sent from a player to a friend: both player ids, a send-back flag, the item
 * ids for the send and the send-back, and a creation time held as a long. It is a serializable
 * bean filled through the no-arg constructor and setters, and it sorts by player id alone.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

public class BoostSend implements Serializable, Comparable<BoostSend> {
	
	private static final long serialVersionUID = 3117174719131218745L;
	
	private int playerId, friendId;

	private boolean sendback;
	private int sentItemId, sendbackItemId;
	
	private long creationTime;
	
	public BoostSend() {
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	public int getFriendId() {
		return friendId;
	}

	public void setFriendId(int friendId) {
		this.friendId = friendId;
	}
	
	@Override
	public int compareTo(BoostSend f) {
		// Orders by playerId only, so 3 against 5 gives -1, and two sends from the same player
		// give 0 whatever their friendId; a null argument gives -1.
		return f == null || getPlayerId() < f.getPlayerId() ? -1 : getPlayerId() > f.getPlayerId() ? 1 : 0;
	}

	public boolean isSendback() {
		return sendback;
	}

	public void setSendback(boolean sendback) {
		this.sendback = sendback;
	}

	public int getSentItemId() {
		return sentItemId;
	}

	public void setSentItemId(int sentItemId) {
		this.sentItemId = sentItemId;
	}

	public int getSendbackItemId() {
		return sendbackItemId;
	}

	public void setSendbackItemId(int sendbackItemId) {
		this.sendbackItemId = sendbackItemId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
