/*
 * Serializable summary of one game: id, name, player limit and current count, game type, and
 * external and internal address and port. It is built either field by field or from a Game, whose
 * two addresses are turned into strings.
 */
package com.alralor.frg.network.api;

import com.alralor.frg.network.Game;

import java.io.Serializable;

public class GameResponse implements Serializable {
	
	private static final long serialVersionUID = -8530366201196859692L;

	private long id;
	
	private int maxPlayers;
	
	private int currentPlayers;
	
	private String name, externalAddress, internalAddress;
	
	private int externalPort, internalPort, gameType;
	
	public GameResponse() {
	}
	
	/**
	 * Copies public fields of the Game, taking numPlayers as currentPlayers and privateAddr and
	 * privatePort as the internal pair, while gameType comes from the caller; a null externalAddr
	 * or privateAddr throws NullPointerException at getHostAddress.
	 */
	public GameResponse(Game g, int gameType) {
		this(g.id, g.name, g.maxPlayers, g.numPlayers, gameType, g.externalAddr.getHostAddress(), g.externalPort,
				g.privateAddr.getHostAddress(), g.privatePort);
	}
	
	/**
	 * The parameter order differs from the field order: gameType comes after currentPlayers and
	 * before externalAddress, and the delegating constructor above passes its arguments in that
	 * order.
	 */
	public GameResponse(long id, String name, int maxPlayers, int currentPlayers, int gameType, String externalAddress,
			int externalPort, String internalAddress, int internalPort) {
		
		setId(id);
		setName(name);
		setMaxPlayers(maxPlayers);
		setCurrentPlayers(currentPlayers);
		setGameType(gameType);
		setExternalAddress(externalAddress);
		setExternalPort(externalPort);
		setInternalAddress(internalAddress);
		setInternalPort(internalPort);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public void setCurrentPlayers(int currentPlayers) {
		this.currentPlayers = currentPlayers;
	}

	public int getCurrentPlayers() {
		return currentPlayers;
	}

	public void setGameType(int gameType) {
		this.gameType = gameType;
	}

	public int getGameType() {
		return gameType;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setInternalAddress(String internalAddress) {
		this.internalAddress = internalAddress;
	}

	public String getInternalAddress() {
		return internalAddress;
	}

	public void setInternalPort(int internalPort) {
		this.internalPort = internalPort;
	}

	public int getInternalPort() {
		return internalPort;
	}

}
