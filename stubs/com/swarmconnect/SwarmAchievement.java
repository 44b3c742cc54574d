// Stand-in for the Swarm SDK's achievements (com.swarmconnect.SwarmAchievement): the ids the game unlocks, kept in memory.
package com.swarmconnect;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SwarmAchievement {

	public static abstract class GotAchievementsMapCB {
		public abstract void gotMap(Map<Integer, SwarmAchievement> achievements);
	}

	private static final int[] IDS = { 982, 983, 985, 986, 987, 988 };
	private static Map<Integer, SwarmAchievement> achievements;

	public final int id;
	public boolean unlocked;

	SwarmAchievement(int id) {
		this.id = id;
	}

	public static void getAchievementsMap(GotAchievementsMapCB cb) {
		synchronized (SwarmAchievement.class) {
			if (achievements == null) {
				achievements = new LinkedHashMap<Integer, SwarmAchievement>();
				for (int id : IDS)
					achievements.put(id, new SwarmAchievement(id));
			}
		}
		cb.gotMap(achievements);
	}

	/**
	 * Only sets the flag and logs it, where the Swarm SDK's unlock reports the achievement to
	 * Swarm's servers.
	 */
	public void unlock() {
		unlocked = true;
		Log.i("Swarm", "Achievement " + id + " unlocked");
	}
}
