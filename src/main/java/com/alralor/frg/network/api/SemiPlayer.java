/*
 * Carries another player's id, name, level, social id and the time they were met. Because equals
 * and hashCode use only id, a set keeps one entry per player however the other fields differ.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

/**
 * Another player as the recent-players and allies lists show them. Equal by id; the natural order
 * puts the most recently met first.
 */
public class SemiPlayer implements Serializable, Comparable<SemiPlayer> {

	private static final long serialVersionUID = -1730532816415290447L;

	private int id;
	private String name;
	private int level;
	private String socialId;
	private long timeMet;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public long getTimeMet() {
		return timeMet;
	}

	public void setTimeMet(long timeMet) {
		this.timeMet = timeMet;
	}

	@Override
	public int compareTo(SemiPlayer p) {
		// Compares rather than subtracting, since a long difference cast to int could overflow and
		// flip the sign; timeMet 200 against 100 gives -1, so 200 sorts first. Two players met at
		// the same time compare as 0 even when their ids differ.
		return timeMet > p.timeMet ? -1 : timeMet < p.timeMet ? 1 : 0;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a separate null
		// check.
		return o instanceof SemiPlayer && ((SemiPlayer) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
