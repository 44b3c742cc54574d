/*
 * Pairs a catalog item id with how many of it a player holds, as in MainGameTest's inventory of
 * 500 of item 10.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

public class OwnedItem implements Serializable {

	/**
	 * A fixed serial id keeps instances readable after serialization, which lists of them go
	 * through when passed as Intent extras.
	 */
	private static final long serialVersionUID = 2305947109442384418L;

	private int itemId;
	private int quantity;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
