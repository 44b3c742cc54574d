package com.alralor.frg.network.api;

import java.util.List;

/**
 * The reply to a host's update: the clients waiting in its game.
 */
public class HostUpdateResponse {

	private List<ClientResponse> clients;

	public List<ClientResponse> getClients() {
		return clients;
	}

	public void setClients(List<ClientResponse> clients) {
		this.clients = clients;
	}
}
