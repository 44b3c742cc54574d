// Stand-in for the Swarm SDK's entry point (com.swarmconnect.Swarm): signs in one local user, no network.
package com.swarmconnect;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.swarmconnect.delegates.SwarmLoginListener;
import com.swarmconnect.delegates.SwarmNotificationDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local user's id and name come from the system properties swarm.userId and swarm.username
 * (defaults 1 and "Pilot"); swarm.friends and swarm.friendRequests list other users as "id:name,...".
 */
public class Swarm {
	private static final String LOG_TAG = "Swarm";

	public static SwarmActiveUser user;

	static final List<SwarmNotificationDelegate> notificationDelegates = new CopyOnWriteArrayList<SwarmNotificationDelegate>();

	private static SwarmLoginListener loginListener;

	public static void init(Activity activity, int appId, String appKey, SwarmLoginListener listener) {
		loginListener = listener;
		// Signing in finishes after init returns, as it would once a server answered.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				showLogin();
			}
		});
	}

	public static boolean isLoggedIn() {
		return user != null;
	}

	public static void addNotificationDelegate(SwarmNotificationDelegate delegate) {
		notificationDelegates.add(delegate);
	}

	/** Signs the local user in when nobody is, and tells the login listener. */
	public static void showLogin() {
		if (user == null) {
			if (loginListener != null)
				loginListener.loginStarted();
			user = new SwarmActiveUser(Integer.parseInt(System.getProperty("swarm.userId", "1").trim()),
					System.getProperty("swarm.username", "Pilot"));
			user.addUsers(user.friends, System.getProperty("swarm.friends", ""));
			user.addUsers(user.friendRequests, System.getProperty("swarm.friendRequests", ""));
			Log.i(LOG_TAG, "Signed in as " + user.username + " (" + user.userId + ")");
		}
		if (loginListener != null)
			loginListener.userLoggedIn(user);
	}

	public static void showDashboard() {
		Log.i(LOG_TAG, "Dashboard for " + (user == null ? "nobody" : user.username) + " (no dashboard in this stand-in)");
	}

	public static void showLeaderboards() {
		Log.i(LOG_TAG, "Leaderboards (no leaderboards in this stand-in)");
	}
}
