// Stand-in for the game host that runs an online mission: the project's GameServer and engine on this machine.
package matchmaker;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.alralor.frg.AndroidCallback;
import com.alralor.frg.AnimationDef;
import com.alralor.frg.Asteroid;
import com.alralor.frg.GameController;
import com.alralor.frg.GameMap;
import com.alralor.frg.GameObject;
import com.alralor.frg.MainGame;
import com.alralor.frg.ObstacleDef;
import com.alralor.frg.Particle;
import com.alralor.frg.Robot;
import com.alralor.frg.def.Powerup;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.level.MissionLevel;
import com.alralor.frg.network.Client;
import com.alralor.frg.network.Control;
import com.alralor.frg.network.GameServer;
import com.alralor.frg.network.GameState;
import com.alralor.frg.network.ItemHelper;
import com.alralor.frg.network.MatchMakerAnnouncer;
import com.alralor.frg.network.ServerCommunicator;
import com.alralor.frg.network.api.ClientResponse;
import com.alralor.frg.network.api.GameCreatedResponse;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.PlayerDescriptor;
import com.alralor.frg.network.api.PlayerGameResult;

import com.alralor.logging.LogUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Announces the mission's game, waits until its players are ready, latches it, then runs the
 * mission as a MissionLevel in a GameController, serving the players over UDP until the mission's
 * time or kills run out, and reports each player's result: the cash of the powerups grabbed and a
 * tenth of each enemy's life destroyed as XP.
 */
public class GameHost implements Runnable, AndroidCallback {
	static final int FRAME_MS = 33;

	/**
	 * Starts a host for each mission the API server stand-in starts, with the mission's map from the
	 * folder named by the setting gamehost.assets.
	 */
	public static class Launcher implements GameHostLauncher {
		@Override
		public void launch(MatchmakerServer server, Mission mission, short region, long token) {
			try {
				new GameHost(server, region, token, mission, new FileInputStream(
						System.getProperty("gamehost.assets", "src/main/assets") + "/" + mission.getMapName())).start();
			} catch (Exception e) {
				LogUtils.getLogger(GameHost.class).error("Unable to start a game host", e);
			}
		}
	}

	final GameServer server;
	final int mmUdpPort;
	final long token;
	final Mission mission;
	final InputStream mapIn;
	final HashMap<String, AnimationDef> animDefMap = new HashMap<String, AnimationDef>();

	final ArrayList<Client> clients = new ArrayList<Client>();
	final ArrayList<Robot> robots = new ArrayList<Robot>();
	final ArrayList<GameObject> aims = new ArrayList<GameObject>();
	final ArrayList<HashMap<Integer, Integer>> killsByDef = new ArrayList<HashMap<Integer, Integer>>();
	final ArrayList<int[]> ammo = new ArrayList<int[]>();
	int[] kills, deaths, cash, xp;
	GameController controller;
	MissionLevel level;

	public GameHost(MatchmakerServer mm, short region, long token, Mission mission, InputStream mapIn) throws Exception {
		this.server = new GameServer(mm.getHost(), mm.getPort(), GameServer.FRG_URL, mm.getUdpPort(), null, 0, region,
				mm.getHostSecret());
		this.mmUdpPort = mm.getUdpPort();
		this.token = token;
		this.mission = mission;
		this.mapIn = mapIn;
	}

	public void start() {
		new Thread(this, "GameHost").start();
	}

	@Override
	public void run() {
		try {
			GameCreatedResponse game = server.announceCreatedGame("Mission " + mission.getId(), 4, mmUdpPort, token, (byte) 0);
			MatchMakerAnnouncer announcer = server.createMatchMakerAnnouncer(mmUdpPort);
			new Thread(announcer).start();
			// A game nobody gets ready for is given up after five minutes.
			long giveUp = System.currentTimeMillis() + 300000;
			List<ClientResponse> status;
			do {
				Thread.sleep(250);
				status = server.getGameStatus();
			} while ((status == null || status.isEmpty() || !allReady(status)) && System.currentTimeMillis() < giveUp);
			announcer.quit = true;
			if (status != null && !status.isEmpty() && allReady(status)) {
				play(new ItemHelper(game.getItems()), server.latchGame());
			}
			server.delistGame();
		} catch (Exception e) {
			LogUtils.getLogger(GameHost.class).error("Game host stopped", e);
		} finally {
			server.dispose();
		}
	}

