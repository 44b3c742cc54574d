// Stand-in for the Swarm SDK's notification (com.swarmconnect.SwarmNotification).
package com.swarmconnect;

public class SwarmNotification {
	public enum NotificationType { FRIEND }

	public NotificationType type;
}
