/*
 * Pairs a friend's SemiPlayer info with a BoostSend record and orders friends by name, so sorting
 * a list of them lists them alphabetically.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

public class PlayerFriend implements Serializable, Comparable<PlayerFriend> {


	private static final long serialVersionUID = -2445987377831233824L;

	private SemiPlayer playerInfo;
	
	private BoostSend sentBoostInfo;
	
	
	public SemiPlayer getPlayerInfo() {
		return playerInfo;
	}

	public void setPlayerInfo(SemiPlayer playerInfo) {
		this.playerInfo = playerInfo;
	}

	public BoostSend getSentBoostInfo() {
		return sentBoostInfo;
	}

	public void setSentBoostInfo(BoostSend sentBoostInfo) {
		this.sentBoostInfo = sentBoostInfo;
	}

	/**
	 * Uses case-sensitive String order, so "Zed" sorts before "adam"; if either side or either
	 * name is null the result is 0 and the two count as equal.
	 */
	@Override
	public int compareTo(PlayerFriend pf) {
		if (pf != null && pf.getPlayerInfo() != null && pf.getPlayerInfo().getName() != null && playerInfo != null 
				&& playerInfo.getName() != null) {
			return playerInfo.getName().compareTo(pf.getPlayerInfo().getName());
		}
		
		return 0;
	}
	
	
}
