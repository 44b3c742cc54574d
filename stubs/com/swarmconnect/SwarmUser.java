// Stand-in for the Swarm SDK's user record (com.swarmconnect.SwarmUser).
package com.swarmconnect;

public class SwarmUser {
	public int userId;
	public String username;

	public SwarmUser(int userId, String username) {
		this.userId = userId;
		this.username = username;
	}
}
