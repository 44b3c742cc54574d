// Stand-in for the Swarm SDK's friend notification (com.swarmconnect.NotificationFriend).
package com.swarmconnect;

public class NotificationFriend extends SwarmNotification {
	public SwarmUser friend;
	public boolean accepted;

	public NotificationFriend(SwarmUser friend, boolean accepted) {
		this.type = NotificationType.FRIEND;
		this.friend = friend;
		this.accepted = accepted;
	}
}
