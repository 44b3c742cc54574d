package com.alralor.frg.network.api;

import java.util.List;

/**
 * A player's loadout as a game host gets it: the player (with the equipped ship and items) and
 * their inventory.
 */
public class PlayerDescriptor {

	private Player player;
	private List<OwnedItem> inventory;

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public List<OwnedItem> getInventory() {
		return inventory;
	}

	public void setInventory(List<OwnedItem> inventory) {
		this.inventory = inventory;
	}
}