	static boolean allReady(List<ClientResponse> status) {
		for (ClientResponse c : status) {
			if (!c.isReady()) {
				return false;
			}
		}
		return true;
	}

	void play(ItemHelper itemHelper, List<PlayerDescriptor> latched) throws Exception {
		controller = new GameController(this, null, true, itemHelper);
		controller.map = GameMap.openMap(mapIn);
		level = new MissionLevel(mission);
		level.init(controller, animDefMap, 0, itemHelper);
		level.startLevel(controller.map);
		for (PlayerDescriptor pd : latched) {
			addPlayer(itemHelper, server.getPlayerInfo(pd.getPlayer().getId()).get(0));
		}
		controller.playerObj = robots.get(0);
		kills = new int[robots.size()];
		deaths = new int[robots.size()];
		cash = new int[robots.size()];
		xp = new int[robots.size()];
		// every client learns which robot is whose
		for (int i = 0; i < clients.size(); i++) {
			Client c = clients.get(i);
			byte[] name = c.name.getBytes();
			ByteBuffer b = ByteBuffer.allocate(4 + 8 + 1 + name.length + 3);
			b.putInt(robots.get(i).id).putLong(c.key).put((byte) name.length).put(name);
			b.put(c.robotDef).put(c.icon).put((byte) 1);
			for (Client to : clients) {
				to.addClientMappingChunk(b.array());
			}
		}
		ServerCommunicator comm = server.createUdpListener(clients);
		// The mission's clock starts once every player has joined, or after half a minute.
		long joinDeadline = System.currentTimeMillis() + 30000;
		while (!allJoined() && System.currentTimeMillis() < joinDeadline) {
			Thread.sleep(FRAME_MS);
			comm.receive();
		}
		SparseArray<Control> controls = new SparseArray<Control>();
		ArrayList<Robot> respawn = new ArrayList<Robot>();
		long endTime = mission.getMaxGameTime() * 1000L;
		long last = System.currentTimeMillis();
		boolean warned30 = false, warned10 = false;
		while (level.timeElapsed < endTime && (mission.getMaxKills() <= 0 || total(kills) < mission.getMaxKills())
				&& !allGone()) {
			Thread.sleep(FRAME_MS);
			long now = System.currentTimeMillis();
			long dt = now - last;
			last = now;
			comm.receive();
			// The engine's pools and scratch arrays are static, shared with any game in this process.
			synchronized (GameController.class) {
				for (int i = 0; i < clients.size(); i++) {
					Client c = clients.get(i);
					Robot r = robots.get(i);
					if (c.disconnect && !r.killMe) {
						r.killMe = true;
						level.removePlayerObject(r);
					}
					if (c.control != null && !r.killMe) {
						applyPending(c);
						controller.applyControls(r, aims.get(i), c.control);
						controls.put(r.id, c.control);
					}
				}
				controller.update(dt);
				level.update(dt);
				respawn.clear();
				controller.flushDeletedObjects(dt, false, respawn);
				for (Robot r : respawn) {
					int i = robots.indexOf(r);
					if (i >= 0 && !clients.get(i).disconnect) {
						placeRobot(r);
					}
				}
				GameState state = new GameState(64);
				state.storeObjects(controller.getLayers());
				state.storeObjects(controller.getBullets());
				comm.send(state, controls);
			}
			long left = endTime - level.timeElapsed;
			if (!warned30 && left <= 30000) {
				warned30 = true;
				for (Client c : clients) {
					c.add30SecondChunk();
				}
			}
			if (!warned10 && left <= 10000) {
				warned10 = true;
				for (Client c : clients) {
					c.add10SecondChunk();
				}
			}
		}
		int winner = leader();
		SparseIntArray scores = new SparseIntArray();
		for (int i = 0; i < robots.size(); i++) {
			scores.put(robots.get(i).id, kills[i]);
		}
		for (int n = 0; n < 5; n++) {
			comm.sendGameOver(clients.get(winner).key, scores);
			Thread.sleep(FRAME_MS);
		}
		ArrayList<PlayerGameResult> results = new ArrayList<PlayerGameResult>();
		for (int i = 0; i < clients.size(); i++) {
			PlayerGameResult result = new PlayerGameResult();
			result.setClientId((int) clients.get(i).key);
			result.setScore(killsByDef.get(i));
			result.setWinner(i == winner);
			result.setCashWon(cash[i]);
			result.setXpWon(xp[i]);
			result.setTimePlayedSeconds((int) (level.timeElapsed / 1000));
			result.setSurvivedToEnd(deaths[i] == 0 && !clients.get(i).disconnect);
			HashMap<Integer, Integer> currentAmmo = new HashMap<Integer, Integer>();
			int[] items = ammo.get(i);
			if (items[0] != 0) {
				currentAmmo.put(items[0], robots.get(i).item1Ammo);
			}
			if (items[1] != 0) {
				currentAmmo.put(items[1], robots.get(i).item2Ammo);
			}
			result.setCurrentAmmo(currentAmmo);
			results.add(result);
		}
		server.rewardPlayersAfterMission(mission.getId(), results);
	}

