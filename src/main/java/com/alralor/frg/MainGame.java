/*
 * Runs one game session on a loop thread that calls step about every 16 ms under lock; onResume
 * starts that thread and onPause stops and joins it. onCreate builds the player robot from the
 * intent's inventory, then the level, map, sound and touch input. Offline, step simulates locally
 * and ends on the tutorial's finish or on the player's death. Online, the communicator is built
 * once the game client connects, each frame swaps state with the host, and host objects arrive
 * through the Callback methods. Engine callbacks drive vibration, sound, cash and messages, and
 * every view change is posted to the UI thread.
 */
package com.alralor.frg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.def.Powerup;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.level.Level;
import com.alralor.frg.level.LevelManifest;
import com.alralor.frg.level.MissionLevel;
import com.alralor.frg.level.Tutorial;
import com.alralor.frg.network.ClientCommunicator;
import com.alralor.frg.network.Control;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.ItemHelper;
import com.alralor.frg.network.NetDataGraph;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The in-game screen for the tutorial, survival and online missions: builds the engine's objects
 * from the intent's items, runs them on a loop thread and shows the level's messages and result.
 * Online, the game host's state comes in and the controls go out through a ClientCommunicator.
 */
public class MainGame extends BaseGameActivity implements AndroidCallback, ClientCommunicator.Callback {

	/**
	 * Mutable float pair; the level hands out spawn points as these, and moveToSpawnPoint copies
	 * them into a robot.
	 */
	public static class FPoint {
		public float x, y;

		public FPoint() {
		}

		public FPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private static final String LOG_TAG = MainGame.class.getSimpleName();
	static final String TUTORIAL = "com.alralor.erncon.MainGame.Tutorial";
	static final String SELECTED_MISSION = "com.alralor.frg.MainGame.SelectedMissionDef";
	/**
	 * Result extras that stepOnline sets when the host ends the game: the wall-clock end time in
	 * milliseconds and the list of the other clients' keys.
	 */
	static final String END_GAME_TIME = "com.alralor.frg.MainGame.EndGameTime";
	static final String MET_PLAYERS = "com.alralor.erncon.MainGame.MetPlayers";
	/**
	 * Sleep between frames, in milliseconds, for roughly 60 steps a second; each step still gets
	 * the measured elapsed time.
	 */
	static final int FRAME_TIME = 16;

	/**
	 * The loop thread holds this for a whole frame, and onGameClientConnected takes it to publish
	 * cc.
	 */
	final Object lock = new Object();
	final HashMap<String, AnimationDef> animDefMap = new HashMap<String, AnimationDef>();
	final Control control = new Control();
	/**
	 * flushDeletedObjects fills this only in the tutorial; step puts each robot back and clears
	 * the list in the same frame.
	 */
	final ArrayList<Robot> respawnPlayers = new ArrayList<Robot>();
	ItemHelper itemHelper;
	GameController controller;
	Level level;
	/**
	 * Online, adoptPlayer replaces this once the host names our robot, and updates the level and
	 * controller.playerObj along with it.
	 */
	Robot playerObj;
	/**
	 * Starts on the player and goes with the controls to applyControls each frame; it is the
	 * player's default target and passes to an adopted robot.
	 */
	GameObject aimTarget;
	TouchControl touchControl;
	boolean tutorial;
	boolean online;
	/**
	 * Null until onGameClientConnected succeeds; stepOnline skips frames until then.
	 */
	ClientCommunicator cc;
	/**
	 * Once true, step returns at once and onResume starts no new thread.
	 */
	boolean gameOver;
	/**
	 * -1 matches no stage, so the first tutorial frame always shows its text.
	 */
	int tutorialStage = -1;
	/**
	 * Gains 10 per cash powerup and 1 per gem; survival's summary shows it.
	 */
	int cash;
	SoundPool soundPool;
	Vibrator vibrator;
	TextView messageView;
	TextView tutorialView;
	GLSurfaceView surfaceView;
	private GameThread thread;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_game);
		messageView = (TextView) findViewById(R.id.MessageText);
		tutorialView = (TextView) findViewById(R.id.TutorialMessage);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Intent intent = getIntent();
		tutorial = intent.getBooleanExtra(TUTORIAL, false);
		// Online mode depends only on whether the client key extra is present, not on its value.
		online = intent.hasExtra(OnlineGame.CLIENT_KEY);

