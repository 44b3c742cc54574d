// Stand-in for the Swarm SDK's signed-in user (com.swarmconnect.SwarmActiveUser): friends, requests and cloud data kept in memory.
package com.swarmconnect;

import com.swarmconnect.delegates.SwarmNotificationDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwarmActiveUser extends SwarmUser {

	public static abstract class GotFriendsCB {
		public abstract void gotFriends(List<SwarmUser> friends, List<SwarmUser> requests);
	}

	public static abstract class GotCloudDataCB {
		public abstract void gotData(String data);
	}

	public static abstract class SaveCloudDataCB {
		public abstract void dataSaved();
	}

	public static abstract class FriendRequestCB {
		public abstract void requestSuccess(boolean success);
	}

	final Map<Integer, SwarmUser> friends = new LinkedHashMap<Integer, SwarmUser>();
	final Map<Integer, SwarmUser> friendRequests = new LinkedHashMap<Integer, SwarmUser>();
	private final Map<String, String> cloudData = new LinkedHashMap<String, String>();

	SwarmActiveUser(int userId, String username) {
		super(userId, username);
	}

	/** Adds users from "id:name,id:name". */
	void addUsers(Map<Integer, SwarmUser> to, String list) {
		for (String entry : list.split(",")) {
			String[] idName = entry.split(":", 2);
			if (idName[0].trim().length() > 0) {
				int id = Integer.parseInt(idName[0].trim());
				to.put(id, new SwarmUser(id, idName.length > 1 ? idName[1] : null));
			}
		}
	}

	/**
	 * Calls back at once, on the caller's thread, with copies of the in-memory maps; the Swarm SDK
	 * answers after a server reply.
	 */
	public synchronized void getFriends(GotFriendsCB cb) {
		cb.gotFriends(new ArrayList<SwarmUser>(friends.values()), new ArrayList<SwarmUser>(friendRequests.values()));
	}

	public void getFriendRequests(GotFriendsCB cb) {
		getFriends(cb);
	}

	/** With no other party to wait on, the other user accepts at once and the delegates hear of it. */
	public void addFriend(int id, FriendRequestCB cb) {
		SwarmUser friend;
		synchronized (this) {
			friend = friendRequests.remove(id);
			if (friend == null)
				friend = friends.containsKey(id) ? friends.get(id) : new SwarmUser(id, null);
			if (id != userId)
				friends.put(id, friend);
		}
		if (id != userId)
			for (SwarmNotificationDelegate d : Swarm.notificationDelegates)
				d.gotNotification(new NotificationFriend(friend, true));
		cb.requestSuccess(id != userId);
	}

	public void acceptFriendRequest(int id, FriendRequestCB cb) {
		boolean found;
		synchronized (this) {
			SwarmUser requester = friendRequests.remove(id);
			found = requester != null;
			if (found)
				friends.put(id, requester);
		}
		cb.requestSuccess(found);
	}

	public void deleteFriend(int id, FriendRequestCB cb) {
		boolean found;
		synchronized (this) {
			found = friendRequests.remove(id) != null | friends.remove(id) != null;
		}
		cb.requestSuccess(found);
	}

	public void getCloudData(String key, GotCloudDataCB cb) {
		String data;
		synchronized (this) {
			data = cloudData.get(key);
		}
		cb.gotData(data);
	}

	/**
	 * Kept only in this object's map, so it is gone with the process; the Swarm SDK keeps cloud
	 * data on its servers.
	 */
	public void saveCloudData(String key, String data, SaveCloudDataCB cb) {
		synchronized (this) {
			cloudData.put(key, data);
		}
		cb.dataSaved();
	}
}
