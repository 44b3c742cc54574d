/*
 * Bundles a list of ClientResponse entries with game-ready and accepted flags and an optional
 * current Player into one response; unlike ClientResponse, it does not implement Serializable.
 */
package com.alralor.frg.network.api;

import java.util.List;

public class ClientUpdateResponse {
	
	private boolean gameReady, accepted;
	
	private List<ClientResponse> clients;
	
	private Player currentPlayer;
	
	public ClientUpdateResponse() {
	}
	
	/**
	 * currentPlayer is not a parameter and stays null until setCurrentPlayer is called; the
	 * clients list is stored as given, so later changes the caller makes to it show through here.
	 */
	public ClientUpdateResponse(boolean gameReady, boolean accepted, List<ClientResponse> clients) {
		setGameReady(gameReady);
		setAccepted(accepted);
		setClients(clients);
	}
	
	public void setGameReady(boolean gameReady) {
		this.gameReady = gameReady;
	}
	
	public boolean isGameReady() {
		return gameReady;
	}
	
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
	
	public boolean isAccepted() {
		return accepted;
	}
	
	public void setClients(List<ClientResponse> clients) {
		this.clients = clients;
	}
	
	public List<ClientResponse> getClients() {
		return clients;
	}

	@Override
	public String toString() {
		return "ClientUpdateResponse [gameReady=" + gameReady + ", accepted=" + accepted + ", clients=" + clients
				+ ", currentPlayer=" + currentPlayer + "]";
	}
	
	public Player getCurrentPlayer() {
		return currentPlayer;
	}
	
	public void setCurrentPlayer(Player currentPlayer) {
		this.currentPlayer = currentPlayer;
	}

}