		itemHelper = new ItemHelper((List<Item>) intent.getSerializableExtra(OnlineGame.ITEMS_LIST));
		Particle.initPools();
		Bullet.initPools();
		playerObj = createPlayer(GameClient.getCurrentPlayer(), (List<OwnedItem>) intent.getSerializableExtra(OnlineGame.INVENTORY_LIST));
		controller = new GameController(this, playerObj, true, itemHelper);
		try {
			// The level is the intent's mission online, else the tutorial, else the first level in
			// the manifest. If building it or opening its map throws, the activity finishes and
			// onCreate returns before anything below is set up.
			level = online ? new MissionLevel((Mission) intent.getSerializableExtra(SELECTED_MISSION))
					: tutorial ? new Tutorial() : LevelManifest.LEVEL_LIST.valueAt(0).newInstance();
			controller.map = GameMap.openMap(getAssets().open(level.getMapName()));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to load the level", e);
			finish();
			return;
		}
		// init hands the level the controller, the animation map and the item helper before the
		// player is registered and the level started.
		level.init(controller, animDefMap, 0, itemHelper);
		level.addPlayerObject(playerObj);
		if (online) {
			// The host places every object; the player's robot is the host's once it is named ours.
			level.setIgnoreLegacyMapObjects(true);
			NetDataGraph.setItemHelper(itemHelper);
			startGameClient();
		}
		level.startLevel(controller.map);
		// Survival places the player itself; other levels use the map's player spawn points.
		if (tutorial) {
			moveToSpawnPoint(playerObj);
		}
		// Online, the local robot never enters the controller; the host's robot takes its place
		// through adoptPlayer.
		if (!online) {
			controller.addGameObject(playerObj);
			playerObj.initTurrets(controller);
		}
		// A 32 by 32 object at the player's position, added to the controller like any other
		// object.
		aimTarget = new GameObject(playerObj.x, playerObj.y, 32, 32, GameObject.PLAYER_TARGET, animDefMap);
		controller.addGameObject(aimTarget);
		playerObj.defaultTarget = aimTarget;

