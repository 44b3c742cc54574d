/*
 * Runs one combat robot, driven by a local player, a local AI or network snapshots. The
 * constructor and reinitWithDef build the parts from a RobotDef: the body, a torso held in
 * nextChain, weapon objects hung from the torso, muzzle flashes and boost flashes. Each update
 * tick first steers and targets: AI robots use flocking and a firing range, player robots use
 * forceTrack. It then fires weapons, paying energy and ammo, accelerates and turns, and picks the
 * animations. Last it runs stun, cloak, shield, sparkle and death effects and moves the turrets.
 * mergeDelta copies in a remote snapshot and smooths the position over INTERPOLATION_TIME.
 */
package com.alralor.frg;

import android.util.FloatMath;
import android.view.animation.DecelerateInterpolator;

import com.alralor.frg.def.AI;
import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.SmokeDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.NetData;
import com.alralor.frg.network.NetData.Type;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Robot extends Hittable {
	/**
	 * Milliseconds between buff sparkle emissions; update resets boostAnimationInterval to this
	 * after each emission.
	 */
	static final int BOOST_ANIMATION_INTERVAL = 30;
	static final int BULLET_FIRE_HEIGHT = 48;
	static final int BULLET_FIRE_WIDTH = 48;
	/**
	 * Alpha that setAllAlpha applies to the body, torso and weapons while cloakTimer is running.
	 */
	public static final float CLOAK_ALPHA = 0.1f;
	public static final byte ENEMY_AI_MASK = 2;
	static final int EPIC_DEATH_ANIMATION_INTERVAL = 250;
	static final int EPIC_DEATH_TIME = 5000;
	public static final int HEAL_EFFECT_TIME = 750;
	/**
	 * Smoke starts once currentLife is at or below this. With maxLife 500 and life 300, update
	 * emits smoke during the first (200/5)+30 = 70 ms of every 1000 ms of animationTime.
	 */
	static final int LOW_LIFE_THRESHOLD = 375;
	/**
	 * accelStartTime is divided by this before it goes to the interpolator, so 1000 ms of
	 * remaining acceleration maps to an input of 1.
	 */
	private static final float MAX_ACCEL_TIME = 1000;
	public static final byte PLAYER_ROBOT_MASK = 1;
	static final int POWERUP_ANIMATION_INTERVAL = 60;
	public static final int ROBOT_HEIGHT = 48;
	public static final int ROBOT_WIDTH = 48;

	/**
	 * Number of smoke particles sent out in one burst on the first tick of a boost.
	 */
	public static final int SMOKE_TRAIL_COUNT = 5;

	/**
	 * Per-axis velocity jitter range of the steady boost smoke: (rand - 0.5) * 40 gives -20 to 20.
	 */
	public static final int SMOKE_TRAIL_JITTER = 40;

	/**
	 * Per-axis velocity jitter range of the opening boost burst: -90 to 90 before the
	 * move-direction offset is subtracted.
	 */
	public static final int SMOKE_TRAIL_JITTER_START = 180;

	/**
	 * Fallback flash offsets that drawBoost uses when a mount entry is null. Only indexes 0 and 1
	 * exist, one on each side of centre.
	 */
	static final MainGame.FPoint[] BOOST_MOUNT = new MainGame.FPoint[2];
	static {
		BOOST_MOUNT[0] = new MainGame.FPoint();
		BOOST_MOUNT[0].x = -5;
		BOOST_MOUNT[0].y = 7;
		BOOST_MOUNT[1] = new MainGame.FPoint();
		BOOST_MOUNT[1].x = 5;
		BOOST_MOUNT[1].y = 7;
	}
	/**
	 * Shared by all robots. With a factor of 2 it returns 1 - (1 - t)^4, so speed stays near full
	 * while much of accelStartTime remains: t = 0.5 gives 0.9375.
	 */
	private static final DecelerateInterpolator accel = new DecelerateInterpolator(
			2f);
	/**
	 * Static scratch vector shared by every Robot. Its contents mean something only inside a
	 * single mergeDelta call.
	 */
	private final static float[] direction = new float[2];

	/**
	 * One polygon buffer shared by every muzzle and boost flash, since they all have the same
	 * 48x48 size.
	 */
	static final Buffer bulletFirePoly = MathUtil.createPolyBuffer(
			BULLET_FIRE_WIDTH, BULLET_FIRE_HEIGHT);

	public final static int[] targetHitBox = { -45, -45, 45, 45 };
	public int healthBoost1;
	public int healthBoost2;
	public int healthBoost3;

	/**
	 * Slot 0 is the primary weapon. Slots 1 and 2 fire only while item1Ammo or item2Ammo is above
	 * zero, and the network sends each def's id.
	 */
	@NetData(subfield = "id", subfieldType = WeaponDef.class)
	public final WeaponDef[] weapons = new WeaponDef[RobotDef.MAX_WEAPONS];

	/**
	 * mergeDelta sets this when either ammo count changes. While it is true, update reports the
	 * robot to callback.spentAmmo.
	 */
	boolean updateAmmo = false;
	/**
	 * World point the torso faces when def.torso is set. The AI copies its target's position here
	 * every tick.
	 */
	public int lookX;
	public int lookY;
	@NetData(type = Type.DELTA)
	public int item1Ammo;
	@NetData(type = Type.DELTA)
	public int item2Ammo;
	@NetData(type = Type.DELTA)
	public byte selectedWeapon = 0;
	@NetData(type = Type.DELTA)
	public byte bulletIdGen = 0;
	/**
	 * Network id of the AI's target. A change in mergeDelta sets reacquireTarget, and the next
	 * update looks the id up again.
	 */
	@NetData(type = Type.DELTA)
	public int targetId = 0;
	boolean reacquireTarget = false;
	/**
	 * Flocking accumulators reused on each AI tick. Sharing with ai.tmpFP is avoided because that
	 * array holds per-friend vectors.
	 */
	final float[] separation = new float[2];
	final float[] cohesion = new float[2];
	/**
	 * update uses currentAction to index topAnimations for the torso and currentLegAction to index
	 * bottomAnimations for the body.
	 */
	public byte currentAction;
	public byte currentLegAction;

	public AI ai = null;

	@NetData(type = Type.FULL)
	public boolean remoteAi = false;
	/**
	 * Per weapon slot, counts fire events. fireBullet increments it even when ignoreShots stops
	 * any bullet from being created.
	 */
	public int[] numShots = new int[RobotDef.MAX_WEAPONS];
	/** Amount of time boosting has been on */
	public int boostTime = 0;

	/** Amount of time firing has been on */
	public int fireTime = 0;

	/**
	 * Marks the local player's robot. mergeDelta leaves its boosting, weapon choice and timers
	 * alone, and fireBullet spawns its bullets even with ignoreShots set.
	 */
	public boolean playerRobot = false;
	/**
	 * Latch that makes the smoke burst and the flash reset happen only on the first tick of each
	 * boost.
	 */
	boolean startedBoost = false;
	int boostAnimationInterval = 0;
	int boostEffectCounter = 0;
	/**
	 * Distance from this robot to defaultTarget, refreshed by the AI branch of update.
	 */
	public float distanceToPlayer;

	@NetData(subfield = "id", subfieldType = RobotDef.class)
	public RobotDef def;
	@NetData(type = Type.DELTA)
	public boolean firing;
	@NetData(type = Type.DELTA)
	public boolean boosting;
	@NetData(type = Type.DELTA)
	public boolean forceTrack;
	/**
	 * Default target that should be tracked. Usually the player.
	 */
	public GameObject defaultTarget;
	/**
	 * Object the weapon is aimed at right now. For AI laser weapons it is the Reticle that update
	 * creates.
	 */
	public GameObject trackTarget;
	/**
	 * Hung on the weapon's nextChain by fireBullet on each shot. update unhooks it after 50 ms of
	 * its animation.
	 */
	public GameObject bulletFireFlash;
	public GameObject bulletFireFlash2;

	/**
	 * The time it takes the robot to get up to full speed (when it can)
	 */
	@NetData(type = Type.DELTA)
	public int accelStartTime;
	/**
	 * Position the robot left on teleport, where update shows the departure particle.
	 */
	public float oldTeleportX;
	public float oldTeleportY;
	/**
	 * When set, the next mergeDelta skips interpolation for that snapshot and asks for the
	 * teleport effect instead.
	 */
	public boolean pendingTeleport;
	@NetData(type = Type.DELTA)
	public boolean armorBoost;
	@NetData(type = Type.DELTA)
	public boolean speedBoost;
	@NetData(type = Type.DELTA)
	public boolean weaponBoost;
	/**
	 * Heal sparkles: powerupTime is set to HEAL_EFFECT_TIME (750 ms), and one sparkle goes out
	 * about every 60 ms while it runs.
	 */
	public int powerupAnimationInterval;
	public int powerupTime;
	@NetData(type = Type.DELTA)
	public short superMeter;
	@NetData(type = Type.DELTA)
	public short weaponPower;
	/**
	 * Milliseconds until the weapon can fire again. Kept as a short, so the stun doubling clamps
	 * overflow.
	 */
	short weaponRecharge;
	@NetData(type = Type.DELTA)
	public int cloakTimer;
	@NetData(type = Type.DELTA)
	public int shieldTimer;
	@NetData(type = Type.DELTA)
	public int stunTime;
	@NetData(type = Type.DELTA)
	public int secondaryWeaponId;
	@NetData(type = Type.DELTA)
	public float energy;

	/**
	 * One-shot request for a cloak particle on the next update. Set when a snapshot turns the
	 * cloak on or off.
	 */
	boolean showCloak;

	/**
	 * Milliseconds of the spawn-in phase, starting at 900. During it the AI only measures distance
	 * to its target.
	 */
	public short appearTime;
	public boolean showTeleport;

	/**
	 * A width or height of 0 in the def falls back to 48 here. The order of the steps matters:
	 * nextChain must exist before setWeapon attaches a weapon to it, and bulletFireFlash must
	 * exist before reinitWithDef copies its animation.
	 */
	public Robot(float x, float y, float rotation, byte playerGroup,
			RobotDef def, HashMap<String, AnimationDef> animDefMap) {
		super(x, y, //
				def.getWidth() == 0 ? ROBOT_WIDTH : def.getWidth(), //
				def.getHeight() == 0 ? ROBOT_HEIGHT : def.getHeight(), //
				ROBOT, animDefMap);
		this.def = def;
		this.rotation = rotation;
		this.playerGroup = playerGroup;
		this.firing = false;
		this.boosting = false;
		this.forceTrack = false;
		ignoreShots = false;
		currentAction = RobotDef.STANDING;
		currentLegAction = RobotDef.STANDING;
		nextChain = new GameObject(0, 0, this.w, this.h, PLAYER_TORSO,
				animDefMap);
		nextChain.rotation = rotation;
		nextChain.chain = 0;
		// weapons are all null at this point, so this call only resets the standing animation.
		// Callers fill weapons and call setWeapon again, as createTurret does.
		setWeapon();
		hittable = true;
		hitStyle = HIT_AABB;
		defaultTarget = null;
		bulletFireFlash = new GameObject(0, 0, BULLET_FIRE_WIDTH,
				BULLET_FIRE_HEIGHT, BULLET_FLASH, animDefMap);
		bulletFireFlash.chain = 0;
		bulletFireFlash.polyCoords = bulletFirePoly;
		appearTime = 900;
		showTeleport = true;

		reinitWithDef();
		initAnimations();
	}

	/**
	 * Reinitialize this robot object once its def field has been changed.
	 */
	@Override
	public void reinitWithDef() {
		// Returns early when def is null and leaves the robot as it is. A successful call also
		// refills life and energy to the def's maxima.
		if (def == null) {
			return;
		}

		w = def.getWidth();
		h = def.getHeight();
		// Capital ships take their turret slots from the def. Ordinary robots get four 2-element
		// slots at 1.5 times their size: w = 48 gives offsets of -72 and +72. Those slots have no
		// def id, so initTurrets skips them, but turret-spawning weapons fill them.
		if (def.isCapitalShip()) {
			objType = CAPITAL_SHIP;
			turretInfoList = def.getTurrets();
		} else if (def.isTurret() == false) {
			// left-right
			turretInfoList = new int[4][];
			turretInfoList[0] = new int[2];
			turretInfoList[0][0] = (int) -(w * 1.5);
			turretInfoList[1] = new int[2];
			turretInfoList[1][0] = (int) (w * 1.5);
			// top-bottom
			turretInfoList[2] = new int[2];
			turretInfoList[2][1] = (int) -(h * 1.5);
			turretInfoList[3] = new int[2];
			turretInfoList[3][1] = (int) (h * 1.5);
		}

		// A turret size of 0 in the def means the torso uses the body size. When the sizes match,
		// the torso shares the body's polygon buffer.
		nextChain.w = def.getTurretWidth();
		nextChain.h = def.getTurretHeight();
		float[] color = def.getColor();
		// A def color is applied only when it has at least three components, and it tints the body
		// and the torso alike.
		if ((color != null) && (color.length >= 3)) {
			r = color[0];
			g = color[1];
			b = color[2];
			nextChain.r = r;
			nextChain.g = g;
			nextChain.b = b;
		}
		if (nextChain.w == 0) {
			nextChain.w = w;
		}
		if (nextChain.h == 0) {
			nextChain.h = h;
		}
		hitbox = def.hitbox;
		currentLife = def.maxLife;
		energy = def.maxEnergy;
		polyCoords = MathUtil.createPolyBuffer((int) w, (int) h);
		if ((nextChain.w == w) && (nextChain.h == h)) {
			nextChain.polyCoords = polyCoords;
		} else {
			nextChain.polyCoords = MathUtil.createPolyBuffer((int) nextChain.w,
					(int) nextChain.h);
		}

		// One flash is made for each top mount and each bottom mount, in that order. update's two
		// drawBoost loops keep one running index, so flash i lines up with mount i.
		int boostFlashCount = 0;
		if (def.boostMount != null) {
			boostFlashCount += def.boostMount.length;
		}
		if (def.bottomBoostMount != null) {
			boostFlashCount += def.bottomBoostMount.length;
		}

		boostFlash = new GameObject[boostFlashCount];
		boostAnimationFlicker = new int[boostFlashCount];
		for (int i = 0; i < boostFlash.length; i++) {
			boostFlash[i] = new GameObject(0, 0, BULLET_FIRE_WIDTH,
					BULLET_FIRE_HEIGHT, BULLET_FLASH, animDefMap);
			boostFlash[i].chain = 0;
			boostFlash[i].polyCoords = bulletFirePoly;
			// Flashes start marked dead, so the first drawBoost call adds each one to the
			// controller.
			boostFlash[i].killMe = true;
			boostFlash[i].scaleX = 2.75f;
			boostFlash[i].scaleY = 2.75f;
			boostAnimationFlicker[i] = 0;
			if (animDefMap != null) {
				boostFlash[i].currentAnimation = animDefMap
						.get("EC-thruster-type-1");
			}
		}

		// A second muzzle flash is made only for defs with a second pivot set. It copies the first
		// flash's animation, and initAnimations repeats that copy once the first flash has its
		// animation.
		if (def.weaponPivotPoints2 != null) {
			bulletFireFlash2 = new GameObject(0, 0, BULLET_FIRE_WIDTH,
					BULLET_FIRE_HEIGHT, BULLET_FLASH, animDefMap);
			bulletFireFlash2.chain = 0;
			bulletFireFlash2.polyCoords = bulletFirePoly;
			if (bulletFireFlash != null) {
				bulletFireFlash2.currentAnimation = bulletFireFlash.currentAnimation;
			}
		}
	}

	/**
	 * Robots drawn in the background put their spawned particles, bullets and turrets on the
	 * background layer too.
	 */
	void addGameObject(GameController controller, GameObject obj) {
		if (background) {
			controller.addBackgroundGameObject(obj);
		} else {
			controller.addGameObject(obj);
		}
	}

	/**
	 * Per boost flash, ticks since the flash was shown. drawBoost reads it modulo 3 for the
	 * flicker and below 10 for the shrink-in.
	 */
	int[] boostAnimationFlicker;
	GameObject[] boostFlash;

	/**
	 * Milliseconds left of the drawn-out death. update skips all control logic while this is
	 * positive.
	 */
	int deathTimer;

	int deathAnimationInterval;

	int hitSomething;

	/**
	 * The bullet from the last hold-to-fire shot. fireBullet spawns a new one only once this is
	 * null or dead.
	 */
	Bullet holdToFireBullet;

	/**
	 * Each entry is {offsetX, offsetY} or {offsetX, offsetY, turret def id}, in body-local units
	 * that the body's rotation turns.
	 */
	int[][] turretInfoList;
	public ArrayList<Robot> turrets;

	Particle shieldObj;

	boolean showShield;

	/**
	 * Robots flocking together for the AI. The array may include this robot, which the loop skips.
	 */
	public Robot[] friends;

	/**
	 * Initialize turrets.
	 */
	public void initTurrets(GameController controller) {
		// Nothing happens unless the def lists turrets and animations are loaded. Only entries
		// with a third element, the def id, spawn a turret, and then they are placed at once.
		if ((def == null) || (def.getTurrets() == null) || (animDefMap == null)) {
			return;
		}
		turretInfoList = def.getTurrets();
		turrets = new ArrayList<Robot>(turretInfoList.length);
		for (int[] turretInfo : turretInfoList) {
			if ((turretInfo != null) && (turretInfo.length >= 3)) {
				createTurret(controller, turretInfo[2]);
			}
		}
		updateTurretPositions(controller);
	}

	/**
	 * Builds a turret with this robot's rotation and group and links it through parentId. It
	 * returns null and adds nothing when the def id is unknown. setWeapon must follow the weapon
	 * assignment, or the turret would have no weapon object.
	 */
	protected Robot createTurret(GameController controller, int turretDefId) {
		Robot robot = null;
		RobotDef turretDef = controller.itemHelper.getRobotDef(turretDefId);
		if (turretDef != null) {
			robot = new Robot(0, 0, rotation, playerGroup, turretDef, animDefMap);
			robot.parentId = id;
			robot.weapons[0] = controller.itemHelper
					.getWeaponDef(turretDef.getPrimaryWeapon());
			robot.setWeapon();
			addGameObject(controller, robot);
			turrets.add(robot);
		}
		return robot;
	}

	/**
	 * Update turret positions and return count of turrets remaining.
	 */
	public int updateTurretPositions(GameController controller) {
		// Turrets are matched to slot entries in order, skipping null or short entries. The return
		// counts only turrets not marked killMe.
		float startingRotation = rotation * MathUtil.DEG_TO_RAD;
		int i = 0;
		int turretsSize = 0;
		int turretsRemaining = 0;
		if ((turrets == null) || (turretInfoList == null)) {
			return 0;
		}
		turretsSize = turrets.size();
		for (int[] turretInfo : turretInfoList) {
			if ((turretInfo != null) && (turretInfo.length >= 2)
					&& (i < turretsSize)) {
				// load robot turret
				Robot turret = turrets.get(i++);
				// calculate new position
				float sinTheta = FloatMath.sin(startingRotation);
				float cosTheta = FloatMath.cos(startingRotation);
				// Rotates the slot offset by the body's rotation. At 90 degrees, sin = 1 and cos =
				// 0, so the offset (72, 0) lands at (x, y + 72).
				turret.x = (turretInfo[0] * cosTheta) - (turretInfo[1] * sinTheta)
						+ x;
				turret.y = (turretInfo[1] * cosTheta) + (turretInfo[0] * sinTheta)
						+ y;

				// update turret rotation and idle state
				if (!def.isCapitalShip()) {
					if (nextChain != null) {
						turret.rotation = nextChain.rotation;
					}
					turret.firing = firing;
				}

				if (!turret.killMe) {
					turretsRemaining = turretsRemaining + 1;
				}
			}
		}
		return turretsRemaining;
	}

	@Override
	public void initAnimations() {
		// Looks the animations up by name in animDefMap and does nothing without a map. The def's
		// animation arrays must have an entry for the current action indexes.
		if (animDefMap != null) {
			currentAnimation = animDefMap.get(def.bottomAnimations[currentAction]);
			nextChain.currentAnimation = animDefMap
					.get(def.topAnimations[currentLegAction]);
			bulletFireFlash.currentAnimation = animDefMap.get("BulletFireFlash");
			if ((def.weaponPivotPoints2 != null) && (bulletFireFlash2 != null)) {
				bulletFireFlash2.currentAnimation = bulletFireFlash.currentAnimation;
			}
			if (def.secondaryTopAnimations != null) {
				nextChain.currentSecondAnimation = animDefMap
						.get(def.secondaryTopAnimations[currentAction]);
			}
			if (def.secondaryBottomAnimations != null) {
				currentSecondAnimation = animDefMap
						.get(def.secondaryBottomAnimations[currentAction]);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void mergeDelta(GameObject obj, float pingTimeSec) {
		super.mergeDelta(obj, pingTimeSec);

		Robot robot = (Robot) obj;

		if (!killMe && obj.killMe) {
			showDeath = true;
		}
		killMe = obj.killMe;

		float pingVelocity;
		// Turrets and def-less robots snap straight to the snapshot position, since their parent
		// or nothing moves them.
		if ((def == null) || def.isTurret()) {
			x = robot.x;
			y = robot.y;
			interpTime = 0;
		} else {
			/*
			 * This interpolates across network frames. This isn't part of the
			 * draw because the robot needs to know its position for collision
			 * detection
			 */
			if (pendingTeleport) {
				interpTime = 0;
				interpVecX = 0;
				interpVecY = 0;
				showTeleport = true;
				pendingTeleport = false;
			} else {
				if (!pendingTeleport) {
					interpTime = INTERPOLATION_TIME;
					// A moving remote robot is predicted ahead along its move direction by
					// maxSpeed * ping / 3. With maxSpeed 300 and a 0.1 s ping, the point lies 10
					// units past the snapshot.
					if (robot.accelStartTime > 0) {
						direction[0] = robot.moveDirX;
						direction[1] = robot.moveDirY;
						MathUtil.calcUnitVector(direction);
						pingVelocity = (def.maxSpeed * pingTimeSec) / 3f;
						interpX = robot.x + (direction[0] * pingVelocity);
						interpY = robot.y + (direction[1] * pingVelocity);
					} else {
						interpX = robot.x;
						interpY = robot.y;
					}
					interpVecX = interpX - x;
					interpVecY = interpY - y;

					// An axis within 2 units snaps with no interpolation on it. If both axes snap,
					// interpolation is off and the rotation is not taken from the snapshot.
					if ((interpVecX <= 2) && (interpVecX >= -2)) {
						x = robot.x;
						interpX = robot.x;
						interpVecX = 0;
					}
					if ((interpVecY <= 2) && (interpVecY >= -2)) {
						y = robot.y;
						interpY = robot.y;
						interpVecY = 0;
					}

					if ((interpVecX == 0) && (interpVecY == 0)) {
						interpTime = 0;
					} else {
						rotation = obj.rotation;
					}
				}
			}
			if (def.isCapitalShip()) {
				rotation = obj.rotation;
			}
		}

		if (ai != null) {
			if (targetId != robot.targetId) {
				targetId = robot.targetId;
				reacquireTarget = true;
			}
		}

		armorBoost = robot.armorBoost;
		speedBoost = robot.speedBoost;
		weaponBoost = robot.weaponBoost;

		if ((item1Ammo != robot.item1Ammo) || (item2Ammo != robot.item2Ammo)) {
			updateAmmo = true;
		}

		item1Ammo = robot.item1Ammo;
		item2Ammo = robot.item2Ammo;
		bulletIdGen = robot.bulletIdGen;

		// This must run before currentLife is overwritten, since it detects the change from alive
		// to dead.
		if ((currentLife > 0) && (robot.currentLife <= 0)
				&& (def.getDeathTime() > 0)) {
			displayEpicDeathAnimation();
		}
		currentLife = robot.currentLife;
		energy = robot.energy;

		hitVecX = robot.hitVecX;
		hitVecY = robot.hitVecY;
		hitVecTime = robot.hitVecTime;
		// The local player's own boosting, weapon choice and timers come from local input, so the
		// snapshot does not overwrite them.
		if (!playerRobot) {
			boosting = robot.boosting;
		}
		superMeter = robot.superMeter;
		weaponPower = robot.weaponPower;
		if (!playerRobot) {
			if (selectedWeapon != robot.selectedWeapon) {
				selectedWeapon = robot.selectedWeapon;
				setWeapon();
			}
			forceTrack = robot.forceTrack;
			// The ping is in seconds, so this is half of it in milliseconds: a 0.2 s ping gives
			// 100. Timers are shortened by this, and a cloak change seen after the shift toggles
			// the alpha and asks for the cloak particle.
			int pingTimeMs = (int) (500 * pingTimeSec);
			if ((cloakTimer <= 0) && ((robot.cloakTimer - pingTimeMs) > 0)) {
				setAllAlpha(Robot.CLOAK_ALPHA, this);
				showCloak = true;
			} else if ((cloakTimer > 0) && ((robot.cloakTimer - pingTimeMs) <= 0)) {
				setAllAlpha(1, this);
				showCloak = true;
			}
			if ((shieldTimer <= 0) && ((robot.shieldTimer - pingTimeMs) > 0)) {
				showShield = true;
			}
			cloakTimer = robot.cloakTimer - pingTimeMs;
			stunTime = robot.stunTime - pingTimeMs;
			shieldTimer = robot.shieldTimer - pingTimeMs;
		}
	}

	/**
	 * Replaces the torso's weapon object with one for the selected slot. The pivot points are in
	 * def space, so half the body size is subtracted: the pivot (30, 10) on a 48x48 body becomes
	 * (6, -14). With no pivots the weapon goes at the top centre.
	 */
	public void setWeapon() {
		if (weapons[selectedWeapon] != null) {
			Point mountPoint;
			float weaponFacing = 0;
			if ((def.weaponPivotPoints == null)
					|| (def.weaponPivotPoints[0] == null)) {
				mountPoint = new Point((int) w / 2, 0);
			} else {
				mountPoint = def.weaponPivotPoints[0][0];
				if (def.weaponFacings != null) {
					weaponFacing = def.weaponFacings[0][0];
				} else {
					weaponFacing = 0;
				}
			}
			Weapon weaponObj = new Weapon(mountPoint.x - (w / 2f),
					mountPoint.y - (h / 2f), weaponFacing,
					weapons[selectedWeapon], animDefMap);
			weaponObj.chain = 1;
			nextChain.nextChain = weaponObj;
			// Only the primary slot on a def with second pivots gets a second weapon object, and
			// the extra barrel is cleared in every other case.
			if ((selectedWeapon != 0) || (def.weaponPivotPoints2 == null)) {
				nextChain.nextChain2 = null;
			} else {
				mountPoint = def.weaponPivotPoints2[0][0];
				if (def.weaponFacings2 != null) {
					weaponFacing = def.weaponFacings2[0][0];
				} else {
					weaponFacing = 0;
				}

				weaponObj = new Weapon(mountPoint.x - (w / 2f),
						mountPoint.y - (h / 2f), weaponFacing,
						weapons[selectedWeapon], animDefMap);
				weaponObj.chain = 1;
				nextChain.nextChain2 = weaponObj;
			}
		}

		if (currentAction == RobotDef.STANDING) {
			animationTime = 0;
			currentAnimationFrame = 0;
			nextChain.animationTime = 0;
			nextChain.currentAnimationFrame = 0;
		}
	}

	@Override
	public int getDeathExplosionType() {
		return def.getDeathExplosionType();
	}

	@Override
	protected void update(long timeDelta, GameController controller) {
		// timeDelta is in milliseconds. Per-second rates such as turnRate, baseEnginePower and the
		// boost cost are scaled by this seconds value.
		float timeDeltaF = (timeDelta / 1000f);

		byte nextAction = RobotDef.STANDING;
		byte nextLegAction;

		// Fighters keep their lean leg action from tick to tick. Other robots fall back to
		// standing unless movement below sets a new one.
		if (def.fighter) {
			nextLegAction = currentLegAction;
		} else {
			nextLegAction = RobotDef.STANDING;
		}

		GameObject torso = nextChain;

		// A death that arrived by network through showDeath is played once, with sound, for AI
		// robots.
		if ((ai != null) && showDeath) {
			showDeath = false;
			controller.callback.playSound(controller.robotDeath, 4);
			displayDeathAnimation(controller);
		}

		if (deathTimer <= 0) {
			/*
			 * This checks for changes and triggers the appropriate events
			 */
			if (updateAmmo) {
				controller.callback.spentAmmo(this);
			}

			if (appearTime > 0) {
				appearTime -= timeDelta;
			}

			// reacquireTarget is cleared before the lookup, so a missing or dead target leaves
			// defaultTarget null until targetId changes again.
			if (ai != null) {
				if (reacquireTarget && (controller != null)) {
					reacquireTarget = false;
					defaultTarget = controller.getGameObject(targetId);
					if ((defaultTarget != null) && defaultTarget.killMe) {
						defaultTarget = null;
					}
				}
				if (appearTime > 0) {
					/*
					 * Waiting for the cool wormhole to drop me in
					 */
					if (defaultTarget != null) {
						distanceToPlayer = MathUtil.calcVectorMagnitude(
								defaultTarget.x - x, defaultTarget.y - y);
					}
				} else if (controller.fogTime > 0) {
					rotation = MathUtil.rand.nextInt(360);
					moveDirX = MathUtil.rand.nextFloat() - 0.5f;
					moveDirY = MathUtil.rand.nextFloat() - 0.5f;
					accelStartTime = 1000;
					if (defaultTarget != null) {
						distanceToPlayer = MathUtil.calcVectorMagnitude(
								defaultTarget.x - x, defaultTarget.y - y);
					}
				} else {
					/*
					 * Enemy AI goes here
					 */
					int cohesionCount = 0;
					int separationCount = 0;
					float distance;
					separation[0] = 0;
					separation[1] = 0;
					cohesion[0] = 0;
					cohesion[1] = 0;
					float[] tmpFP = ai.tmpFP;
					Robot friend;
					// Separation adds a push away from each living friend within
					// separationDistance. Cohesion adds the unit vector toward every living
					// friend. A friend at (30, 40) is 50 away, so separation loses (0.6, 0.8) and
					// cohesion gains (0.6, 0.8).
					if ((friends != null) && (friends.length > 1)) {
						for (int i = 0; i < friends.length; i++) {
							friend = friends[i];
							if ((friend == this) || friend.killMe) {
								continue;
							}

							tmpFP[0] = friend.x - x;
							tmpFP[1] = friend.y - y;
							distance = MathUtil.calcVectorMagnitude(tmpFP[0],
									tmpFP[1]);
							if ((distance <= ai.separationDistance)
									&& (distance > 0)) {
								separation[0] -= tmpFP[0] / distance;
								separation[1] -= tmpFP[1] / distance;
								separationCount++;
							}
							MathUtil.calcUnitVector(tmpFP);
							cohesion[0] += tmpFP[0];
							cohesion[1] += tmpFP[1];
							cohesionCount++;
						}
					}
					if (defaultTarget != null) {
						lookX = (int) defaultTarget.x;
						lookY = (int) defaultTarget.y;
						tmpFP[0] = defaultTarget.x - x;
						tmpFP[1] = defaultTarget.y - y;
						distance = MathUtil.calcVectorMagnitude(tmpFP[0],
								tmpFP[1]);
						// The target adds its own weighted separation and cohesion terms. Each
						// counts as one more sample in the averages below.
						if (ai.playerSeparationWeight > 0) {
							if ((distance <= ai.playerSeparationDistance)
									&& (distance > 0)) {
								separation[0] -= (tmpFP[0] / distance)
										* ai.playerSeparationWeight;
								separation[1] -= (tmpFP[1] / distance)
										* ai.playerSeparationWeight;
								separationCount++;
							}
						}
						if (ai.playerCohesionWeight > 0) {
							MathUtil.calcUnitVector(tmpFP);
							cohesion[0] += tmpFP[0] * ai.playerCohesionWeight;
							cohesion[1] += tmpFP[1] * ai.playerCohesionWeight;
							cohesionCount++;
						}
						WeaponDef currentWeaponDef = weapons[selectedWeapon];
						// The robot fires only within range and with full energy. Weapons with
						// LASER_STYLE first spawn a Reticle and fire once it locks on.
						if ((distance < ai.minimumFireDistance)
								&& (energy >= def.maxEnergy)) {
							if ((currentWeaponDef != null)
									&& (currentWeaponDef.getDrawStyle() == WeaponDef.LASER_STYLE)) {
								if (!firing && (trackTarget == null)) {
									trackTarget = new Reticle(x, y, this,
											defaultTarget, animDefMap);
									controller.addGameObject(trackTarget);
								} else {
									if (((Reticle) trackTarget).lockOn) {
										firing = true;
									}
								}
							} else {
								firing = true;
							}
						} else {
							if ((currentWeaponDef != null)
									&& (currentWeaponDef.getDrawStyle() == WeaponDef.LASER_STYLE)) {
								// A laser user that has moved out of range drops its Reticle and
								// stops firing, so the lock has to be rebuilt.
								if ((distance >= ai.minimumFireDistance)
										&& (trackTarget != null)) {
									trackTarget.killMe = true;
									trackTarget = null;
									firing = false;
								}
							}
						}
						distanceToPlayer = distance;
					}
					// Each average is scaled by its AI weight. The move direction changes only
					// when the combined pull, half the sum, is at least 0.2 in size: then it
					// becomes the mean of the old direction and the pull, and the robot gets one
					// second of acceleration.
					if (cohesionCount > 0) {
						cohesion[0] = ai.cohesionWeight
								* (cohesion[0] / cohesionCount);
						cohesion[1] = ai.cohesionWeight
								* (cohesion[1] / cohesionCount);
					}
					if (separationCount > 0) {
						separation[0] = ai.separationWeight
								* (separation[0] / separationCount);
						separation[1] = ai.separationWeight
								* (separation[1] / separationCount);
					}
					float pullX = (separation[0] + cohesion[0]) / 2f;
					float pullY = (separation[1] + cohesion[1]) / 2f;
					if (MathUtil.calcVectorMagnitude(pullX, pullY) >= 0.2f) {
						moveDirX = (moveDirX + pullX) / 2f;
						moveDirY = (moveDirY + pullY) / 2f;
						accelStartTime = 1 * 1000;
					}
				}
			}

			if (torso != null) {
				GameObject currentWeapon = torso.nextChain;

				if (currentWeapon != null) {
					if (def.torso) {
						torso.rotation = MathUtil.calculateFacing(x, y, lookX, lookY) - 180;
					} else {
						// A robot without a turning torso matches its body's rotation, except
						// while firing at a tracked object other than its default target.
						if ((trackTarget == null) || (trackTarget == defaultTarget)
								|| !firing) {
							torso.rotation = rotation;
						}
					}

					if (firing) {
						GameObject target;
						WeaponDef currentWeaponDef = weapons[selectedWeapon];
						// With forceTrack, the local player walks the cells that findAffectedCells
						// puts in hitboxLoc, from here to the default target. The first object
						// there whose hitbox overlaps the target's becomes the target instead.
						// Cells off the grid, objects that cannot be targeted, and objects in a
						// spawner link with this robot are skipped.
						if ((ai == null) && forceTrack && !remoteAi) {
							target = null;
							if ((defaultTarget != null)
									&& (forceTrack
											|| (currentWeaponDef.getTurnRate() != 0) || (currentWeaponDef
												.getDrawStyle() == WeaponDef.LIGHTNING_STYLE))) {
								// Check for objects between us and the target
								int numAffected = controller.findAffectedCells(
										hitboxLoc, defaultTarget);
								int[] hitbox = defaultTarget.hitbox;
								GameMap map = controller.map;
								GameMap.Cell[][] grid = map.grid;

								GameObject[] occupiers;
								GameObject obj;

								cellLoop: for (int i = 0; i < numAffected; i++) {
									Point p = hitboxLoc[i];
									int ix = p.x;
									int iy = p.y;
									if ((ix < 0) || (ix >= map.cellsAcross) || (iy < 0)
											|| (iy >= map.cellsDown)) {
										continue;
									}

									occupiers = grid[ix][iy].occupiers;
									for (int j = 0; j < occupiers.length; j++) {
										obj = occupiers[j];
										if ((obj == null) || (obj == this)) {
											continue;
										}
										if (!obj.canTarget) {
											continue;
										}

										if ((obj.id != spawnerId)
												&& (obj.spawnerId != id)) {
											// do a simple hitbox check between the
											// target and this object
											int[] hitbox2 = obj.hitbox;
											// Overlap test on each axis: the facing hitbox edges
											// must be farther apart than the centres. With target
											// {-20,-20,20,20} at x = 0 and obj {-10,-10,10,10} at
											// x = 25, the sum is 20 + 10 = 30, which is more than
											// 25.
											int hwXSum;
											if (defaultTarget.x < obj.x) {
												hwXSum = hitbox[2] - hitbox2[0];
											} else {
												hwXSum = (-hitbox[0] + hitbox2[2]);
											}
											int hwYSum;
											if (defaultTarget.y < obj.y) {
												hwYSum = hitbox[3] - hitbox2[1];
											} else {
												hwYSum = (-hitbox[1] + hitbox2[3]);
											}

											int distX = (int) MathUtil
													.abs(defaultTarget.x - obj.x);
											int distY = (int) MathUtil
													.abs(defaultTarget.y - obj.y);
											if ((hwXSum > distX) && (hwYSum > distY)) {
												/*
												 * the object overlaps the target,
												 * so it becomes the target
												 */
												target = obj;
												trackTarget = obj;
												break cellLoop;
											}
										}
									}
								}
							}
						} else {
							if ((ai != null)
									&& (currentWeaponDef.getDrawStyle() == WeaponDef.LASER_STYLE)) {
								target = trackTarget;
							} else {
								target = defaultTarget;
							}
						}
						// With no target, a live trackTarget is kept. Otherwise firing stops. A
						// local player without forceTrack has firing turned back on, so the recoil
						// action stays, but no shot leaves without a target.
						if (target == null) {
							if ((trackTarget != null) && !trackTarget.killMe) {
								target = trackTarget;
							} else {
								trackTarget = null;
								firing = false;
							}

							if ((ai == null) && !remoteAi) {
								if (forceTrack) {
									moveDirX = lookX - x;
									moveDirY = lookY - y;
									accelStartTime = GameController.DEFAULT_ACCEL_DURATION;
									if (target != null) {
										lookX = (int) target.x;
										lookY = (int) target.y;
									}
								} else {
									firing = true;
								}
							}
						}

						if (firing) {
							fireTime += timeDelta;
						}
						// One shot needs a target, a weapon, the recharge done, enough energy, and
						// ammo when the slot is 1 or 2.
						if ((target != null)
								&& (currentWeaponDef != null)
								&& (weaponRecharge <= 0)
								&& (energy >= currentWeaponDef.energyUsed)
								&& ((selectedWeapon == 0)
										|| ((selectedWeapon == 1) && (item1Ammo > 0)) || ((selectedWeapon == 2) && (item2Ammo > 0)))) {
							/* Weapons Recharged? */
							weaponRecharge = currentWeaponDef.getFireRate();
							// Stun doubles the recharge. A short overflows past 32767, so a fire
							// rate of 20000 would turn negative and is clamped to Short.MAX_VALUE.
							if (stunTime > 0) {
								weaponRecharge = (short) (weaponRecharge * 2);
								if (weaponRecharge < 0) {
									weaponRecharge = Short.MAX_VALUE;
								}
							}
							torso.animationTime = 0;
							torso.currentAnimationFrame = 0;
							if (currentWeaponDef.getFiring() != null) {
								currentWeapon.currentAnimation = animDefMap
										.get(currentWeaponDef.getFiring());
								currentWeapon.animationTime = 0;
								currentWeapon.currentAnimationFrame = 0;
							}

							trackTarget = target;
							// When the energy left cannot pay for another shot, firing stops, and
							// an AI laser user also removes its Reticle.
							energy -= currentWeaponDef.energyUsed;
							if (energy < currentWeaponDef.energyUsed) {
								if ((ai != null)
										&& (currentWeaponDef.getDrawStyle() == WeaponDef.LASER_STYLE)) {
									trackTarget.killMe = true;
									trackTarget = null;
								}
								firing = false;
							}

							if ((ai == null) && !remoteAi) {
								if (trackTarget != null) {
									// The player's lock on a robot (objType ROBOT) is dropped when
									// that robot is dying, removed, or 450 or more units away.
									if ((trackTarget.objType == ROBOT)
											&& ((trackTarget.deathTime > 0)
													|| trackTarget.killMe || (MathUtil
													.calcVectorMagnitude(trackTarget.x
															- x, trackTarget.y
															- y) >= 450f))) {
										trackTarget = null;
										firing = false;
									}
								}
							}

							// At the moment of the shot, a turning torso faces the real target,
							// which may be an object in the way rather than lookX and lookY.
							if (def.torso) {
								torso.rotation = MathUtil.calculateFacing(x, y,
										target.x, target.y) - 180;
							} else {
								torso.rotation = rotation;
							}

							// Support effects may leave ammo unspent. Healing caps at maxLife:
							// life 400 plus 200 with a maximum of 500 gives 500, with 750 ms of
							// sparkles.
							boolean useAmmo = true;
							if (currentWeaponDef.healAmount > 0) {
								currentLife = (short) Math.min(currentLife
										+ currentWeaponDef.healAmount, def.maxLife);
								powerupTime = HEAL_EFFECT_TIME;
							}

							if (currentWeaponDef.teleport) {
								if (!ignoreShots) {
									// the old position is kept for the teleport effect shown there
									oldTeleportX = x;
									oldTeleportY = y;
									// The new spot lies in the middle half of the map: a width of
									// 1000 gives x from 250 up to 749. With ignoreShots the robot
									// stays put, but the callback and the end of firing still
									// happen.
									x = MathUtil.rand.nextInt(controller.map.width / 2)
											+ (controller.map.width / 4);
									y = MathUtil.rand.nextInt(controller.map.height / 2)
											+ (controller.map.height / 4);
									displayTeleport(controller);
								}
								controller.callback.robotTeleported(this);
								firing = false;
							}

							// Cloak and shield start only when not already running. Firing them
							// again while active spends no ammo.
							if ((currentWeaponDef.cloak > 0) && (cloakTimer <= 0)) {
								cloakTimer = currentWeaponDef.cloak;
								setAllAlpha(Robot.CLOAK_ALPHA, this);
								displayCloak(controller);
								firing = false;
							} else if ((currentWeaponDef.cloak > 0) && (cloakTimer > 0)) {
								useAmmo = false;
							}

							if ((currentWeaponDef.shield > 0) && (shieldTimer <= 0)) {
								showShield = true;
								shieldTimer = currentWeaponDef.shield;
								firing = false;
							} else if ((currentWeaponDef.shield > 0) && (shieldTimer > 0)) {
								useAmmo = false;
							}

							/* Weapons turrets */
							if ((currentWeaponDef.getAttackBit() > 0)
									&& (turretInfoList != null)) {
								if (turrets == null) {
									turrets = new ArrayList<Robot>(turretInfoList.length);
								} else {
									Robot turret;
									for (Iterator<Robot> iterator = turrets.iterator(); iterator
											.hasNext();) {
										turret = iterator.next();
										if (turret.currentLife <= 0) {
											iterator.remove();
										}
									}
								}
								if (turrets.size() < turretInfoList.length) {
									if (!ignoreShots) {
										Robot turret = createTurret(controller,
												currentWeaponDef.getAttackBit());
										turret.defaultTarget = defaultTarget;
									}
								} else {
									useAmmo = false;
								}
								firing = false;
							}

							if (currentWeaponDef.bulletAnim != null) {
								fireBullet(target, bulletFireFlash, torso.rotation,
										currentWeapon, currentWeaponDef, controller);
								// The second barrel fires only for the primary slot and only when
								// a second weapon object exists.
								if ((selectedWeapon == 0) && (torso.nextChain2 != null)) {
									fireBullet(target, bulletFireFlash2,
											torso.rotation, torso.nextChain2,
											currentWeaponDef, controller);
								}
							}

							if (useAmmo) {
								if (controller.callback != null) {
									controller.callback.playSound(
											currentWeaponDef.getSoundHandle(), 2);
								}

								if (selectedWeapon == 1) {
									item1Ammo--;
									controller.callback.spentAmmo(this);
								}
								if (selectedWeapon == 2) {
									item2Ammo--;
									controller.callback.spentAmmo(this);
								}
							}
						} else {
							// cancel the track target
							if ((ai != null)
									&& (currentWeaponDef.getDrawStyle() == WeaponDef.LASER_STYLE)) {
								trackTarget.killMe = true;
								trackTarget = null;
								firing = false;
							}
						}
					} else {
						// Releasing fire forgets the hold-to-fire bullet, so the next press can
						// spawn a new one. The player's torso returns to the body's facing.
						holdToFireBullet = null;
						if (ai == null) {
							torso.rotation = rotation;
						}
					}

					// A robot standing still turns its body to match the torso.
					if ((moveDirX == 0) && (moveDirY == 0)) {
						rotation = torso.rotation;
					}
					// Muzzle flashes are unhooked after 50 ms of animation, both on the main
					// weapon and on the second one.
					if ((currentWeapon.nextChain != null)
							&& (currentWeapon.nextChain.animationTime > 50)) {
						currentWeapon.nextChain = null;
					}

					if ((torso.nextChain2 != null)
							&& (torso.nextChain2.nextChain != null)
							&& (torso.nextChain2.nextChain.animationTime > 50)) {
						torso.nextChain2.nextChain = null;
					}

					// Weapon positions follow the torso's current animation frame. A frame past
					// the end of the pivot table uses entry 0: frame 5 with 3 pivots takes index
					// 0. The second weapon uses the same index, so weaponPivotPoints2 must be laid
					// out the same way.
					if ((torso.currentAnimationFrame >= 0)
							&& (def.weaponPivotPoints != null)
							&& (def.weaponPivotPoints[currentAction] != null)) {
						int i;
						Point mountPoint;
						if (torso.currentAnimationFrame >= def.weaponPivotPoints[currentAction].length) {
							i = 0;
						} else {
							i = torso.currentAnimationFrame;
						}

						mountPoint = def.weaponPivotPoints[currentAction][i];

						currentWeapon.x = mountPoint.x - (w / 2f);
						currentWeapon.y = mountPoint.y - (h / 2f);
						if (def.weaponFacings != null) {
							currentWeapon.rotation = def.weaponFacings[currentAction][i];
						}
						if (torso.nextChain2 != null) {
							mountPoint = def.weaponPivotPoints2[currentAction][i];

							torso.nextChain2.x = mountPoint.x - (w / 2f);
							torso.nextChain2.y = mountPoint.y - (h / 2f);
							if (def.weaponFacings2 != null) {
								torso.nextChain2.rotation = def.weaponFacings2[currentAction][i];
							}
						}
					}
				}
			}

			if (accelStartTime > 0) {
				// Accelerate the robot
				accelStartTime -= timeDelta;

				if (accelStartTime <= 0) {
					accelStartTime = 0;
					boosting = false;
					moveDirX = 0;
					moveDirY = 0;
				}

				float speedMod = def.maxSpeed;
				// Boosting costs 750 energy per second, 12 for a 16 ms tick, and replaces maxSpeed
				// with baseBoosterPower. It stops at once when energy cannot pay for the tick.
				if (boosting) {
					float boostCost = 750f * timeDeltaF;
					if (energy > boostCost) {
						energy -= boostCost;
						speedMod = def.baseBoosterPower;
						if (!startedBoost) {
							startedBoost = true;
							for (int i = 0; i < boostFlash.length; i++) {
								boostFlash[i].scaleX = 2.75f;
								boostFlash[i].scaleY = 2.75f;
								boostAnimationFlicker[i] = 0;
							}
							Particle p;
							for (int j = 0; j < SMOKE_TRAIL_COUNT; j++) {
								// Each burst particle drifts against half the move direction, plus
								// up to 90 units of jitter on each axis.
								p = Particle
										.getParticle(
												0,
												x,
												y,
												(((MathUtil.rand.nextFloat()) - 0.5f) * SMOKE_TRAIL_JITTER_START) - (moveDirX / 2f),
												(((MathUtil.rand.nextFloat()) - 0.5f) * SMOKE_TRAIL_JITTER_START)
														- (moveDirY / 2f),
												0,
												SmokeDef.BOOST_TRAIL, animDefMap);
								p.scaleX = 2f;
								p.scaleY = 2f;
								p.currentAnimation = animDefMap.get(SmokeDef
										.getNextSmokeAnim());
								addGameObject(controller, p);
							}
						}
						boostTime += timeDelta;
					} else {
						boosting = false;
						startedBoost = false;
						for (int i = 0; i < boostFlash.length; i++) {
							boostFlash[i].scaleX = 1.75f;
							boostFlash[i].scaleY = 1.75f;
							boostAnimationFlicker[i] = 0;
						}
					}
				} else {
					// Without boost the flashes drop to their idle 1.75 scale. The flicker
					// counters reset only on the tick a boost ends.
					for (int i = 0; i < boostFlash.length; i++) {
						boostFlash[i].scaleX = 1.75f;
						boostFlash[i].scaleY = 1.75f;
						if (startedBoost) {
							boostAnimationFlicker[i] = 0;
						}
					}
					startedBoost = false;
				}
				if (accelStartTime > 0) {
					float sinTheta;
					float cosTheta;
					int i = 0;
					if (torso != null) {
						sinTheta = FloatMath.sin(torso.rotation
								* MathUtil.DEG_TO_RAD);
						cosTheta = FloatMath.cos(torso.rotation
								* MathUtil.DEG_TO_RAD);
					} else {
						sinTheta = FloatMath.sin(rotation
								* MathUtil.DEG_TO_RAD);
						cosTheta = FloatMath.cos(rotation
								* MathUtil.DEG_TO_RAD);
					}

					// Top mounts turn with the torso, and bottom mounts turn with the body, so sin
					// and cos are recomputed from rotation before the second loop.
					if ((torso != null) && (def.boostMount != null)) {
						float[][] boostMount = def.boostMount;
						for (float[] mount : boostMount) {
							drawBoost(controller, sinTheta, cosTheta,
									torso.rotation, i++, mount);
						}
					}
					if (def.bottomBoostMount != null) {
						sinTheta = FloatMath.sin(rotation
								* MathUtil.DEG_TO_RAD);
						cosTheta = FloatMath.cos(rotation
								* MathUtil.DEG_TO_RAD);
						float[][] bottomBoostMount = def.bottomBoostMount;
						for (float[] mount : bottomBoostMount) {
							drawBoost(controller, sinTheta, cosTheta, rotation, i++,
									mount);
						}
					}
				} else {
					stopBoostAnimation();
				}
				if ((moveDirX != 0) || (moveDirY != 0)) {
					float interpolation = accel.getInterpolation(accelStartTime
							/ MAX_ACCEL_TIME);
					// Headings are normalised to 0 to 360, and one side is lifted by 360 across
					// the wrap. From 350 toward 10, the target becomes 370 and delta is 20, so
					// with turnRate 180 and 16 ms, rotation steps 2.88 to 352.88 and the legs lean
					// right.
					float nextRotation = ((MathUtil.calculateFacing(0, 0, moveDirX,
							moveDirY) - 180) % 360);
					if (nextRotation < 0) {
						nextRotation += 360;
					}
					rotation %= 360;
					if (rotation < 0) {
						rotation += 360;
					}
					if ((nextRotation < 90) && (rotation > 270)) {
						nextRotation += 360;
					} else if ((nextRotation > 270) && (rotation < 90)) {
						rotation += 360;
					}
					float delta = MathUtil.abs(nextRotation - rotation);
					float turnAmount = def.turnRate * timeDeltaF;
					if ((delta > 0.5f) && (turnAmount < delta)) {
						// rotate in the proper direction
						if (nextRotation < rotation) {
							if (delta > 180) {
								// LEAN_LEFT and LEAN_RIGHT are the two turning directions. After a turn
								// ends they become their _RESET actions.
								nextLegAction = RobotDef.LEAN_RIGHT;
								if (delta > turnAmount) {
									rotation += turnAmount;
								} else {
									rotation = nextRotation;
								}
							} else {
								nextLegAction = RobotDef.LEAN_LEFT;
								if (delta > turnAmount) {
									rotation -= turnAmount;
								} else {
									rotation = nextRotation;
								}
							}
						} else if (nextRotation > rotation) {
							if (delta > 180) {
								nextLegAction = RobotDef.LEAN_LEFT;
								if (delta > turnAmount) {
									rotation -= turnAmount;
								} else {
									rotation = nextRotation;
								}
							} else {
								nextLegAction = RobotDef.LEAN_RIGHT;
								if (delta > turnAmount) {
									rotation += turnAmount;
								} else {
									rotation = nextRotation;
								}
							}
						}
						rotation %= 360;
						if (rotation < 0) {
							rotation += 360;
						}
					} else {
						// Within 0.5 degrees or one turn step, the heading snaps. A lean then
						// plays its reset action, and when nothing is leaning or resetting the
						// legs stand.
						rotation = nextRotation;
						if (currentLegAction == RobotDef.LEAN_LEFT) {
							nextLegAction = RobotDef.LEAN_LEFT_RESET;
						} else if (currentLegAction == RobotDef.LEAN_RIGHT) {
							nextLegAction = RobotDef.LEAN_RIGHT_RESET;
						} else if ((currentLegAction != RobotDef.LEAN_LEFT_RESET)
								&& (currentLegAction != RobotDef.LEAN_RIGHT_RESET)) {
							nextLegAction = RobotDef.STANDING;
						}
					}

					// Subtracting 90 makes rotation 0 point up the screen: cos(-90) = 0 and
					// sin(-90) = -1, so vecY = -interpolation * speedMod.
					nextRotation = (rotation - 90) * MathUtil.DEG_TO_RAD;
					vecX = FloatMath.cos(nextRotation) * interpolation * speedMod;
					vecY = FloatMath.sin(nextRotation) * interpolation * speedMod;

					if (vecX == Float.NaN) {
						vecX = 0;
					}
					if (vecY == Float.NaN) {
						vecY = 0;
					}
				}
			} else {
				if (def.fighter) {
					nextLegAction = RobotDef.STANDING;
				}
			}

			// Non-fighters face their velocity. Boost uses BOOSTING and walking uses
			// WALK_WITH_HAND_WEAPON; firing, set below, overrides both.
			if (!def.fighter && ((vecX != 0) || (vecY != 0))) {
				if (boosting) {
					nextAction = RobotDef.BOOSTING;
					nextLegAction = RobotDef.STANDING;
				} else {
					nextAction = RobotDef.WALK_WITH_HAND_WEAPON;
					nextLegAction = RobotDef.WALKING;
				}
				rotation = MathUtil.calculateFacing(x, y, x + vecX, y + vecY) - 180;
			}

			if (firing) {
				nextAction = RobotDef.RECOIL_HAND_WEAPON;
			}

			// Torso action changes happen here only for a local robot with no AI and no remote AI,
			// and they restart the torso animation at frame 0.
			if (ai == null) {
				if (!remoteAi && (torso != null)) {
					if (nextAction != currentAction) {
						currentAction = nextAction;
						torso.animationTime = 0;
						torso.currentAnimation = animDefMap
								.get(def.topAnimations[nextAction]);
						torso.currentAnimationFrame = 0;
						if (def.secondaryTopAnimations != null) {
							torso.currentSecondAnimation = animDefMap
									.get(def.secondaryTopAnimations[nextAction]);
						}
					}
				}
			}

			if (nextLegAction != currentLegAction) {
				currentLegAction = nextLegAction;
				animationTime = 0;
				currentAnimation = animDefMap
						.get(def.bottomAnimations[nextLegAction]);
				currentAnimationFrame = 0;
				if (def.secondaryBottomAnimations != null) {
					currentSecondAnimation = animDefMap
							.get(def.secondaryBottomAnimations[nextLegAction]);
				}
			}

			/* Various status effects go here */
			if (stunTime > 0) {
				vecX *= 0.2f;
				vecY *= 0.2f;
				stunTime -= timeDelta;
			}

			weaponRecharge -= timeDelta;
			if (weaponRecharge <= 0) {
				weaponRecharge = 0;
			}

			if (energy <= 0) {
				energy = 0;
			}

			// Energy regenerates at baseEnginePower per second up to maxEnergy. This runs after
			// any firing and boost costs of the tick.
			if (energy < def.maxEnergy) {
				if (stunTime > 0) {
					energy += (def.baseEnginePower * timeDeltaF) / 2f;
				} else {
					energy += def.baseEnginePower * timeDeltaF;
				}
				if (energy > def.maxEnergy) {
					energy = def.maxEnergy;
				}
			}
		}

		// Knockback is added outside the death check. An epic death sets hitVecTime to the death
		// time, so the wreck keeps drifting while it explodes.
		if (hitVecTime > 0) {
			hitVecTime -= timeDelta;
			vecX += hitVecX;
			vecY += hitVecY;
		}

		if ((currentLife < def.maxLife)
				&& (currentLife <= LOW_LIFE_THRESHOLD)) {
			if ((animationTime % 1000) <= (((def.maxLife - currentLife) / 5) + 30)) {
				Particle p = Particle.getParticle(id, x, y,
						((MathUtil.rand.nextFloat()) - 0.5f) * w,
						((MathUtil.rand.nextFloat()) - 0.5f) * h, 0,
						SmokeDef.LOW_LIFE_SMOKE, animDefMap);
				p.currentAnimation = animDefMap.get(SmokeDef
						.getNextSmokeAnim());
				addGameObject(controller, p);
			}
		}

		super.update(timeDelta, controller);
		// During an epic death the wreck spins at turnRate and sets off a random explosion within
		// half its size on each interval. When the timer runs out it is marked killMe and the
		// final death effect plays.
		if ((deathTimer > 0) && (currentLife <= 0)) {
			deathAnimationInterval -= timeDelta;
			deathTimer -= timeDelta;
			rotation += def.turnRate * timeDeltaF;

			if (deathAnimationInterval <= 0) {
				controller.callback.playSound(controller.robotDeath, 0);
				GameObject deathExplosion = getDeathExplosion(
						getDeathExplosionDefinition(), x
								+ (((MathUtil.rand.nextFloat()) - 0.5f) * w / 2f),
						y + (((MathUtil.rand.nextFloat()) - 0.5f) * h / 2f));
				addGameObject(controller, deathExplosion);
				deathAnimationInterval = def.getDeathAnimationInterval();
			}
			if (deathTimer <= 0) {
				killMe = true;
				displayDeathAnimation(controller);
			}
		}

		if (powerupTime > 0) {
			if (powerupAnimationInterval <= 0) {
				Particle p = Particle
						.getParticle(
								id,
								x + (((MathUtil.rand.nextFloat()) - 0.5f) * w / 2f),
								y + (((MathUtil.rand.nextFloat()) - 0.5f) * h / 2f),
								0,
								-100,
								0,
								MathUtil.rand.nextBoolean() ? ParticleDef.HEALTH_SPARKLE_1
										: ParticleDef.HEALTH_SPARKLE_2,
								animDefMap);
				addGameObject(controller, p);
				powerupAnimationInterval = Robot.POWERUP_ANIMATION_INTERVAL;
			} else {
				powerupAnimationInterval -= timeDelta;
			}
			powerupTime -= timeDelta;
		}

		// The three buffs take turns through boostEffectCounter modulo 3. With only armour active,
		// a sparkle appears on every third emission. No sparkles show while cloaked.
		if ((armorBoost || speedBoost || weaponBoost) && (cloakTimer <= 0)) {
			if (boostAnimationInterval <= 0) {
				Particle p;
				if (armorBoost && (boostEffectCounter % 3 == 0)) {
					p = Particle.getParticle(
							id,
							x + (((MathUtil.rand.nextFloat()) - 0.5f) * w / 2f),
							y + (((MathUtil.rand.nextFloat()) - 0.5f) * h / 2f),
							((MathUtil.rand.nextFloat()) - 0.5f) * 100,
							((MathUtil.rand.nextFloat()) - 0.5f) * 100, 0,
							ParticleDef.ARMOR_SPARKLE, animDefMap);
					addGameObject(controller, p);
				}
				if (speedBoost && (boostEffectCounter % 3 == 1)) {
					p = Particle.getParticle(
							id,
							x + (((MathUtil.rand.nextFloat()) - 0.5f) * w / 2f),
							y + (((MathUtil.rand.nextFloat()) - 0.5f) * h / 2f),
							((MathUtil.rand.nextFloat()) - 0.5f) * 100,
							((MathUtil.rand.nextFloat()) - 0.5f) * 100, 0,
							ParticleDef.SPEED_SPARKLE, animDefMap);
					addGameObject(controller, p);
				}
				if (weaponBoost && (boostEffectCounter % 3 == 2)) {
					p = Particle.getParticle(
							id,
							x + (((MathUtil.rand.nextFloat()) - 0.5f) * w / 2f),
							y + (((MathUtil.rand.nextFloat()) - 0.5f) * h / 2f),
							((MathUtil.rand.nextFloat()) - 0.5f) * 100,
							((MathUtil.rand.nextFloat()) - 0.5f) * 100, 0,
							ParticleDef.WEAPON_SPARKLE, animDefMap);
					addGameObject(controller, p);
				}

				boostAnimationInterval = Robot.BOOST_ANIMATION_INTERVAL;
				boostEffectCounter++;
			} else {
				boostAnimationInterval -= timeDelta;
			}
		}

		if (cloakTimer > 0) {
			cloakTimer -= timeDelta;
			if (cloakTimer <= 0) {
				displayCloak(controller);
				setAllAlpha(1, this);
			}
		}

		if (showCloak) {
			displayCloak(controller);
			showCloak = false;
		}

		// Teleporting shows one particle at the old position and a following one at the new
		// position.
		if (showTeleport) {
			Particle p = Particle.getParticle(id, oldTeleportX, oldTeleportY,
					0, 0, 0, ParticleDef.TELEPORT_FULL, animDefMap);
			addGameObject(controller, p);
			displayTeleport(controller);
			showTeleport = false;
		}

		if (showShield) {
			if ((shieldObj != null) && shieldObj.killMe) {
				shieldObj.life = 0;
				shieldObj.killMe = true;
			}
			// The shield particle follows the robot, and its life is kept equal to shieldTimer. It
			// is removed when the timer expires.
			shieldObj = Particle.getParticle(this.id, x, y, 0, 0, 0,
					ParticleDef.ENERGY_SHIELD, animDefMap);
			shieldObj.life = shieldTimer;
			shieldObj.followObj = this;
			addGameObject(controller, shieldObj);
			showShield = false;
		}

		if (shieldTimer > 0) {
			shieldTimer -= timeDelta;
			if (shieldObj != null) {
				shieldObj.life = shieldTimer;
			}
			if (shieldTimer <= 0) {
				shieldObj.life = 0;
				shieldObj.killMe = true;
				shieldObj = null;
			}
		}

		// An ordinary robot just forgets its turrets once all are gone. A capital ship with none
		// left and death timings set starts its own epic death by setting life to 0.
		if (turrets != null) {
			if (!def.isCapitalShip()) {
				if (updateTurretPositions(controller) == 0) {
					turrets.clear();
				}
			} else {
				if ((updateTurretPositions(controller) == 0) && !killMe
						&& (deathTimer == 0) && (def.getDeathTime() > 0)
						&& (def.getDeathAnimationInterval() > 0)) {
					deathTimer = def.getDeathTime();
					deathAnimationInterval = def.getDeathAnimationInterval();
					currentLife = 0;
				}
			}
		}
	}

	/**
	 * The particle follows the robot, so the effect stays on it as it moves.
	 */
	public void displayTeleport(GameController controller) {
		Particle p = Particle.getParticle(id, x, y, vecX, vecY, 0,
				ParticleDef.TELEPORT_FULL, animDefMap);
		p.followObj = this;
		addGameObject(controller, p);
	}

	public void displayCloak(GameController controller) {
		Particle p = Particle.getParticle(id, x, y, vecX, vecY, 0,
				ParticleDef.CLOAK, animDefMap);
		p.followObj = this;
		addGameObject(controller, p);
	}

	public void displayEpicDeathAnimation() {
		// Non-turrets turn their current movement into knockback when it exceeds ten times the
		// existing hit vector on that axis. Own velocity is then zeroed, so only hitVec moves the
		// wreck for the death duration.
		if (!def.isTurret()) {
			float newRotation;

			float interpolation;

			interpolation = accel.getInterpolation(accelStartTime
					/ MAX_ACCEL_TIME);

			newRotation = (rotation - 90) * MathUtil.DEG_TO_RAD;
			vecX = FloatMath.cos((newRotation)) * interpolation * def.maxSpeed;
			vecY = FloatMath.sin((newRotation)) * interpolation * def.maxSpeed;

			if (vecX == Float.NaN) {
				vecX = 0;
			}
			if (vecY == Float.NaN) {
				vecY = 0;
			}

			if (Math.abs(hitVecX * 10f) < Math.abs(vecX)) {
				hitVecX = vecX;
			}

			if (Math.abs(hitVecY * 10f) < Math.abs(vecY)) {
				hitVecY = vecY;
			}
		}
		vecX = 0;
		vecY = 0;
		hitVecTime = def.getDeathTime();
		deathTimer = def.getDeathTime();

		deathAnimationInterval = def.getDeathAnimationInterval();

		firing = false;

		// Living turrets die along with the ship, each taking a random fraction of its knockback.
		// The list is cleared afterwards.
		if ((turrets != null) && !turrets.isEmpty()) {
			Robot turret;
			for (int i = 0; i < turrets.size(); i++) {
				turret = turrets.get(i);
				if ((turret != null) && (turret.currentLife > 0)
						&& !turret.killMe) {
					turret.currentLife = 0;
					turret.hitVecX = hitVecX * MathUtil.rand.nextFloat();
					turret.hitVecY = hitVecY * MathUtil.rand.nextFloat();
					turret.displayEpicDeathAnimation();
				}
			}
			turrets.clear();
		}
	}

	/**
	 * Recurses through both chain links, so the torso, both weapons and any hung muzzle flash
	 * share the alpha.
	 */
	static void setAllAlpha(float alpha, GameObject obj) {
		obj.a = alpha;
		if (obj.nextChain != null) {
			setAllAlpha(alpha, obj.nextChain);
		}
		if (obj.nextChain2 != null) {
			setAllAlpha(alpha, obj.nextChain2);
		}
	}

	void fireBullet(GameObject target, GameObject bulletFireFlash,
			float torsoRotation, GameObject currentWeapon,
			WeaponDef currentWeaponDef, GameController controller) {
		Bullet bullet;
		// The muzzle point is the weapon offset, raised by the weapon def's first pivot, then
		// rotated by the torso. At torso rotation 0 it is simply (origX + x, origY + y).
		float startingRotation = torsoRotation * MathUtil.DEG_TO_RAD;
		float sinTheta = FloatMath.sin(startingRotation);
		float cosTheta = FloatMath.cos(startingRotation);
		float newX;
		float newY;

		/*
		 * This puts the flash at the gun.
		 */
		float origX = currentWeapon.x;
		float origY = currentWeapon.y - currentWeaponDef.pivotPoints[0].y;
		newX = (origX * cosTheta) - (origY * sinTheta) + x;
		newY = (origY * cosTheta) + (origX * sinTheta) + y;

		bulletFireFlash.animationTime = 0;
		bulletFireFlash.x = 0;
		bulletFireFlash.y = -currentWeaponDef.pivotPoints[0].y;

		currentWeapon.nextChain = bulletFireFlash;

		if (currentWeaponDef.isAutoTarget()) {
			GameObject autoTarget = controller.findTarget(this);
			if (autoTarget != null) {
				target = autoTarget;
			}
		}

		// Spread shots fan across facingRange starting from its lower edge. Three bullets over 30
		// degrees at torso 0 leave at -15, -5 and 5. Robots with ignoreShots count the shot but
		// spawn bullets only when they are the player's.
		if (!currentWeaponDef.isHoldToFire()
				&& (currentWeaponDef.getNumPerShot() > 1)) {
			numShots[selectedWeapon]++;
			if (!ignoreShots || playerRobot) {
				float amountChange;
				startingRotation = torsoRotation
						- (currentWeaponDef.getFacingRange() / 2);
				amountChange = currentWeaponDef.getFacingRange()
						/ currentWeaponDef.getNumPerShot();
				for (int i = 0; i < currentWeaponDef.getNumPerShot(); i++) {
					bullet = Bullet.getBullet(this.id, newX, newY, 0, 0,
							startingRotation, currentWeaponDef, target,
							animDefMap, this);
					bullet.playerGenId = bulletIdGen++;
					addGameObject(controller, bullet);
					startingRotation += amountChange;
				}
			}
		} else if ((holdToFireBullet == null) || holdToFireBullet.killMe) {
			numShots[selectedWeapon]++;
			if (!ignoreShots || playerRobot) {
				if (currentWeaponDef.getFacingRange() != 0) {
					bullet = Bullet.getBullet(this.id, newX, newY, 0, 0,
							currentWeaponDef.getFacingModifier()
									+ torsoRotation
									+ (((MathUtil.rand.nextFloat()) - 0.5f) * currentWeaponDef
											.getFacingRange()),
							currentWeaponDef, target, animDefMap, this);
				} else {
					bullet = Bullet.getBullet(
							this.id,
							newX,
							newY,
							0,
							0,
							torsoRotation + currentWeaponDef.getFacingModifier(),
							currentWeaponDef, target, animDefMap, this);
				}
				bullet.playerGenId = bulletIdGen++;
				addGameObject(controller, bullet);
				if (currentWeaponDef.isHoldToFire()) {
					holdToFireBullet = bullet;
				}
			}
		}
	}

	/**
	 * Flash indexes past the flash array are ignored. A dead flash is placed, revived and re-added
	 * before the flicker runs.
	 */
	void drawBoost(GameController controller, float sinTheta, float cosTheta,
			float rotation, int flashIndex, float[] boostMount) {
		float origX;
		float origY;
		Particle p;
		if (flashIndex < boostFlash.length) {
			if (boostMount != null) {
				origX = boostMount[0];
				origY = boostMount[1];
			} else {
				origX = BOOST_MOUNT[flashIndex].x;
				origY = BOOST_MOUNT[flashIndex].y;
			}

			boostFlash[flashIndex].x = (origX * cosTheta) - (origY * sinTheta) + x;
			boostFlash[flashIndex].y = (origY * cosTheta) + (origX * sinTheta) + y;
			boostFlash[flashIndex].rotation = rotation;

			if (boostFlash[flashIndex].killMe) {
				boostFlash[flashIndex].killMe = false;
				boostAnimationFlicker[flashIndex] = 0;
				addGameObject(controller, boostFlash[flashIndex]);
			} else {
				// Every third tick the flash goes nearly transparent and, while boosting, drops a
				// smoke puff. On other ticks it shrinks in over the first 10 ticks: at tick 5,
				// scaleX is 2.25 and scaleY is 2.75.
				if ((boostAnimationFlicker[flashIndex] % 3) == 2) {
					boostFlash[flashIndex].a = 0.02f;
					if (boosting) {
						p = Particle
								.getParticle(
										0,
										boostFlash[flashIndex].x,
										boostFlash[flashIndex].y,
										((MathUtil.rand.nextFloat()) - 0.5f) * SMOKE_TRAIL_JITTER,
										((MathUtil.rand.nextFloat()) - 0.5f) * SMOKE_TRAIL_JITTER,
										0, SmokeDef.BOOST_TRAIL, animDefMap);
						p.scaleX = 1.25f;
						p.scaleY = 1.25f;
						p.currentAnimation = animDefMap.get(SmokeDef
								.getNextSmokeAnim());
						addGameObject(controller, p);
					}
				} else {
					if (boosting) {
						boostFlash[flashIndex].a = 0.35f;
						if (boostAnimationFlicker[flashIndex] < 10) {
							origX = (boostAnimationFlicker[flashIndex] / 10f);
							boostFlash[flashIndex].scaleX = 2.75f - origX;
							boostFlash[flashIndex].scaleY = 3.75f
									- (2.0f * origX);
						}
					} else {
						boostFlash[flashIndex].a = 0.2f;
						if (boostAnimationFlicker[flashIndex] < 10) {
							origX = (boostAnimationFlicker[flashIndex] / 10f);
							boostFlash[flashIndex].scaleX = 2.75f - origX;
							boostFlash[flashIndex].scaleY = 3.75f
									- (2.0f * origX);
						}
					}
				}
				if (cloakTimer > 0) {
					boostFlash[flashIndex].a = 0.075f;
				}
				boostAnimationFlicker[flashIndex]++;
			}
		}
	}

	@Override
	public void notifyDead() {
		secondaryWeaponId = 0;
		stopBoostAnimation();
	}

	@Override
	public void notifyBeforeDead() {
		secondaryWeaponId = 0;
		stopBoostAnimation();
	}

	/**
	 * Marks the flashes dead rather than removing them, so the next drawBoost call adds them
	 * again.
	 */
	public void stopBoostAnimation() {
		for (int i = 0; i < boostFlash.length; i++) {
			boostFlash[i].killMe = true;
		}
	}
}
