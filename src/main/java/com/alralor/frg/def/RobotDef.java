/*
 * Holds the stats and art references for one kind of robot: life, speed, energy, engine and
 * booster power, hitbox, per-action animation names, weapon pivot points and facings, turret and
 * death settings, and colours. Instances built with the protected constructor take sequential ids
 * from a static counter, starting with DUMMY_ROBOT_DEF, which the static block then gives two
 * texture definition files. Every setter stores the array or value it is given and every getter
 * returns the stored reference, so arrays are shared with callers rather than copied. createClone
 * makes copies that still share those arrays.
 */
package com.alralor.frg.def;

import android.util.Log;

import com.alralor.frg.Point;

public class RobotDef implements Cloneable {
	/**
	 * Relies on Object.clone, which copies fields shallowly: the clone gets its own scalar fields
	 * but points at the same animation, hitbox, colour and pivot arrays, so writing getColor()[0]
	 * on the clone also changes the source. If cloning throws, the source itself is returned after
	 * logging, and edits then apply to the original.
	 */
	public static RobotDef createClone(RobotDef rDef) {
		RobotDef def;
		
		try {
			def = (RobotDef)rDef.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(RobotDef.class.getSimpleName(), "Unexpected error cloning RobotDef");
			def = rDef;
		}
		
		return def;
	}
	
	// Must be initialised before DUMMY_ROBOT_DEF takes its id
	private static byte idGen = 1;
	
	/**
	 * Built while idGen is 1, so it takes id 1 and leaves idGen at 2 for the next definition made
	 * with the protected constructor.
	 */
	public static final RobotDef DUMMY_ROBOT_DEF = new RobotDef(1500, 100, 2100, 185, 330, new int[] { -10, -10, 10, 10 });
	
	static {
		// Texture definitions are not a constructor argument, so they are attached here once the
		// dummy exists.
		DUMMY_ROBOT_DEF.setTextureDefs(new String[] { "HeavyBallTop.xml", "BallLegs.xml" } );
	}

	/**
	 * Action codes 0 to 11, one per slot in the NUM_ACTIONS-long animation arrays below.
	 */
	public static final byte STANDING = 0;
	public static final byte WALKING = 1;
	public static final byte WALK_WITH_HAND_WEAPON = 2;
	public static final byte WALK_TO_HAND_WEAPON = 3;
	public static final byte WALK_TO_SHOULDER_WEAPON = 4;
	public static final byte RECOIL_HAND_WEAPON = 5;
	public static final byte RECOIL_SHOULDER_WEAPON = 6;
	public static final byte BOOSTING = 7;
	public static final byte LEAN_LEFT = 8;
	public static final byte LEAN_RIGHT = 9;
	public static final byte LEAN_LEFT_RESET = 10;
	public static final byte LEAN_RIGHT_RESET = 11;
	public static final int NUM_ACTIONS = 12;
	
	public static final int MAX_WEAPONS = 5;
	
	public static final byte DEATH_ANIMATION_DEFAULT = 0;
	public static final byte DEATH_ANIMATION_BLUEBALL = 1;
	
	public int id;
	public String name;
	
	public String[] topAnimations = new String[NUM_ACTIONS];
	public String[] bottomAnimations = new String[NUM_ACTIONS];
	
	public String[] secondaryTopAnimations;
	public String[] secondaryBottomAnimations;
	
	private int[][] turrets;
	private boolean turret;
	
	private int turretWidth;
	private int turretHeight;
	
	private int primaryWeapon;
	
	private int deathExplosionType;
	private int deathTime;
	private int deathAnimationInterval;
	
	public Point[][] weaponPivotPoints = null;
	public float[][] weaponFacings = null;
	
	public Point[][] weaponPivotPoints2 = null;
	public float[][] weaponFacings2 = null;
	
	public float[][] boostMount;
	public float[][] bottomBoostMount;
	
	public String[] textureDefs;
	
	public int[] hitbox;
	
	/**
	 * Stays at Integer.MAX_VALUE until setUnlockLevel is called, including for instances from the
	 * no-argument constructor.
	 */
	public int unlockLevel = Integer.MAX_VALUE;
	