		// Sounds load only when sound is on, default true, into a pool of up to 8 streams.
		// Otherwise soundPool stays null and playSound does nothing.
		if (prefs.getBoolean(Options.SOUND_TOGGLE, true)) {
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			for (WeaponDef wDef : itemHelper.getAllWeapons()) {
				wDef.soundHandle = loadSound(wDef.soundName);
			}
		}
		if (prefs.getBoolean(Options.VIBRATE_TOGGLE, true)) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Uses on-screen sticks when on-screen controls are enabled (default true), else single
		// touch; the stick version also learns the ship's fighter type.
		touchControl = TouchControl.getTouchControl(this, prefs.getBoolean(Options.DISPLAY_ONSCREEN_CONTROLS, true)
				? TouchControl.MULTI_TOUCH_STICKS : TouchControl.SINGLE_TOUCH);
		if (touchControl instanceof OnScreenControl) {
			((OnScreenControl) touchControl).fighterType = playerObj.def.fighter;
		}
		surfaceView = (GLSurfaceView) findViewById(R.id.surface_view);
		surfaceView.setRenderer(new PlainRenderer(this));
		// Every touch is consumed and written into the shared control, which the loop thread reads
		// in applyControls.
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchControl.handleTouch(event, playerObj, control);
				return true;
			}
		});
	}

	@Override
	protected void onGameClientConnected() {
		super.onGameClientConnected();
		// Can run more than once; offline games, and games whose communicator already exists,
		// return here.
		if (!online || cc != null) {
			return;
		}
		final Intent intent = getIntent();
		final Player player = GameClient.getCurrentPlayer();
		try {
			// Missing key extras fall back to 0 and missing ports to 0. The host gets its external
			// and private address, and the join sends the equipped ship as a byte, the control
			// mode and the player name.
			final ClientCommunicator comm = new ClientCommunicator(intent.getLongExtra(OnlineGame.CLIENT_KEY, 0),
					intent.getLongExtra(OnlineGame.HOST_KEY, 0),
					InetAddress.getByName(intent.getStringExtra(OnlineGame.HOST_EXTERNAL_IP_ADDRESS)), intent.getIntExtra(OnlineGame.HOST_EXTERNAL_PORT, 0),
					InetAddress.getByName(intent.getStringExtra(OnlineGame.HOST_PRIVATE_IP_ADDRESS)), intent.getIntExtra(OnlineGame.HOST_PRIVATE_PORT, 0),
					gc.getUdpSocket(), (byte) player.getEquipShip(), touchControl instanceof OnScreenControl, player.getName());
			comm.setCallback(this);
			// Published under lock, so a running step sees either null or the fully set-up
			// communicator.
			synchronized (lock) {
				cc = comm;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to reach the game host", e);
			// If a host address cannot be resolved or the communicator cannot be built, the game
			// screen closes.
			finish();
		}
	}

	/**
	 * The player flies the equipped ship with its primary weapon; the two equipped items are
	 * weapons 1 and 2 with the owned quantity as ammo, and owned health items are its boosts.
	 */
	Robot createPlayer(Player player, List<OwnedItem> inventory) {
		// Starts at the origin; the level, moveToSpawnPoint or the host positions it later.
		final Robot r = new Robot(0, 0, 0, Robot.PLAYER_ROBOT_MASK, itemHelper.getRobotDef(player.getEquipShip()), animDefMap);
		r.playerRobot = true;
		r.weapons[0] = itemHelper.getWeaponDef(r.def.getPrimaryWeapon());
		r.weapons[1] = itemHelper.getWeaponDef(player.getEquipItem1());
		r.weapons[2] = itemHelper.getWeaponDef(player.getEquipItem2());
		r.setWeapon();
		// Each owned item is checked against both equipped slots and the three health names, so
		// one item can set several fields. A later duplicate overwrites the quantity, and an item
		// unknown to the helper matches no health tier.
		for (OwnedItem oi : inventory) {
			if (oi.getItemId() == player.getEquipItem1()) {
				r.item1Ammo = oi.getQuantity();
			}
			if (oi.getItemId() == player.getEquipItem2()) {
				r.item2Ammo = oi.getQuantity();
			}
			final Item item = itemHelper.getItem(oi.getItemId());
			final String key = item == null ? null : item.getNameKey();
			if ("item_Health01Name".equals(key)) {
				r.healthBoost1 = oi.getQuantity();
			} else if ("item_Health02Name".equals(key)) {
				r.healthBoost2 = oi.getQuantity();
			} else if ("item_Health03Name".equals(key)) {
				r.healthBoost3 = oi.getQuantity();
			}
		}
		return r;
	}

	/**
	 * Only x and y change; other motion state stays as it was.
	 */
	void moveToSpawnPoint(Robot r) {
		final FPoint p = level.getNextPlayerSpawnPoint();
		r.x = p.x;
		r.y = p.y;
	}

	/**
	 * Returns 0 when there is no name or the asset is missing, and playSound skips 0, so that
	 * weapon stays silent. Only called after soundPool is created.
	 */
	int loadSound(String name) {
		if (name == null) {
			return 0;
		}
		try {
			return soundPool.load(getAssets().openFd(name), 1);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Missing sound " + name);
			return 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EntryPoint.gameActive = true;
		surfaceView.onResume();
		// Starts a new loop thread only if none is running, the game is not over and a level was
		// built; after a pause, a fresh thread picks up stepping.
		if (!gameOver && thread == null && level != null) {
			thread = new GameThread();
			thread.start();
		}
	}

	@Override
	protected void onPause() {
		// Stops and joins the thread before the GL view pauses, so no step runs while paused;
		// clearing thread lets onResume make a new one.
		if (thread != null) {
			thread.running = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				// the thread stops at its next frame
			}
			thread = null;
		}
		surfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EntryPoint.gameActive = false;
		if (soundPool != null) {
			soundPool.release();
		}
	}

	class GameThread extends Thread {
		volatile boolean running = true;

		@Override
		public void run() {
			long last = SystemClock.uptimeMillis();
			while (running) {
				final long now = SystemClock.uptimeMillis();
				// Elapsed time is capped at 100 ms, so after a stall the simulation advances at
				// most 100 ms in one step; a 250 ms gap counts as 100.
				step(Math.min(now - last, 100));
				last = now;
				try {
					// The sleep is fixed, so a frame lasts FRAME_TIME plus the step's own cost.
					Thread.sleep(FRAME_TIME);
				} catch (InterruptedException e) {
					// An interrupt ends the loop at once.
					return;
				}
			}
		}
	}

	/**
	 * One frame: controls, objects, level, deferred deaths (the tutorial respawns its player),
	 * then the tutorial's instruction and the end check.
	 */
	void step(long timeDelta) {
		synchronized (lock) {
			if (gameOver) {
				return;
			}
			if (online) {
				stepOnline(timeDelta);
				return;
			}
			// Controls go in before the update so the frame uses this input. Deletions are flushed
			// after both updates, so objects that die this frame are removed, and in the tutorial
			// robots to bring back are collected into respawnPlayers.
			controller.applyControls(playerObj, aimTarget, control);
			controller.update(timeDelta);
			level.update(timeDelta);
			controller.flushDeletedObjects(timeDelta, false, tutorial ? respawnPlayers : null);
			for (Robot r : respawnPlayers) {
				moveToSpawnPoint(r);
				// killMe is cleared so the next flush does not remove the re-added robot again.
				r.killMe = false;
				r.currentLife = r.def.maxLife;
				r.energy = r.def.maxEnergy;
				r.showTeleport = true;
				controller.addGameObject(r);
				showMessage(getString(R.string.RespawnMessage));
			}
			// Cleared after re-adding, so each death respawns a robot once.
			respawnPlayers.clear();
			if (tutorial) {
				// Text is posted only when the stage changes, and the stage indexes TutorialText,
				// so it must stay within that array.
				final int stage = ((Tutorial) level).getTutorialProgress();
				if (stage != tutorialStage) {
					tutorialStage = stage;
					final String text = getResources().getStringArray(R.array.TutorialText)[stage];
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tutorialView.setText(text);
							tutorialView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			// The tutorial ends only when the level reports finished, since its player respawns;
			// other offline levels end when the player's robot is marked for deletion.
			gameOver = tutorial ? level.isFinished() : playerObj.killMe;
			if (gameOver) {
				// showResult builds a dialog, so it is posted to the UI thread; gameOver already
				// blocks further steps meanwhile.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResult();
					}
				});
			}
		}
	}

	/**
	 * An online frame: the host's state and messages in, the controls out, then the local
	 * simulation. The host's game over returns the end time and the other players met.
	 */
	void stepOnline(long timeDelta) {
		// Frames before the communicator exists are skipped, so nothing is simulated while
		// connecting.
		if (cc == null) {
			return;
		}
		// The engine's pools and scratch arrays are static, shared with a host in this process.
		synchronized (GameController.class) {
			// Receive comes first, so controls apply against the host's latest state, then the
			// local controls go out. A network error is only logged and the frame still simulates.
			try {
				cc.receiveNetwork();
				controller.applyControls(playerObj, aimTarget, control);
				cc.sendNetwork(control);
			} catch (IOException e) {
				Log.w(LOG_TAG, "Network error", e);
			}
			controller.update(timeDelta);
			controller.flushDeletedObjects(timeDelta, false, null);
		}
		// On the host's game over, every client key other than ours becomes a met player, narrowed
		// to int. The result carries the wall-clock end time, and the activity finishes on the UI
		// thread.
		if (cc.gameOver) {
			gameOver = true;
			final ArrayList<Integer> metPlayers = new ArrayList<Integer>();
			for (int i = 0; i < cc.clientLookup.size(); i++) {
				if (!cc.key.equals(cc.clientLookup.valueAt(i))) {
					metPlayers.add(cc.clientLookup.valueAt(i).intValue());
				}
			}
			setResult(RESULT_OK, new Intent().putExtra(END_GAME_TIME, System.currentTimeMillis())
					.putExtra(MET_PLAYERS, metPlayers));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}

	/**
	 * Callable from any thread: the text is set on the UI thread, and each message replaces the
	 * one before.
	 */
	void showMessage(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageView.setText(text);
			}
		});
	}

	/**
	 * The tutorial's end leads on to the shop with its instructions; survival's summary returns to
	 * the survival list.
	 */
	void showResult() {
		final Dialog d = new Dialog(this, R.style.CustomDialogTheme);
		d.setCancelable(false);
		if (tutorial) {
			d.setContentView(R.layout.tutorial_complete);
		} else {
			d.setContentView(R.layout.level_summary);
			// Hits come from the controller's per-weapon-id table and shots from the robot's
			// per-slot counters, across the three slots; empty slots add to neither.
			int hits = 0, shots = 0, kills = 0;
			for (int i = 0; i < 3; i++) {
				if (playerObj.weapons[i] != null) {
					hits += controller.hits.get(playerObj.weapons[i].getId());
					shots += playerObj.numShots[i];
				}
			}
			for (int i = 0; i < controller.kills.size(); i++) {
				kills += controller.kills.valueAt(i);
			}
			// timeElapsed is in milliseconds; 125500 gives 2 minutes and 5.5 seconds. Accuracy is
			// a whole percent, 0 with no shots: 7 hits in 20 shots gives 35.
			final long seconds = level.timeElapsed / 1000;
			((TextView) d.findViewById(R.id.LevelSummaryTitle)).setText(R.string.survival_01Name);
			((TextView) d.findViewById(R.id.WinnerMessage)).setText(getString(R.string.TimeFormat, seconds / 60, (level.timeElapsed % 60000) / 1000f)
					+ "\n" + getString(R.string.NumberOfKillsLabel) + " " + kills
					+ "\n" + getString(R.string.AccuracyFormat, shots == 0 ? 0 : hits * 100 / shots));
			((TextView) d.findViewById(R.id.CashWonField)).setText(getString(R.string.MoneyFormat, cash));
		}
		// The dialog can't be cancelled, so Continue is the only way on; the tutorial then opens
		// the shop with instructions, and both paths finish this screen.
		d.findViewById(R.id.ContinueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				if (tutorial) {
					startActivity(new Intent(MainGame.this, Shop.class).putExtra(Shop.SHOW_INSTRUCTIONS, true));
				}
				finish();
			}
		});
		d.show();
	}

	/**
	 * Gets the GL surface size; its centre becomes the control's view point, so 800 by 480 gives
	 * 400, 240.
	 */
	void surfaceChanged(int width, int height) {
		touchControl.notifySurfaceChanged(width, height);
		control.viewX = (short) (width / 2);
		control.viewY = (short) (height / 2);
	}

	void vibrate(long ms) {
		if (vibrator != null) {
			vibrator.vibrate(ms);
		}
	}

	/**
	 * Falls back to the numeric id as text when the helper has no such item.
	 */
	String itemName(int id) {
		final Item item = itemHelper.getItem(id);
		return item == null ? String.valueOf(id) : getItemString(item.getNameKey());
	}

	@Override
	public void playerLost() {
		vibrate(300);
	}

	@Override
	public void explosion() {
		vibrate(100);
	}

	@Override
	public void playerHit() {
		vibrate(40);
	}

	@Override
	public void playerHitSomething() {
	}

	@Override
	public void energyShieldHit() {
	}

	@Override
	public void spentAmmo(Robot source) {
		// Clears the robot's ammo-update flag; the ammo counts don't change here.
		source.updateAmmo = false;
	}

	@Override
	public void superAnimation() {
	}

	@Override
	public void notifyNewEnemies() {
		showMessage(getString(R.string.WaveMessage));
	}

	@Override
	public void robotDied(int killerId, Robot destroyed) {
		// The player's own death only vibrates. A kill by the player shows a kill message with the
		// player's name and the victim's item name.
		if (destroyed == playerObj) {
			vibrate(300);
		} else if (killerId == playerObj.id) {
			addKillMessage(GameClient.getCurrentPlayer().getName(), itemName(destroyed.def.id), false, null, true, destroyed.id);
		}
	}

	@Override
	public void asteroidDestroyed(Asteroid destroyed) {
		// Only small asteroids add to the level's tally.
		if (destroyed.asteroidType == ObstacleDef.EC_SMALL_ASTEROID_01) {
			level.incrementSmallAsteroidsDestroyed();
		}
	}

	@Override
	public void flagScored(int scorerId, int flagId) {
	}

	@Override
	public void flagCaptured(int capturerId, int flagId) {
	}

	@Override
	public void playSound(int sound, int channel) {
		// A null pool means sound is off, and 0 is loadSound's no-sound handle; both are skipped.
		if (soundPool != null && sound != 0) {
			soundPool.play(sound, 1f, 1f, channel, 0, 1f);
		}
	}

	@Override
	public void powerupDropped(Particle p) {
	}

	/**
	 * The powerup flies to its grabber and is consumed there; its effect goes to the player at
	 * the grab.
	 */
	@Override
	public void powerupGrabbed(GameObject grabber, Particle powerupParticle) {
		powerupParticle.followObj = grabber;
		if (grabber != playerObj) {
			return;
		}
		if (powerupParticle.def == Powerup.HEALTH) {
			// Heals a quarter of max life, capped at max; with max 200 and life at 170 the result
			// is 200, not 220.
			playerObj.currentLife = (short) Math.min(playerObj.currentLife + playerObj.def.maxLife / 4, playerObj.def.maxLife);
			playerObj.powerupTime = Robot.HEAL_EFFECT_TIME;
		} else if (powerupParticle.def == Powerup.AMMO) {
			// Ammo rises by one only for slots that hold a weapon.
			if (playerObj.weapons[1] != null) {
				playerObj.item1Ammo++;
			}
			if (playerObj.weapons[2] != null) {
				playerObj.item2Ammo++;
			}
		} else if (powerupParticle.def == Powerup.CASH) {
			cash += 10;
		} else if (powerupParticle.def == Powerup.GEM) {
			cash++;
		}
	}

	@Override
	public void robotTeleported(Robot target) {
	}

	@Override
	public HashMap<String, AnimationDef> getAnimDefMap() {
		return animDefMap;
	}

	/**
	 * Objects from the host arrive with their ids and defs only: they are set up from their defs
	 * here, and take no hits since the host simulates them. The robot the host names ours becomes
	 * the player.
	 */
	@Override
	public void addGameObject(GameObject obj) {
		// Host objects need the local animation map before reinitWithDef. Asteroids also take
		// their size and animation from ObstacleDef by type and are set up against the map.
		obj.animDefMap = animDefMap;
		obj.reinitWithDef();
		if (obj.objType == GameObject.ASTEROID) {
			final ObstacleDef oDef = ObstacleDef.LOOKUP.get(((Asteroid) obj).asteroidType);
			obj.w = oDef.width;
			obj.h = oDef.height;
			((Asteroid) obj).init(obj.x, obj.y, obj.rotation, oDef.animName, controller.map);
		}
		if (obj instanceof Hittable) {
			((Hittable) obj).ignoreShots = true;
		}
		controller.addGameObject(obj);
		// The robot whose object id maps to our client key takes over as the player.
		if (obj.objType == GameObject.ROBOT && cc.key.equals(cc.clientLookup.get(obj.id))) {
			adoptPlayer((Robot) obj);
		}
	}

	/**
	 * Moves the player role to r: the level's player list, this screen's and the controller's
	 * player reference and the aim target all switch to it. The old robot stays in the controller.
	 */
	void adoptPlayer(Robot r) {
		r.playerRobot = true;
		r.defaultTarget = aimTarget;
		level.removePlayerObject(playerObj);
		level.addPlayerObject(r);
		playerObj = r;
		controller.playerObj = r;
	}

	@Override
	public GameObject getGameObject(int id) {
		return controller.getGameObject(id);
	}

	/**
	 * A bullet fired here now goes by the host's id.
	 */
	@Override
	public void replaceGameObject(int id, GameObject newObj) {
		// Keeps the local object but moves it to the host's id: the old id's entry is removed and,
		// if there was one, stored again under newObj.id; newObj itself is not added.
		final GameObject local = controller.allObjects.get(id);
		controller.allObjects.remove(id);
		if (local != null) {
			controller.allObjects.put(newObj.id, local);
		}
	}

	@Override
	public Bullet getBullet(int spawnerId, byte idByte) {
		// Searches every bullet group for the bullet from spawnerId with the given generation
		// byte; returns null when none matches.
		for (int i = 0; i < controller.getBullets().size(); i++) {
			for (GameObject b : controller.getBullets().valueAt(i)) {
				if (b.spawnerId == spawnerId && ((Bullet) b).playerGenId == idByte) {
					return (Bullet) b;
				}
			}
		}
		return null;
	}

	@Override
	public void addJoinMessage(int clientId, String name) {
		showMessage(getString(R.string.JoinMessage, name));
	}

	@Override
	public void clientDisconnected(String name, int objectId) {
		showMessage(getString(R.string.DisconnectMessage, name));
	}

	@Override
	public void refreshNames() {
		// Checks every client mapping again, adopting our robot if it exists and isn't already the
		// player; ids with no robot yet fail the instanceof test and are skipped.
		for (int i = 0; i < cc.clientLookup.size(); i++) {
			final GameObject obj = controller.getGameObject(cc.clientLookup.keyAt(i));
			if (cc.key.equals(cc.clientLookup.valueAt(i)) && obj != playerObj && obj instanceof Robot) {
				adoptPlayer((Robot) obj);
			}
		}
	}

	@Override
	public void addKillMessage(String killerName, String victimName, boolean iWasKilled, String winner,
			boolean iKilledSomebody, int objectId) {
		// Fills a random KillMessages template with the killer, then the victim; a null killer
		// shows no message, but a loss still vibrates.
		if (killerName != null) {
			final String[] killMessages = getResources().getStringArray(R.array.KillMessages);
			showMessage(String.format(killMessages[MathUtil.rand.nextInt(killMessages.length)], killerName, victimName));
		}
		if (iWasKilled) {
			vibrate(300);
		}
	}

	@Override
	public void tenSecondWarning() {
		showMessage(getString(R.string.TenSecondWarning));
	}

	@Override
	public void thirtySecondWarning() {
		showMessage(getString(R.string.ThirtySecondWarning));
	}

	@Override
	public void addFlagCapturedMessage(String capperName, int clientId, int flagId) {
		showMessage(getString(R.string.FlagCapturedMessage, capperName));
	}

	@Override
	public void addFlagScoredMessage(String scorerName, String cappedFlagName, boolean iScored) {
		showMessage(getString(R.string.FlagScoredMessage, scorerName, cappedFlagName));
	}

	@Override
	public void addText(String text) {
		showMessage(text);
	}

	/**
	 * A health boost of tier index 0, 1 or 2 brings the robot back to a third, two thirds or all
	 * of its life.
	 */
	@Override
	public void autoHealthBoost(int tierIndex, Robot r) {
		// Sets life rather than adding to it: with maxLife 300, tiers 0, 1 and 2 give 100, 200 and
		// 300. The message key follows createPlayer's item_Health0NName names.
		r.currentLife = (short) (r.def.maxLife * (tierIndex + 1) / 3);
		r.powerupTime = Robot.HEAL_EFFECT_TIME;
		if (r == playerObj) {
			showMessage(getItemString("item_Health0" + (tierIndex + 1) + "Name"));
		}
	}
}
