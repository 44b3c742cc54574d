/*
 * Returns the id and key of a newly created game, plus a list of Item objects; the list stays null
 * until setItems is called, since neither constructor sets it.
 */
package com.alralor.frg.network.api;

import java.util.List;

public class GameCreatedResponse {
	
	private long gameId, gameKey;
	
	private List<Item> items;
	
	public GameCreatedResponse() {
	}
	
	public GameCreatedResponse(long gameId, long gameKey) {
		this.gameId = gameId;
		this.gameKey = gameKey;
	}
	
	public void setGameId(long gameId) {
		this.gameId = gameId;
	}
	
	public long getGameId() {
		return gameId;
	}

	public void setGameKey(long gameKey) {
		this.gameKey = gameKey;
	}

	public long getGameKey() {
		return gameKey;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
