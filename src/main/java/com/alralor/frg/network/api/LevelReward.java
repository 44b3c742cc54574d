/*
 * Pairs a level with the item id and cash amount tied to it, read from a ResultSet row or set by
 * hand, and sorts by level.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LevelReward implements Serializable, Comparable<LevelReward> {
	
	private static final long serialVersionUID = -4843395450197902254L;

	private int level, rewardItemId, rewardCash;
	
	public LevelReward() {
	}
	
	public LevelReward(ResultSet rs) throws SQLException {
		level = rs.getInt("level");
		rewardItemId = rs.getInt("reward_item_id");
		rewardCash = rs.getInt("reward_cash");
	}
	
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getRewardItemId() {
		return rewardItemId;
	}
	public void setRewardItemId(int rewardItemId) {
		this.rewardItemId = rewardItemId;
	}
	public int getRewardCash() {
		return rewardCash;
	}
	public void setRewardCash(int rewardCash) {
		this.rewardCash = rewardCash;
	}
	
	@Override
	public int compareTo(LevelReward levelReward) {
		// Level 2 against level 10 gives -1, equal levels give 0 whatever the rewards, and a null
		// argument gives -1.
		return levelReward == null || getLevel() < levelReward.getLevel() ? -1 : getLevel() > levelReward.getLevel() ? 1 : 0;
	}
}
