/*
 * Describes one item loaded from a database row: two cost values, a type, a minimum level, name
 * and description keys, two image names, quantity settings, a priority, extra JSON text, and
 * active and equippable flags. Items sort by type and then by priority, so a sorted list keeps
 * items of one type together.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Item implements Serializable, Comparable<Item> {
	
	/**
	 * Values stored in itemType; compareTo orders by this number, so type 0 sorts before 1, then
	 * 2, then 3.
	 */
	public static final int TYPE_VEHICLE = 0;
	public static final int TYPE_WEAPON = 1;
	public static final int TYPE_CONVERSION = 2;
	public static final int TYPE_ABILITY = 3;
	
	private static final long serialVersionUID = 4440383757001033956L;
	
	private int id, cost, premiumCost, itemType, minLevel, 
					quantityPerUnit, maxQuantity, priority;
	
	private String nameKey, descriptionKey, storeImageName, gameImageName, extJson;
	
	private boolean active, equippable;
	
	public Item() {
	}
	
	/**
	 * Reads the current row of rs by column name, so column order in the query does not matter,
	 * but an absent column name makes the getter throw SQLException; SQL NULL becomes 0 for ints,
	 * false for booleans and null for strings.
	 */
	public Item(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		cost = rs.getInt("cost");
		premiumCost = rs.getInt("premium_cost");
		itemType = rs.getInt("item_type");
		minLevel = rs.getInt("min_level");
		nameKey = rs.getString("name_key");
		descriptionKey = rs.getString("description_key");
		storeImageName = rs.getString("store_image_name");
		gameImageName = rs.getString("game_image_name");
		quantityPerUnit = rs.getInt("quantity_per_unit");
		maxQuantity = rs.getInt("max_quantity");
		active = rs.getBoolean("active");
		priority = rs.getInt("priority");
		extJson = rs.getString("ext_json");
		equippable = rs.getBoolean("equippable");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getPremiumCost() {
		return premiumCost;
	}

	public void setPremiumCost(int premiumCost) {
		this.premiumCost = premiumCost;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public String getStoreImageName() {
		return storeImageName;
	}

	public void setStoreImageName(String storeImageName) {
		this.storeImageName = storeImageName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		this.descriptionKey = descriptionKey;
	}

	public String getGameImageName() {
		return gameImageName;
	}

	public void setGameImageName(String gameImageName) {
		this.gameImageName = gameImageName;
	}

	public int getQuantityPerUnit() {
		return quantityPerUnit;
	}

	public void setQuantityPerUnit(int quantityPerUnit) {
		this.quantityPerUnit = quantityPerUnit;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	@Override
	public int compareTo(Item item) {
		// Compares itemType first and priority only on a tie: a weapon with priority 1 against a
		// vehicle with priority 9 gives 1, and two weapons with priorities 2 and 5 give -1; a null
		// item throws NullPointerException.
		return getItemType() < item.getItemType() ? -1 : getItemType() > item.getItemType() ? 1
				: getPriority() < item.getPriority() ? -1 : getPriority() > item.getPriority() ? 1 : 0;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getExtJson() {
		return extJson;
	}

	public void setExtJson(String extJson) {
		this.extJson = extJson;
	}

	public boolean isEquippable() {
		return equippable;
	}

	public void setEquippable(boolean equippable) {
		this.equippable = equippable;
	}
}