	void addPlayer(ItemHelper itemHelper, PlayerDescriptor pd) {
		Player p = pd.getPlayer();
		RobotDef def = itemHelper.getRobotDef(p.getEquipShip());
		Robot r = new Robot(0, 0, 0, Robot.PLAYER_ROBOT_MASK, def, animDefMap);
		r.weapons[0] = itemHelper.getWeaponDef(def.getPrimaryWeapon());
		r.weapons[1] = itemHelper.getWeaponDef(p.getEquipItem1());
		r.weapons[2] = itemHelper.getWeaponDef(p.getEquipItem2());
		if (pd.getInventory() != null) {
			for (OwnedItem item : pd.getInventory()) {
				if (item.getItemId() == p.getEquipItem1()) {
					r.item1Ammo = item.getQuantity();
				}
				if (item.getItemId() == p.getEquipItem2()) {
					r.item2Ammo = item.getQuantity();
				}
			}
		}
		r.setWeapon();
		GameObject aim = new GameObject(0, 0, 32, 32, GameObject.PLAYER_TARGET, animDefMap);
		r.defaultTarget = aim;
		Client c = new Client(p.getName(), p.getId(), null, 0, new Boolean[3]);
		c.robotDef = (byte) p.getEquipShip();
		clients.add(c);
		robots.add(r);
		aims.add(aim);
		killsByDef.add(new HashMap<Integer, Integer>());
		ammo.add(new int[] { p.getEquipItem1(), p.getEquipItem2() });
		placeRobot(r);
		r.initTurrets(controller);
	}

	void placeRobot(Robot r) {
		MainGame.FPoint spawn = level.getNextPlayerSpawnPoint();
		r.x = spawn.x;
		r.y = spawn.y;
		r.killMe = false;
		r.reinitWithDef();
		controller.addGameObject(r);
		if (!level.allPlayers.contains(r)) {
			level.addPlayerObject(r);
		}
	}

	void applyPending(Client c) {
		Control control = c.control;
		if (c.pendingFiring != Client.NO_PRESS_STATUS) {
			control.playerFire = c.pendingFiring == Client.PRESS_STATUS_ON;
			c.pendingFiring = Client.NO_PRESS_STATUS;
		}
		if (c.pendingBoost != Client.NO_PRESS_STATUS) {
			control.playerBoost = c.pendingBoost == Client.PRESS_STATUS_ON;
			c.pendingBoost = Client.NO_PRESS_STATUS;
		}
		if (c.pendingItem1Pressed == Client.PRESS_STATUS_ON) {
			control.item1Pressed = true;
		}
		if (c.pendingItem2Pressed == Client.PRESS_STATUS_ON) {
			control.item2Pressed = true;
		}
		c.pendingItem1Pressed = Client.NO_PRESS_STATUS;
		c.pendingItem2Pressed = Client.NO_PRESS_STATUS;
		if (c.pendingDisableBoost) {
			control.playerDisableBoost = true;
			c.pendingDisableBoost = false;
		}
	}

