/*
 * Holds one friendship row: a player id, a friend id and the time of the last boost between them.
 * It is filled either from the current ResultSet row or through setters, and it sorts by playerId
 * alone.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class Friend implements Serializable, Comparable<Friend> {
	
	private static final long serialVersionUID = 3117174719131218745L;
	
	private int playerId, friendId;
	
	private Date lastBoostTime;
	
	public Friend() {
	}
	
	/**
	 * getInt reads a SQL NULL id as 0. getTimestamp returns null for NULL and otherwise keeps the
	 * time of day.
	 */
	public Friend(ResultSet rs) throws SQLException {
		playerId = rs.getInt("player_id");
		friendId = rs.getInt("friend_id");
		lastBoostTime = rs.getTimestamp("last_boost_time");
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
	public int compareTo(Friend f) {
		// A null argument gives -1; equal player ids give 0 even when friendId or lastBoostTime
		// differ, so 4 against 4 gives 0.
		return f == null || getPlayerId() < f.getPlayerId() ? -1 : getPlayerId() > f.getPlayerId() ? 1 : 0;
	}

	public Date getLastBoostTime() {
		return lastBoostTime;
	}

	public void setLastBoostTime(Date lastBoostTime) {
		this.lastBoostTime = lastBoostTime;
	}
}
