/*
 * Runs MainGame under Robolectric, either started straight from an Intent with the server's
 * catalog and a chosen inventory, or reached from MainMenu or SurvivalGame after signing in to a
 * local MatchmakerServer. Tests then step the game by hand in 16 ms or 8 ms frames and act on the
 * controller directly: lethalHit scores a killing bullet, play steers and fires at the nearest
 * target, and count and asteroid inspect the asteroid layer. They cover the tutorial and survival
 * flows, asteroid splitting, powerups and particle pooling, health boosts, respawn, kill messages,
 * lightning, interpolation, recharge bases, flags and touch.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alralor.frg.def.BulletHitSparkle;
import com.alralor.frg.def.Powerup;
import com.alralor.frg.level.Tutorial;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;
import com.swarmconnect.Swarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import matchmaker.MatchmakerServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainGameTest {

	/** The API server stand-in's catalog, as MainMenu and SurvivalGame pass it on. */
	static ArrayList<Item> catalog() throws Exception {
		final ObjectMapper m = new ObjectMapper();
		// Ignores properties Item lacks, so the data file may carry extra fields.
		m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final ArrayList<Item> items = new ArrayList<Item>();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		for (JsonNode n : m.readTree(new File("stubs/matchmaker/matchmaker-data.json")).get("items")) {
			// extJson is a nested object in the file; it is replaced by its JSON text before
			// mapping, so Item receives it as a string.
			if (n.has("extJson")) {
				((ObjectNode) n).put("extJson", n.get("extJson").toString());
			}
			items.add(m.readValue(n, Item.class));
		}
		return items;
	}

	static OwnedItem owned(int id, int quantity) {
		final OwnedItem oi = new OwnedItem();
		oi.setItemId(id);
		oi.setQuantity(quantity);
		return oi;
	}

	/** A game as a new player with ship 1, blaster 10 in slot 1 and the given Health01 count. */
	static MainGame start(boolean tutorial, int healthBoosts) throws Exception {
		Swarm.init(null, 0, null, null);
		// Idled so anything Swarm.init posted has run before Swarm.user is read.
		shadowOf(Looper.getMainLooper()).idle();
		BaseGameApplication.setCurrentUser(Swarm.user);
		final Player p = new Player();
		p.setName("Pilot");
		p.setEquipShip(1);
		p.setEquipItem1(10);
		GameClient.setCurrentPlayer(p);
		// Sound is switched off so no SoundPool is built;
		// asteroidsSplitAndSmallOnesBringNewLargeOnes checks it is null.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Options.SOUND_TOGGLE, false).commit();
		final ArrayList<OwnedItem> inventory = new ArrayList<OwnedItem>();
		inventory.add(owned(10, 500));
		inventory.add(owned(30, healthBoosts));
		final Intent i = new Intent().putExtra(OnlineGame.ITEMS_LIST, catalog()).putExtra(OnlineGame.INVENTORY_LIST, inventory)
				.putExtra(MainGame.TUTORIAL, tutorial);
		// Returned paused; tests advance frames themselves with step or controller.update.
		return Robolectric.buildActivity(MainGame.class, i).setup().pause().get();
	}

	static int count(MainGame g, int asteroidType) {
		int n = 0;
		for (GameObject o : g.controller.layers.get(GameObject.ASTEROID)) {
			// killMe objects are skipped because they can still sit in the layer.
			n += ((Asteroid) o).asteroidType == asteroidType && !o.killMe ? 1 : 0;
		}
		return n;
	}

	static Asteroid asteroid(MainGame g, int asteroidType) {
		for (GameObject o : g.controller.layers.get(GameObject.ASTEROID)) {
			if (((Asteroid) o).asteroidType == asteroidType) {
				return (Asteroid) o;
			}
		}
		// null when the layer holds no asteroid of that type, dead ones included in the search.
		return null;
	}

	/** A lethal hit on the target from an enemy's (or the player's) bullet. */
	static void lethalHit(MainGame g, Hittable target, Robot shooter) {
		// Life 1 makes any damage lethal, so the weapon's own damage does not matter.
		target.currentLife = 1;
		g.controller.scoreHit(Bullet.getBullet(shooter.id, target.x, target.y, 0, 0, 0, g.itemHelper.getWeaponDef(79), target,
				g.animDefMap, shooter), target, true, (int) target.x, (int) target.y);
	}

	/**
	 * Flies at the nearest enemy, else asteroid, firing the primary weapon, one frame at a time. A
	 * target that outlives 10 s (the straight flight stuck on an obstacle) takes a lethal hit.
	 */
	static void play(MainGame g, int frames) {
		GameObject last = null;
		int chased = 0;
		for (int f = 0; f < frames && !g.gameOver; f++) {
			GameObject target = nearest(g, GameObject.ROBOT);
			if (target == null) {
				target = nearest(g, GameObject.ASTEROID);
			}
			// Counts consecutive frames on one target; 600 frames at 16 ms is 9.6 s.
			chased = target == last ? chased + 1 : 0;
			last = target;
			if (chased > 600) {
				lethalHit(g, (Hittable) target, g.playerObj);
			}
			// Assumes some robot or asteroid remains; a null target would throw here.
			final float dx = target.x - g.playerObj.x, dy = target.y - g.playerObj.y, d = (float) Math.hypot(dx, dy);
			// The unit direction is scaled to the byte range: a target straight to the right gives
			// playerMoveX 127 and playerMoveY 0.
			g.control.playerMoveX = (byte) (dx / d * 127);
			g.control.playerMoveY = (byte) (dy / d * 127);
			// The look direction is the raw offset, narrowed to short.
			g.control.playerLookX = (short) dx;
			g.control.playerLookY = (short) dy;
			g.control.playerFire = true;
			g.step(16);
		}
	}

	static GameObject nearest(MainGame g, int type) {
		GameObject target = null;
		for (GameObject o : g.controller.layers.get(type)) {
			// Skips the player's own robot and dying objects; on equal distance the earlier one
			// stays, since the comparison is strict.
			if (o != g.playerObj && !o.killMe && (target == null
					|| MathUtil.calcDistance(o.x, o.y, g.playerObj.x, g.playerObj.y) < MathUtil.calcDistance(target.x, target.y, g.playerObj.x, g.playerObj.y))) {
				target = o;
			}
		}
		return target;
	}

	/** The API server stand-in with a signed-in player, bound to a GameClient as on a device. */
	static MatchmakerServer signIn() throws Exception {
		final MatchmakerServer server = Host.serve(new Properties());
		BaseGameApplication.setSecretKey("k1");
		// get() blocks until initialize replies, so the current player is set before a screen
		// opens.
		Host.start().initialize().get();
		return server;
	}

	/** Plays the main looper until the screen starts MainGame, and builds it from that intent. */
	static MainGame nextGame(android.app.Activity screen) throws Exception {
		// Up to 200 rounds, with 50 ms real sleeps between them, give replies on other threads
		// about 10 s.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				// The first activity started must be MainGame; any other fails the test.
				assertEquals(MainGame.class.getName(), next.getComponent().getClassName());
				return Robolectric.buildActivity(MainGame.class, next).setup().pause().get();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("MainGame not started");
	}

	@Test
	public void tutorialFromTheFirstPlayGoesThroughItsStagesToTheShop() throws Exception {
		final MatchmakerServer server = signIn();
		final MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(com.alralor.erncon.R.id.SinglePlayerButton).performClick();
		final MainGame g = nextGame(menu);
		// Stopped once the game is built: everything after runs without the server.
		server.stop();
		final Tutorial level = (Tutorial) g.level;
		// After a first frame progress is still 0; each single play frame then moves one stage on.
		g.step(16);
		assertEquals(0, level.getTutorialProgress());
		play(g, 1);
		assertEquals(1, level.getTutorialProgress());
		play(g, 1);
		assertEquals(2, level.getTutorialProgress());
		// 15000 frames at 16 ms is 240 s of game time to reach game over at stage 4.
		play(g, 15000);
		assertTrue(g.gameOver);
		assertEquals(4, level.getTutorialProgress());

		shadowOf(Looper.getMainLooper()).idle();
		// Continue on the end dialog opens the Shop with its instructions and finishes the game.
		ShadowDialog.getLatestDialog().findViewById(com.alralor.erncon.R.id.ContinueButton).performClick();
		final Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(Shop.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(Shop.SHOW_INSTRUCTIONS, false));
		assertTrue(g.isFinishing());
	}

	@Test
	public void survivalFromItsListEndsOnThePlayersDeathWithItsSummary() throws Exception {
		final MatchmakerServer server = signIn();
		final SurvivalGame list = Robolectric.buildActivity(SurvivalGame.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The list's buy_button is what starts MainGame here.
		list.findViewById(com.alralor.erncon.R.id.buy_button).performClick();
		final MainGame g = nextGame(list);
		server.stop();
		assertTrue(g.soundPool != null); // sound on by default
		// without multitouch the Options' on-screen sticks fall back to single touch: a tap fires
		g.findViewById(com.alralor.erncon.R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		assertTrue(g.control.playerFire);
		g.playerObj.currentLife = 50;
		// At most 5000 frames, 80 s of game time; frame 1200 is 19.2 s in.
		for (int i = 0; i < 5000 && !g.gameOver; i++) {
			if (i == 1200) { // an enemy that hasn't found the pilot in 20 s lands its shot
				lethalHit(g, g.playerObj, (Robot) nearest(g, GameObject.ROBOT));
			}
			g.step(16);
		}
		assertTrue(g.gameOver);
		// The pilot's death, not a time limit, ends the run.
		assertTrue(g.playerObj.killMe);

		shadowOf(Looper.getMainLooper()).idle();
		final Dialog summary = ShadowDialog.getLatestDialog();
		assertEquals(g.getString(com.alralor.erncon.R.string.survival_01Name), ((TextView) summary.findViewById(com.alralor.erncon.R.id.LevelSummaryTitle)).getText().toString());
		// The summary opens with elapsed time as whole minutes and seconds: timeElapsed 75500
		// gives 1 and 15.5.
		assertTrue(((TextView) summary.findViewById(com.alralor.erncon.R.id.WinnerMessage)).getText().toString()
				.startsWith(g.getString(com.alralor.erncon.R.string.TimeFormat, g.level.timeElapsed / 60000, (g.level.timeElapsed % 60000) / 1000f)));
		summary.findViewById(com.alralor.erncon.R.id.ContinueButton).performClick();
		assertTrue(g.isFinishing());
		// The survival list stays open under the game, so closing the game returns there.
		assertFalse(list.isFinishing());
	}

	@Test
	public void asteroidsSplitAndSmallOnesBringNewLargeOnes() throws Exception {
		final MainGame g = start(false, 0);
		assertNull(g.soundPool); // sound off in the settings
		// Asteroid types as this test uses them: 12000 small, 11000 medium, 10000 and 10001 large.
		final int small = count(g, 12000), medium = count(g, 11000);
		lethalHit(g, asteroid(g, 11000), g.playerObj);
		// A medium splits into two smalls.
		assertEquals(small + 2, count(g, 12000));
		// Either large type may be present, so whichever exists is hit; asteroid() would return
		// null for the other.
		lethalHit(g, asteroid(g, count(g, 10000) > 0 ? 10000 : 10001), g.playerObj);
		// The large splits into two mediums, and the medium hit before is gone: medium - 1 + 2.
		assertEquals(medium - 1 + 2, count(g, 11000));

		final Asteroid smallOne = asteroid(g, 12000);
		// Destroying the same small three times adds no large, nor does a medium; the fourth small
		// adds one.
		for (int i = 0; i < 3; i++) {
			g.asteroidDestroyed(smallOne);
		}
		final int largeBefore = count(g, 10000) + count(g, 10001);
		g.asteroidDestroyed(asteroid(g, 11000));
		assertEquals(largeBefore, count(g, 10000) + count(g, 10001));
		g.asteroidDestroyed(smallOne);
		assertEquals(largeBefore + 1, count(g, 10000) + count(g, 10001));
	}

	@Test
	public void powerupsAreGrabbedOnceAndTheirPooledParticlesNotAgain() throws Exception {
		final MainGame g = start(false, 0);
		final Robot player = g.playerObj;
		// 400 leaves room under maxLife for the quarter to be added unclipped, as the check
		// assumes.
		player.currentLife = 400;
		final Particle health = GameController.createPowerup(0, Powerup.HEALTH, player.x, player.y, 0, 0, g.animDefMap);
		g.controller.addGameObject(health);
		g.step(16);
		// The powerup is grabbed in the first frame for a quarter of maxLife and then follows the
		// player.
		assertEquals(400 + player.def.maxLife / 4, player.currentLife);
		assertSame(player, health.followObj);
		g.step(16);
		// The second frame removes it, so its health is added only once.
		assertTrue(health.killMe);

		// the health powerup's particle returns to the pool and comes back as a spark
		final Particle spark = Particle.getParticle(0, player.x, player.y, 0, 0, 0, BulletHitSparkle.INSTANCE, g.animDefMap);
		// getParticle hands back the same pooled object; the spark shows followObj is cleared on
		// reuse.
		assertSame(health, spark);
		g.controller.addGameObject(spark);
		g.step(16);
		assertNull(spark.followObj);
	}

	@Test
	public void healthBoostSavesThePlayerOnceThenSurvivalEnds() throws Exception {
		final MainGame g = start(false, 1);
		final Robot enemy = new Robot(0, 0, 0, (byte) 2, g.itemHelper.getRobotDef(48), g.animDefMap);
		lethalHit(g, g.playerObj, enemy);
		// The Health01 boost brings the player back to a third of maxLife, e.g. 300 of 900, and is
		// used up.
		assertEquals(g.playerObj.def.maxLife / 3, g.playerObj.currentLife);
		assertEquals(0, g.playerObj.healthBoost1);
		g.step(16);
		assertFalse(g.gameOver);

		// A second lethal hit with no boost left ends survival.
		lethalHit(g, g.playerObj, enemy);
		g.step(16);
		assertTrue(g.gameOver);
		// At least one step ran, so the level's elapsed time is not 0.
		assertNotEquals(0, g.level.timeElapsed);
	}

	@Test
	public void tutorialRespawnsItsPlayerInsteadOfEnding() throws Exception {
		final MainGame g = start(true, 0);
		lethalHit(g, g.playerObj, new Robot(0, 0, 0, (byte) 2, g.itemHelper.getRobotDef(75), g.animDefMap));
		// The tutorial's player is killed, then after one frame is back with full life and still
		// in the robot layer.
		assertTrue(g.playerObj.killMe);
		g.step(16);
		assertFalse(g.gameOver);
		assertFalse(g.playerObj.killMe);
		assertEquals(g.playerObj.def.maxLife, g.playerObj.currentLife);
		assertTrue(g.controller.layers.get(GameObject.ROBOT).contains(g.playerObj));
	}

	@Test
	public void killMessagesNameEveryEnemyShipNotItsKey() throws Exception {
		final MainGame g = start(false, 0);
		for (Item i : catalog()) {
			// Takes each catalog item of type 0 not marked active, the ships this test treats as
			// enemies.
			if (i.getItemType() == 0 && !i.isActive()) {
				// Cleared so only this kill's text is read.
				g.messageView.setText("");
				lethalHit(g, new Robot(0, 0, 0, (byte) 2, g.itemHelper.getRobotDef(i.getId()), g.animDefMap), g.playerObj);
				// The kill message is posted to the main looper, so it is idled before reading.
				shadowOf(Looper.getMainLooper()).idle();
				final String message = g.messageView.getText().toString();
				// The text must start with the killer's name and never show the raw name key.
				assertTrue(message, message.startsWith("Pilot") && !message.contains(i.getNameKey()));
			}
		}
	}

	@Test
	public void heldLightningWithoutATargetLastsWhileItsRobotFires() throws Exception {
		final MainGame g = start(false, 0);
		// A lightning bullet with a null target; it lives while its robot fires and dies in the
		// first frame after fire is released.
		final Bullet lance = Bullet.getBullet(g.playerObj.id, g.playerObj.x, g.playerObj.y, 0, 0, 0, g.itemHelper.getWeaponDef(82), null,
				g.animDefMap, g.playerObj);
		g.controller.addGameObject(lance);
		g.control.playerFire = true;
		g.step(16);
		assertFalse(lance.killMe);
		g.control.playerFire = false;
		g.step(16);
		assertTrue(lance.killMe);
	}

	@Test
	public void aRemoteRobotEndsItsInterpolationOnTheHostsPosition() throws Exception {
		final MainGame g = start(false, 0);
		final Robot r = new Robot(500, 500, 0, (byte) 2, g.itemHelper.getRobotDef(48), g.animDefMap);
		g.controller.addGameObject(r);
		// The clone moved 30 px right acts as the host's state; mergeDelta starts interpolating
		// toward it.
		final Robot host = (Robot) r.clone();
		host.x += 30;
		r.mergeDelta(host, 0);
		// 70 updates of 16 ms, 1.12 s, must end exactly on host.x.
		for (int i = 0; i < 70; i++) {
			g.controller.update(16);
		}
		assertEquals(host.x, r.x, 0);
	}

	@Test
	public void aDepletedRechargeBaseRefillsOverShortFrames() throws Exception {
		final MainGame g = start(false, 0);
		final RechargeBase base = new RechargeBase(500, 500, g.animDefMap, g.controller.map);
		base.rechargeMode = true;
		base.currentCharge = 0;
		g.controller.addGameObject(base);
		for (int i = 0; i < 2600; i++) { // 20.8 s at 8 ms; 2000 charge at 100 a second takes 20 s
			g.controller.update(8);
		}
		// Full again, the base leaves recharge mode.
		assertFalse(base.rechargeMode);
	}

	@Test
	public void aFlagCarriedToARechargeBaseGoesHomeWithoutIdLookup() throws Exception {
		final MainGame g = start(false, 0);
		// A second controller sharing the game's map holds just the flag.
		final GameController c = new GameController(g, g.playerObj, false, g.itemHelper);
		c.map = g.controller.map;
		final Flag flag = new Flag(g.animDefMap);
		flag.init(100, 100, 0, Flag.ANIM_NAME, c.map);
		c.addGameObject(flag);
		// Touching the flag makes the player its holder.
		c.onCollide(g.playerObj, flag, 0, 0);
		assertSame(g.playerObj, flag.holder);
		// The base was never added to the controller, so returning the flag cannot depend on
		// looking the base up by id.
		c.onCollide(g.playerObj, new RechargeBase(500, 500, g.animDefMap, c.map), 0, 0);
		assertNull(flag.holder);
	}

	@Test
	public void particlesWithoutATextureAreUpdated() throws Exception {
		final MainGame g = start(false, 0);
		// A Definition with noTexture and maxLife 100; one 200 ms update, past its life, must kill
		// it.
		final Particle p = Particle.getParticle(0, 500, 500, 0, 0, 0, new Particle.Definition() {
			{
				noTexture = true;
				maxLife = 100;
			}
		}, g.animDefMap);
		g.controller.addGameObject(p);
		g.controller.update(200);
		assertTrue(p.killMe);
	}

	@Test
	public void aLevelKeepingTheMapsObjectsHasItsPlayerSpawnPoints() throws Exception {
		final MainGame g = start(false, 0);
		final Tutorial level = new Tutorial();
		level.init(g.controller, g.animDefMap, 0, g.itemHelper);
		// With the map's own objects kept, startLevel must still yield player spawn points.
		level.setIgnoreLegacyMapObjects(false);
		level.startLevel(g.controller.map);
		assertNotNull(level.getNextPlayerSpawnPoint());
	}

	@Test
	public void aTouchBeforeThereIsAPlayerFires() throws Exception {
		final MainGame g = start(false, 0);
		// Passes null as handleTouch's second argument; a tap at 300,200 must still set
		// playerFire.
		g.touchControl.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0), null, g.control);
		assertTrue(g.control.playerFire);
	}
}
