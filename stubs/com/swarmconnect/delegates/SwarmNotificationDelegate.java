// Stand-in for the Swarm SDK's notification delegate (com.swarmconnect.delegates.SwarmNotificationDelegate).
package com.swarmconnect.delegates;

import com.swarmconnect.SwarmNotification;

public interface SwarmNotificationDelegate {
	boolean gotNotification(SwarmNotification notification);
}
