/*
 * Pairs a player id with a kill count; compareTo puts higher kill counts first.
 */
package com.alralor.frg.network;

public class ScorePair implements Comparable<ScorePair>{
	public final int id;
	public final int kills;
	
	ScorePair(int id, int kills) {
		this.id = id;
		this.kills = kills;
	}

	@Override
	public int compareTo(ScorePair o) {
		return o != null && this.kills >= o.kills ? (this.kills > o.kills ? -1 : 0) : 1;
	}
}
