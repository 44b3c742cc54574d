// Stand-in hook: how the API server stand-in (MatchmakerServer) gets a game host started for a mission.
package matchmaker;

import com.alralor.frg.network.api.Mission;

/**
 * Called by MatchmakerServer.startMission when no open game of that mission and region exists. The
 * launcher must return at once and start the host on its own thread; the host then announces itself
 * with mm/notifyGameCreated, passing {@code token} (GameServer.announceCreatedGame's token) and
 * signing with {@code server.getHostSecret()} as player id 0. Set it with
 * MatchmakerServer.setGameHostLauncher.
 */
public interface GameHostLauncher {
	void launch(MatchmakerServer server, Mission mission, short region, long token);
}