	boolean allJoined() {
		for (Client c : clients) {
			if (c.preferredAddress == null) {
				return false;
			}
		}
		return true;
	}

	boolean allGone() {
		for (Client c : clients) {
			if (!c.disconnect) {
				return false;
			}
		}
		return true;
	}

	static int total(int[] values) {
		int sum = 0;
		for (int v : values) {
			sum += v;
		}
		return sum;
	}

	int leader() {
		int best = 0;
		for (int i = 1; i < kills.length; i++) {
			if (kills[i] > kills[best]) {
				best = i;
			}
		}
		return best;
	}

	void toAll(BiConsumer<Client, byte[]> chunk, ByteBuffer data) {
		for (Client c : clients) {
			chunk.accept(c, data.array());
		}
	}

	@Override
	public void robotDied(int killerId, Robot destroyed) {
		int killer = -1;
		for (int i = 0; i < robots.size(); i++) {
			if (robots.get(i).id == killerId) {
				killer = i;
			}
			if (robots.get(i) == destroyed) {
				deaths[i]++;
			}
		}
		if (killer >= 0 && destroyed.playerGroup == Robot.ENEMY_AI_MASK) {
			kills[killer]++;
			xp[killer] += destroyed.def.maxLife / 10;
			HashMap<Integer, Integer> byDef = killsByDef.get(killer);
			Integer n = byDef.get(destroyed.def.id);
			byDef.put(destroyed.def.id, n == null ? 1 : n + 1);
		}
		toAll(Client::addRobotDeathChunk, ByteBuffer.allocate(20).putInt(killerId).putInt(destroyed.id)
				.putInt(robots.get(leader()).id).putInt((int) destroyed.x).putInt((int) destroyed.y));
	}

	@Override
	public void asteroidDestroyed(Asteroid destroyed) {
		if (destroyed.asteroidType == ObstacleDef.EC_SMALL_ASTEROID_01) {
			level.incrementSmallAsteroidsDestroyed();
		}
	}

	@Override
	public void powerupDropped(Particle p) {
		toAll(Client::addPowerupDroppedChunk, ByteBuffer.allocate(20).putInt(p.def.id).putFloat(p.x).putFloat(p.y)
				.putFloat(p.origVecX).putFloat(p.origVecY));
	}

	@Override
	public void powerupGrabbed(GameObject grabber, Particle powerupParticle) {
		powerupParticle.killMe = true;
		int i = robots.indexOf(grabber);
		if (i >= 0 && powerupParticle.def == Powerup.CASH) {
			cash[i] += 10;
		} else if (i >= 0 && powerupParticle.def == Powerup.GEM) {
			cash[i]++;
		}
	}

	@Override
	public void robotTeleported(Robot target) {
		toAll(Client::addTeleportedChunk, ByteBuffer.allocate(12).putInt(target.id).putFloat(target.x).putFloat(target.y));
	}

	@Override
	public void autoHealthBoost(int tierIndex, Robot r) {
		r.currentLife = (short) (r.def.maxLife * (tierIndex + 1) / 3);
		toAll(Client::addAutoHealthBoost, ByteBuffer.allocate(4).putInt(r.id));
	}

	@Override
	public HashMap<String, AnimationDef> getAnimDefMap() {
		return animDefMap;
	}

	@Override public void playerLost() { }
	@Override public void explosion() { }
	@Override public void playerHit() { }
	@Override public void playerHitSomething() { }
	@Override public void energyShieldHit() { }
	@Override public void spentAmmo(Robot source) { }
	@Override public void superAnimation() { }
	@Override public void notifyNewEnemies() { }
	@Override public void flagScored(int scorerId, int flagId) { }
	@Override public void flagCaptured(int capturerId, int flagId) { }
	@Override public void playSound(int sound, int channel) { }
}