	public int explodeOnHit = 0;
	
	public boolean fighter;
	public boolean torso;
	public float turnRate;
	
	public short maxLife;
	
	public int width;
	public int height;
	
	public short maxSpeed;
	public short maxEnergy;
	public int baseBoosterPower;
	public short baseEnginePower;
	public short maxSuper;
	
	/**
	 * Each instance starts with its own {1,1,1} arrays, but clones share them with their source.
	 */
	private float[] color = { 1, 1, 1 };
	private float[] color2 = { 1, 1, 1 };

	/**
	 * Leaves id, maxSuper and every stat at zero and does not advance idGen; callers fill the
	 * fields through setters.
	 */
	public RobotDef() {
		
	}

	protected RobotDef(int maxLife, int maxSpeed, int maxEnergy,
			int baseBoosterPower, int baseEnginePower, int[] hitbox) {
		// The post-increment hands out the current counter value and then bumps it; because idGen
		// is a byte it wraps from 127 to -128, so later ids go negative.
		setId(idGen++);
		
		// Arguments are narrowed to short, so values outside -32768 to 32767 wrap: 40000 would be
		// stored as -25536. baseBoosterPower is an int field but still passes through the short
		// cast here.
		this.maxLife = (short)maxLife;
		this.maxSpeed = (short)maxSpeed;
		this.maxEnergy = (short)maxEnergy;
		
		this.baseBoosterPower = (short)baseBoosterPower;
		this.baseEnginePower = (short)baseEnginePower;
		
		setHitbox(hitbox);
		
		// Only this constructor gives maxSuper a value, so DUMMY_ROBOT_DEF gets 135.
		maxSuper = 135;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setTopAnimations(String[] topAnimations) {
		this.topAnimations = topAnimations;
	}
	
	public String[] getTopAnimations() {
		return topAnimations;
	}
	
	public void setBottomAnimations(String[] bottomAnimations) {
		this.bottomAnimations = bottomAnimations;
	}
	
	public String[] getBottomAnimations() {
		return bottomAnimations;
	}
	
	public void setWeaponPivotPoints(Point[][] weaponPivotPoints) {
		this.weaponPivotPoints = weaponPivotPoints;
	}
	
	public Point[][] getWeaponPivotPoints() {
		return weaponPivotPoints;
	}
	
	public void setWeaponFacings(float[][] weaponFacings) {
		this.weaponFacings = weaponFacings;
	}
	
	public float[][] getWeaponFacings() {
		return weaponFacings;
	}
	
	/**
	 * Stores the caller's array without copying, so later edits to that array move the hitbox too.
	 */
	public void setHitbox(int[] hitbox) {
		this.hitbox = hitbox;
	}
	
	public int[] getHitbox() {
		return hitbox;
	}
	
	public void setTextureDefs(String[] textureDefs) {
		this.textureDefs = textureDefs;
	}
	
	public String[] getTextureDefs() {
		return textureDefs;
	}
	
	public void setUnlockLevel(int unlockLevel) {
		this.unlockLevel = unlockLevel;
	}
	
	public int getUnlockLevel() {
		return unlockLevel;
	}
	
	public void setMaxLife(short maxLife) {
		this.maxLife = maxLife;
	}
	
	public short getMaxLife() {
		return maxLife;
	}
	
	public void setMaxSpeed(short maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	public short getMaxSpeed() {
		return maxSpeed;
	}
	
	public void setMaxEnergy(short maxEnergy) {
		this.maxEnergy = maxEnergy;
	}
	
	public short getMaxEnergy() {
		return maxEnergy;
	}
	
	public void setBaseEnginePower(short baseEnginePower) {
		this.baseEnginePower = baseEnginePower;
	}
	
	public short getBaseEnginePower() {
		return baseEnginePower;
	}
	
	public void setMaxSuper(short maxSuper) {
		this.maxSuper = maxSuper;
	}
	
	public short getMaxSuper() {
		return maxSuper;
	}
	
	/**
	 * Takes an int, so unlike the constructor path, values beyond the short range are kept as
	 * given.
	 */
	public void setBaseBoosterPower(int baseBoosterPower) {
		this.baseBoosterPower = baseBoosterPower;
	}
	
	public int getBaseBoosterPower() {
		return baseBoosterPower;
	}
	
	public void setExplodeOnHit(int explodeOnHit) {
		this.explodeOnHit = explodeOnHit;
	}
	
	public int getExplodeOnHit() {
		return explodeOnHit;
	}

	public void setFighter(boolean fighter) {
		this.fighter = fighter;
	}
	
	public boolean isFighter() {
		return fighter;
	}
	
	public void setTurnRate(float turnRate) {
		this.turnRate = turnRate;
	}
	
	public float getTurnRate() {
		return turnRate;
	}
	
	public void setSecondaryBottomAnimations(String[] secondaryBottomAnimations) {
		this.secondaryBottomAnimations = secondaryBottomAnimations;
	}
	
	public String[] getSecondaryBottomAnimations() {
		return secondaryBottomAnimations;
	}
	
	public void setSecondaryTopAnimations(String[] secondaryTopAnimations) {
		this.secondaryTopAnimations = secondaryTopAnimations;
	}
	
	public String[] getSecondaryTopAnimations() {
		return secondaryTopAnimations;
	}

	public void setBoostMount(float[][] boostMount) {
		this.boostMount = boostMount;
	}
	
	public float[][] getBoostMount() {
		return boostMount;
	}
	
	public void setBottomBoostMount(float[][] bottomBoostMount) {
		this.bottomBoostMount = bottomBoostMount;
	}
	
	public float[][] getBottomBoostMount() {
		return bottomBoostMount;
	}

	private boolean capitalShip;
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public boolean isCapitalShip() {
		return capitalShip;
	}

	public void setCapitalShip(boolean capitalShip) {
		this.capitalShip = capitalShip;
	}
	
	public int[][] getTurrets() {
		return turrets;
	}
	
	public void setTurrets(int[][] turrets) {
		this.turrets = turrets;
	}
	
	public boolean isTurret() {
		return turret;
	}
	
	public void setTurret(boolean turret) {
		this.turret = turret;
	}

	public int getTurretWidth() {
		return turretWidth;
	}

	public void setTurretWidth(int turretWidth) {
		this.turretWidth = turretWidth;
	}

	public int getTurretHeight() {
		return turretHeight;
	}

	public void setTurretHeight(int turretHeight) {
		this.turretHeight = turretHeight;
	}

	public int getPrimaryWeapon() {
		return primaryWeapon;
	}

	public void setPrimaryWeapon(int primaryWeapon) {
		this.primaryWeapon = primaryWeapon;
	}

	public int getDeathExplosionType() {
		return deathExplosionType;
	}

	public void setDeathExplosionType(int deathExplosionType) {
		this.deathExplosionType = deathExplosionType;
	}

	public int getDeathTime() {
		return deathTime;
	}

	public void setDeathTime(int deathTime) {
		this.deathTime = deathTime;
	}

	public int getDeathAnimationInterval() {
		return deathAnimationInterval;
	}

	public void setDeathAnimationInterval(int deathAnimationInterval) {
		this.deathAnimationInterval = deathAnimationInterval;
	}

	public Point[][] getWeaponPivotPoints2() {
		return weaponPivotPoints2;
	}

	public void setWeaponPivotPoints2(Point[][] weaponPivotPoints2) {
		this.weaponPivotPoints2 = weaponPivotPoints2;
	}

	public float[][] getWeaponFacings2() {
		return weaponFacings2;
	}

	public void setWeaponFacings2(float[][] weaponFacings2) {
		this.weaponFacings2 = weaponFacings2;
	}
	
	/**
	 * Returns the stored array, so a caller writing into it recolours this definition and any
	 * clone sharing it.
	 */
	public float[] getColor() {
		return color;
	}
	
	public void setColor(float[] color) {
		this.color = color;
	}
	
	public float[] getColor2() {
		return color2;
	}
	
	public void setColor2(float[] color2) {
		this.color2 = color2;
	}

	public boolean isTorso() {
		return torso;
	}

	public void setTorso(boolean torso) {
		this.torso = torso;
	}
}
