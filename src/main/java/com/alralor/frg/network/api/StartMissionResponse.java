/*
 * Serializable reply bundling a public address string, the player's state, a map name and the game
 * info, each set and read through plain accessors.
 */
package com.alralor.frg.network.api;

import java.io.Serializable;

public class StartMissionResponse implements Serializable {

	private static final long serialVersionUID = 6267238719052981736L;
	
	/**
	 * Held as an opaque string; nothing here parses or checks it.
	 */
	private String publicAddress;
	
	private Player player;
	
	private String mapName;
	
	private GameResponse gameInfo;
	
	
	
	
	public Player getPlayer() {
		return player;
	}
	
	public void setPlayer(Player player) {
		this.player = player;
	}
	
	
	public String getMapName() {
		return mapName;
	}
	
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	
	
	public GameResponse getGameInfo() {
		return gameInfo;
	}
	
	public void setGameInfo(GameResponse gameInfo) {
		this.gameInfo = gameInfo;
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}
	

}
