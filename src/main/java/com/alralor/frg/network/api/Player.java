/*
 * Serializable holder of one player's account values: id, energy cap, two cash balances, xp,
 * level, two timestamps, name, three equipped slots held as int ids and a social id string. Every
 * value is read and written through plain accessors with no checks.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;
import java.util.Date;

public class Player implements Serializable {

	/**
	 * Fixed serial id: keeping it lets earlier serialized instances still deserialize after fields
	 * are added; changing it makes them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 8895017263556868341L;

	private int id;

	private int maxEnergy;
	/**
	 * Both cash balances are long while xp and level are int, so balances can pass the int limit
	 * of about 2.1 billion.
	 */
	private long cash;
	private long ernCash;
	private int xp;
	private int level;
	private Date creationTime;
	private Date lastAccess;
	private String name;
	
	private int equipItem1; 
	private int equipItem2; 
	private int equipShip;
	private String socialId;
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setMaxEnergy(int maxEnergy) {
		this.maxEnergy = maxEnergy;
	}
	public int getMaxEnergy() {
		return maxEnergy;
	}
	public void setCash(long cash) {
		this.cash = cash;
	}
	public long getCash() {
		return cash;
	}
	public void setErnCash(long ernCash) {
		this.ernCash = ernCash;
	}
	public long getErnCash() {
		return ernCash;
	}
	public void setXp(int xp) {
		this.xp = xp;
	}
	public int getXp() {
		return xp;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}
	/**
	 * Keeps the caller's Date object itself, so later changes to that object, or to the one the
	 * getter returns, change this player's value too.
	 */
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}
	public Date getCreationTime() {
		return creationTime;
	}
	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess;
	}
	public Date getLastAccess() {
		return lastAccess;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getEquipItem1() {
		return equipItem1;
	}
	public void setEquipItem1(int equipItem1) {
		this.equipItem1 = equipItem1;
	}
	public int getEquipItem2() {
		return equipItem2;
	}
	public void setEquipItem2(int equipItem2) {
		this.equipItem2 = equipItem2;
	}
	public int getEquipShip() {
		return equipShip;
	}
	public void setEquipShip(int equipShip) {
		this.equipShip = equipShip;
	}
	public String getSocialId() {
		return socialId;
	}
	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}
	
	

}
