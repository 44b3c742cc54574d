/*
 * Holds the settings for one weapon and its bullets: damage, fire rate, energy cost, sprite size
 * and hitbox, bullet speed, lifetime, color, spread and homing rate, smoke trail, sound, and flags
 * for effects such as heal, shield, cloak and teleport. There are two ways to build one. The
 * protected constructor plus the Animations, PivotPoints, Bullets, Trajectory and BulletColor
 * helpers builds the static presets at the end of the class. The public no-argument constructor is
 * followed by setters and then init(), which derives the polygon buffers and the SmokeDef from the
 * stored sizes and smoke settings. Each preset is built in its own static block, in declaration
 * order, taking the next id from a shared counter.
 */
package com.alralor.frg.def;

import android.util.Log;

import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;
import com.alralor.frg.Point;

import java.nio.Buffer;

/**
 * Implements Cloneable so that createClone can call Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class WeaponDef implements Cloneable {
	public static final int	BULLET_WIDTH = 25;
	public static final int	BULLET_HEIGHT = 25;
	public static final int	HITBOX_DIMEN = 10;
	public static final int	ENEMY_HITBOX_DIMEN = 5;
	
	public static final int	BULLET_STYLE = 0;
	public static final int	LIGHTNING_STYLE = 1;
	public static final int	PELLET_STYLE = 3;
	public static final int	LASER_STYLE = 5;
	
	/**
	 * Shared by all instances and advanced only by the protected constructor. Because it is
	 * declared above the presets, it already holds 1 when the first preset is built:
	 * DUMMY_WEAPON_DEF gets id 1, ENEMY_LASER 2, and so on to ENEMY_MISSILE with 6.
	 */
	private static byte	idGen = 1;
	
	public int id;
	public String	name;
	public int			damage;
	public short		fireRate; 
	public int			energyUsed;
	public int			w, h;
	/**
	 * The presets pass four ints here. The constructor stores the caller's array itself, not a
	 * copy.
	 */
	public int[]		hitbox;
	//angle offset from straight forward
	public int	facingModifier;
	//random +- facing range
	public int	facingRange;
	//homing turn in degrees per millisecond (Trajectory takes it per second)
	public float turnRate;
	public boolean spaceEvenly;
	//# of bullets fired per shot
	public int numPerShot;
	
	//bullet properties
	public Buffer bulletPoly;
	public String bulletAnim;
	public int	maxSpeed;
	//milliseconds the bullet will last
	public int	maxLife;
	public int	bulletWidth;
	public int	bulletHeight;
	public SmokeDef smokeDef;
	/**
	 * These smoke settings are read only by init() when it builds a SmokeDef. Setting them after
	 * init() does not change an existing smokeDef.
	 */
	private int smokeLife = 500;
	private float smokeRotateRate = 0f;
	private float smokeXRate = 0f;
	private float smokeYRate = 0f;
	private float smokeScaleXRate = 2.5f;
	private float smokeScaleYRate = 2.5f;
	private float smokeAlphaRate = -5.5f;
	private float smokeAlpha = 0.75f;
	public String smokeStyle;
	public int smokeFreq;
	/**
	 * Each channel starts at 1. init() passes r, g and b, but not a, into the SmokeDef, so
	 * BulletColor or these setters must run before init() to affect the smoke.
	 */
	public float a = 1f, r = 1f, g = 1f, b = 1f;
	public boolean fadeAway;
	public int pushback;
	/**
	 * In the shown code this is only ever set to one of the *_STYLE constants; it defaults to
	 * BULLET_STYLE.
	 */
	public int drawStyle = BULLET_STYLE;
	public Particle.Definition explosion;
	private int explosionType;
	public boolean holdToFire = false, matchRobotFacing = false;
	private boolean splashDamage;
	
	public String soundName;
	public int soundHandle;

	public String	selected, still, firing, thrusterAnim;

	// Upper arm, lower arm, barrel
	public Point[] pivotPoints = new Point[3];
	public Buffer polyCoords; 
	
	public boolean autoTarget;
	public int autoTargetInterval;
	
	//def id of the robot this weapon spawns as a turret, 0 for none
	private int attackBit;
	public boolean teleport;
	//healAmount > 0 indicates healing
	public int healAmount,shield;
	public int cloak;
	/**
	 * Defaults to Integer.MAX_VALUE until a setter assigns a level.
	 */
	public int unlockLevel = Integer.MAX_VALUE;

	/**
	 * Leaves id at 0 and both polygon buffers null. The caller sets the fields and then calls
	 * init() to build the buffers.
	 */
	public WeaponDef() {

	}

	protected WeaponDef(int damage, short fireRate, int energyUsed, int w,
			int h, int[] hitbox, int numPerShot) {
		// The post-increment gives this instance the counter's current value, then advances the
		// counter for the next one.
		this.setId(idGen++);
		this.setDamage(damage);
		this.setFireRate(fireRate);
		this.setEnergyUsed(energyUsed);
		this.setW(w);
		this.setH(h);
		this.setHitbox(hitbox);
		this.setNumPerShot(numPerShot);
		// Runs after setW and setH so the buffer uses the sizes just stored. Presets built this
		// way have polyCoords ready without calling init().
		polyCoords = MathUtil.createPolyBuffer(this.getW(), this.getH());
	}
	
	/**
	 * Builds both buffers from the current w, h, bulletWidth and bulletHeight, so those fields
	 * must be set first. Calling it again simply rebuilds the buffers.
	 */
	public void init(){
		polyCoords = MathUtil.createPolyBuffer(this.getW(), this.getH());
		bulletPoly = MathUtil.createPolyBuffer(bulletWidth, bulletHeight);
		
		// When a smoke style is set, the SmokeDef is built fresh here. This replaces any SmokeDef
		// stored earlier through Bullets or setSmokeDef. When smokeStyle is null, the existing
		// smokeDef is kept.
		if(this.smokeStyle != null){
			this.smokeDef = new SmokeDef(bulletWidth, bulletHeight, 
					this.getSmokeLife(), this.getSmokeRotateRate(), 
					this.getSmokeAlphaRate(), this.getSmokeXRate(), this.getSmokeYRate(),
					this.getSmokeScaleXRate(), this.getSmokeScaleYRate(), r, g, b, this.getSmokeAlpha());
		}
		
		// "self" reuses the bullet animation for the smoke trail
		if("self".equals(smokeStyle)) {
			// smokeDef is non-null here because both branches need a non-null smokeStyle, which
			// the block above used to create it. If bulletAnim is null, the animation name set is
			// null.
			smokeDef.setAnimationName(this.getBulletAnim());
		} else if(smokeStyle != null){
			smokeDef.setAnimationName(smokeStyle);
		}
	}
	
	protected void Animations(String selected, String still, String firing) {
		this.setSelected(selected);
		this.setStill(still);
		this.setFiring(firing);
	}
	
	/**
	 * Needs at least three arrays of at least two ints each. Any extra arrays are ignored, and
	 * fewer than three throws ArrayIndexOutOfBoundsException. It fills the fixed three-slot array
	 * in place.
	 */
	protected void PivotPoints(int[]... pivotPoints) {
		this.pivotPoints[0] = new Point(pivotPoints[0][0], pivotPoints[0][1]);
		this.pivotPoints[1] = new Point(pivotPoints[1][0], pivotPoints[1][1]);
		this.pivotPoints[2] = new Point(pivotPoints[2][0], pivotPoints[2][1]);
	}
	
	protected void Bullets(String bulletAnim, int maxSpeed, int maxLife, int bulletWidth, int bulletHeight, 
			SmokeDef smokeDef, int smokeFrequency) {
		
		this.setBulletAnim(bulletAnim);
		this.setMaxSpeed(maxSpeed);
		this.setMaxLife(maxLife);
		this.setBulletWidth(bulletWidth);
		this.setBulletHeight(bulletHeight);
		this.setSmokeDef(smokeDef);
		this.setSmokeFreq(smokeFrequency);
		// Builds bulletPoly right away from the given size, so a preset has its bullet polygon
		// without calling init().
		this.bulletPoly = MathUtil.createPolyBuffer(bulletWidth, bulletHeight);
	}
	
	protected void Explosion(Particle.Definition explosion){
		this.setExplosion(explosion);
	}
	
	/**
	 * turnRate arrives per second and is stored per millisecond.
	 */
	protected void Trajectory(int facingModifier, int facingRange, int turnRate, boolean spaceEvenly) {
		this.setFacingModifier(facingModifier);
		this.setFacingRange(facingRange);
		// Float division keeps fractions: ENEMY_MISSILE passes 30, stored as 30 / 1000F = 0.03.
		// Integer division would give 0.
		this.setTurnRate(turnRate / 1000F);
		this.setSpaceEvenly(spaceEvenly);
	}

	protected void BulletColor(float a, float r, float g, float b) {
		this.setA(a);
		this.setR(r);
		this.setG(g);
		this.setB(b);
	}

	public int getUnlockLevel() {
		return unlockLevel;
	}

	public void setUnlockLevel(int unlockLevel) {
		this.unlockLevel = unlockLevel;
	}

	public int getId() {
		return id;
	}

	public int getDamage() {
		return damage;
	}

	public short getFireRate() {
		return fireRate;
	}

	public int getEnergyUsed() {
		return energyUsed;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public int[] getHitbox() {
		return hitbox;
	}

	public int getFacingModifier() {
		return facingModifier;
	}

	public void setFacingModifier(int facingModifier) {
		this.facingModifier = facingModifier;
	}

	public int getFacingRange() {
		return facingRange;
	}

	public void setFacingRange(int facingRange) {
		this.facingRange = facingRange;
	}

	public float getTurnRate() {
		return turnRate;
	}

	/**
	 * Stores the value as given, with none of the /1000 conversion that Trajectory applies, so the
	 * caller passes a per-millisecond rate.
	 */
	public void setTurnRate(float turnRate) {
		this.turnRate = turnRate;
	}

	public boolean isSpaceEvenly() {
		return spaceEvenly;
	}

	public void setSpaceEvenly(boolean spaceEvenly) {
		this.spaceEvenly = spaceEvenly;
	}

	public int getNumPerShot() {
		return numPerShot;
	}

	public void setNumPerShot(int numPerShot) {
		this.numPerShot = numPerShot;
	}

	public String getBulletAnim() {
		return bulletAnim;
	}

	public void setBulletAnim(String bulletAnim) {
		this.bulletAnim = bulletAnim;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getMaxLife() {
		return maxLife;
	}

	public void setMaxLife(int maxLife) {
		this.maxLife = maxLife;
	}

	public int getBulletWidth() {
		return bulletWidth;
	}

	public void setBulletWidth(int bulletWidth) {
		this.bulletWidth = bulletWidth;
	}

	public int getBulletHeight() {
		return bulletHeight;
	}

	public void setBulletHeight(int bulletHeight) {
		this.bulletHeight = bulletHeight;
	}

	public SmokeDef getSmokeDef() {
		return smokeDef;
	}

	public void setSmokeDef(SmokeDef smokeDef) {
		this.smokeDef = smokeDef;
	}

	public int getSmokeFreq() {
		return smokeFreq;
	}

	public void setSmokeFreq(int smokeFreq) {
		this.smokeFreq = smokeFreq;
	}

	public float getA() {
		return a;
	}

	public void setA(float a) {
		this.a = a;
	}

	public float getR() {
		return r;
	}

	public void setR(float r) {
		this.r = r;
	}

	public float getG() {
		return g;
	}

	public void setG(float g) {
		this.g = g;
	}

	public float getB() {
		return b;
	}

	public void setB(float b) {
		this.b = b;
	}

	public boolean isFadeAway() {
		return fadeAway;
	}

	public void setFadeAway(boolean fadeAway) {
		this.fadeAway = fadeAway;
	}

	public int getPushback() {
		return pushback;
	}

	public void setPushback(int pushback) {
		this.pushback = pushback;
	}

	public int getDrawStyle() {
		return drawStyle;
	}

	public void setDrawStyle(int drawStyle) {
		this.drawStyle = drawStyle;
	}

	public Particle.Definition getExplosion() {
		return explosion;
	}

	public void setExplosion(Particle.Definition explosion) {
		this.explosion = explosion;
	}

	public boolean isHoldToFire() {
		return holdToFire;
	}

	public void setHoldToFire(boolean holdToFire) {
		this.holdToFire = holdToFire;
	}

	public boolean isMatchRobotFacing() {
		return matchRobotFacing;
	}

	public void setMatchRobotFacing(boolean matchRobotFacing) {
		this.matchRobotFacing = matchRobotFacing;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	public int getSoundHandle() {
		return soundHandle;
	}

	public void setSoundHandle(int soundHandle) {
		this.soundHandle = soundHandle;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public String getStill() {
		return still;
	}

	public void setStill(String still) {
		this.still = still;
	}

	public String getFiring() {
		return firing;
	}

	public void setFiring(String firing) {
		this.firing = firing;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public void setFireRate(short fireRate) {
		this.fireRate = fireRate;
	}

	public void setEnergyUsed(int energyUsed) {
		this.energyUsed = energyUsed;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setHitbox(int[] hitbox) {
		this.hitbox = hitbox;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Unlike PivotPoints, this replaces the array with a new one sized to the input, so the length
	 * can differ from three. Each inner array needs at least two ints.
	 */
	public void setPivotPoints(int[][] pivots){
		pivotPoints = new Point[pivots.length];
		int i = 0;
		for(int[] p : pivots){
			pivotPoints[i++] = new Point(p[0],p[1]);
		}
	}
	
	/**
	 * Only records the style. The SmokeDef is built from it when init() runs, and the value "self"
	 * makes the trail reuse the bullet animation.
	 */
	public void setSmokeTrail(String smokeStyle) {
		this.smokeStyle = smokeStyle;
	}


	public String getThrusterAnim() {
		return thrusterAnim;
	}

	public void setThrusterAnim(String thrusterAnim) {
		this.thrusterAnim = thrusterAnim;
	}

	public boolean isAutoTarget() {
		return autoTarget;
	}

	public void setAutoTarget(boolean autoTarget) {
		this.autoTarget = autoTarget;
	}

	public int getAutoTargetInterval() {
		return autoTargetInterval;
	}

	public void setAutoTargetInterval(int autoTargetInterval) {
		this.autoTargetInterval = autoTargetInterval;
	}

	public int getHealAmount() {
		return healAmount;
	}

	public void setHealAmount(int healAmount) {
		this.healAmount = healAmount;
	}

	public boolean isTeleport() {
		return teleport;
	}

	public void setTeleport(boolean teleport) {
		this.teleport = teleport;
	}

	public int getCloak() {
		return cloak;
	}

	public void setCloak(int cloak) {
		this.cloak = cloak;
	}

	public int getSmokeLife() {
		return smokeLife;
	}

	public void setSmokeLife(int smokeLife) {
		this.smokeLife = smokeLife;
	}

	public float getSmokeAlphaRate() {
		return smokeAlphaRate;
	}

	public void setSmokeAlphaRate(float smokeAlphaRate) {
		this.smokeAlphaRate = smokeAlphaRate;
	}

	public float getSmokeAlpha() {
		return smokeAlpha;
	}

	public void setSmokeAlpha(float smokeAlpha) {
		this.smokeAlpha = smokeAlpha;
	}

	public float getSmokeRotateRate() {
		return smokeRotateRate;
	}

	public void setSmokeRotateRate(float smokeRotateRate) {
		this.smokeRotateRate = smokeRotateRate;
	}

	public float getSmokeXRate() {
		return smokeXRate;
	}

	public void setSmokeXRate(float smokeXRate) {
		this.smokeXRate = smokeXRate;
	}

	public float getSmokeYRate() {
		return smokeYRate;
	}

	public void setSmokeYRate(float smokeYRate) {
		this.smokeYRate = smokeYRate;
	}

	public float getSmokeScaleXRate() {
		return smokeScaleXRate;
	}

	public void setSmokeScaleXRate(float smokeScaleXRate) {
		this.smokeScaleXRate = smokeScaleXRate;
	}

	public float getSmokeScaleYRate() {
		return smokeScaleYRate;
	}

	public void setSmokeScaleYRate(float smokeScaleYRate) {
		this.smokeScaleYRate = smokeScaleYRate;
	}

	public int getExplosionType() {
		return explosionType;
	}

	public void setExplosionType(int explosionType) {
		this.explosionType = explosionType;
	}

	public boolean isSplashDamage() {
		return splashDamage;
	}

	public void setSplashDamage(boolean splashDamage) {
		this.splashDamage = splashDamage;
	}

	public int getAttackBit() {
		return attackBit;
	}

	public void setAttackBit(int attackBit) {
		this.attackBit = attackBit;
	}

	/**
	 * Defaults to false until a setter changes it.
	 */
	private boolean keepsGoing;
	
	public boolean isKeepsGoing() {
		return keepsGoing;
	}

	public void setKeepsGoing(boolean keepsGoing) {
		this.keepsGoing = keepsGoing;
	}

	/**
	 * Defaults to 0 until a setter changes it.
	 */
	private int stunTime;
	public int getStunTime() {
		return stunTime;
	}

	public void setStunTime(int stunTime) {
		this.stunTime = stunTime;
	}

	public int getShield() {
		return shield;
	}

	public void setShield(int shield) {
		this.shield = shield;
	}

	/**
	 * Its hitbox is {-10, -10, 10, 10}, built from HITBOX_DIMEN, and one bullet is fired per shot.
	 * The static block that follows completes the setup, since the constructor sets only the core
	 * stats.
	 */
	public static final WeaponDef	DUMMY_WEAPON_DEF = new WeaponDef(40, (short) 140,
			35, 15, 30, new int[] { -HITBOX_DIMEN, -HITBOX_DIMEN,
					HITBOX_DIMEN, HITBOX_DIMEN }, 1);
	
	static {
		DUMMY_WEAPON_DEF.Animations("ChainGunHeavyStill", "ChainGunHeavyStill", "ChainGunHeavyFiring");
		DUMMY_WEAPON_DEF.PivotPoints(new int[] { 7, 12 }, new int[] { 7, 10 }, new int[] { 7, 0 });
		// A null bullet animation and a null SmokeDef with frequency 0 leave this preset without a
		// bullet sprite name or a smoke trail.
		DUMMY_WEAPON_DEF.Bullets(null, 650, 450, BULLET_WIDTH, BULLET_HEIGHT, null, 0);
		DUMMY_WEAPON_DEF.setDrawStyle(BULLET_STYLE);
		DUMMY_WEAPON_DEF.setSoundName("sound/Chain_Gun_2.ogg");
		DUMMY_WEAPON_DEF.setPushback(15);
	}

	// lasers are fadeAway lines
	//light saber...
	public static final WeaponDef ENEMY_LASER = new WeaponDef(20, (short)1, 50, 21, 42, 
			new int[] { -HITBOX_DIMEN, -HITBOX_DIMEN, HITBOX_DIMEN, HITBOX_DIMEN }, 1);
	static {
		ENEMY_LASER.Animations(null, null, null);
		ENEMY_LASER.PivotPoints(new int[] { 7, 12 }, new int[] { 7, 10 }, new int[] { 7, 0 });
		// Speed 0 with a 50 ms life, together with LASER_STYLE, hold-to-fire and fade-away below,
		// sets this preset apart from the moving projectile presets.
		ENEMY_LASER.Bullets(null, 0, 50, BULLET_WIDTH, BULLET_HEIGHT, null, 10);
		ENEMY_LASER.BulletColor(0.6f, 0.6f, 1.0f, 0.6f);
		ENEMY_LASER.setDrawStyle(LASER_STYLE);
		ENEMY_LASER.setSoundName("sound/Light_Sabre.ogg");
		ENEMY_LASER.setMatchRobotFacing(true);
		ENEMY_LASER.setHoldToFire(true);
		ENEMY_LASER.setFadeAway(true);
	}

	/**
	 * Integer division gives HITBOX_DIMEN/2 = 5, so the hitbox is {-5, -5, 5, 5}, half the size
	 * used by DUMMY_WEAPON_DEF.
	 */
	public static final WeaponDef ENEMY_BLASTER = new WeaponDef(100, (short)333, 500, 10, 10, new int[] {
			-(HITBOX_DIMEN/2), -(HITBOX_DIMEN/2), HITBOX_DIMEN/2, HITBOX_DIMEN/2 }, 1);
	static {
		ENEMY_BLASTER.Animations(null, null, null);
		ENEMY_BLASTER.PivotPoints(new int[] { 7, 12 }, new int[] { 7, 10 }, new int[] { 7, 0 });
		ENEMY_BLASTER.Bullets(null, 250, 1000, BULLET_WIDTH, BULLET_HEIGHT, null, 0);
		// Arguments go in the order a, r, g, b, so alpha is 0.8 and the color is r 0.6, g 0.4, b
		// 1.0.
		ENEMY_BLASTER.BulletColor(0.8f, 0.6f, 0.4f, 1.0f);
		ENEMY_BLASTER.setDrawStyle(PELLET_STYLE);
		ENEMY_BLASTER.setSoundName("sound/Shot_Gun.ogg");
		ENEMY_BLASTER.setPushback(30);
	}

	public static final WeaponDef ENEMY_RIFLE = new WeaponDef(50, (short)250, 300, 15, 30, new int[] {
			-(HITBOX_DIMEN/2), -(HITBOX_DIMEN/2), HITBOX_DIMEN/2, HITBOX_DIMEN/2 }, 1);
	static {
		ENEMY_RIFLE.Animations(null, null, null);
		ENEMY_RIFLE.PivotPoints(new int[] { 7, 12 }, new int[] { 7, 10 }, new int[] { 7, 0 });
		ENEMY_RIFLE.Bullets(null, 350, 750, BULLET_WIDTH, BULLET_HEIGHT, null, 0);
		ENEMY_RIFLE.setDrawStyle(BULLET_STYLE);
		ENEMY_RIFLE.setSoundName("sound/Chain_Gun.ogg");
		ENEMY_RIFLE.setPushback(15);
	}

	public static final WeaponDef ENEMY_SLIMER = new WeaponDef(150, (short)333, 140, 13, 23, new int[] {
			-(HITBOX_DIMEN/2), -(HITBOX_DIMEN/2), HITBOX_DIMEN/2, HITBOX_DIMEN/2 }, 1);
	static {
		ENEMY_SLIMER.Animations(null, null, null);
		ENEMY_SLIMER.PivotPoints(new int[] { 7, 17 }, new int[] { 7, 14 }, new int[] { 7, 0 });
		// SmokeDef.MINI_MISSILE_TRAIL is a static field, so every weapon given it refers to the
		// same object. It is stored directly, not built by init().
		ENEMY_SLIMER.Bullets(null, 375, 700, BULLET_WIDTH, BULLET_HEIGHT, SmokeDef.MINI_MISSILE_TRAIL, 50);
		ENEMY_SLIMER.BulletColor(0.9f, 0.2f, 0.2f, 1.0f);
		ENEMY_SLIMER.setDrawStyle(PELLET_STYLE);
		ENEMY_SLIMER.setSoundName("sound/Slime_Gun_2.ogg");
		ENEMY_SLIMER.setPushback(120);
	}

	public static final WeaponDef ENEMY_MISSILE = new WeaponDef(120, (short) 200, 120, 16, 16, new int[] {
			-(HITBOX_DIMEN/2), -(HITBOX_DIMEN/2), HITBOX_DIMEN/2, HITBOX_DIMEN/2 }, 1);
	static {
		ENEMY_MISSILE.Animations("MissileLauncherStill", 
				"MissileLauncherStill", "MissileLauncherStill");
		ENEMY_MISSILE.PivotPoints(new int[] { 9, 8 }, new int[] { 9, 8 }, new int[] { 9, -2 });
		
		ENEMY_MISSILE.Bullets(null, 300, 1500, BULLET_WIDTH, BULLET_HEIGHT, SmokeDef.MISSILE_TRAIL, 100);
		// ENEMY_MISSILE is the only preset here given an explosion definition.
		ENEMY_MISSILE.Explosion(ParticleDef.EXPLOSION_HIT);
		// No facing offset, a random spread of ±60, a homing rate of 30 per second (0.03 per
		// millisecond once stored), and bullets not spaced evenly.
		ENEMY_MISSILE.Trajectory(0, 60, 30, false);
		ENEMY_MISSILE.setDrawStyle(BULLET_STYLE);
		ENEMY_MISSILE.setSoundName("sound/Missile_Launcher.ogg");
		ENEMY_MISSILE.setPushback(100);
	}

	/**
	 * Object.clone copies fields shallowly, keeping the same id. On CloneNotSupportedException the
	 * same instance is returned, so edits to the result then change wDef.
	 */
	public static WeaponDef createClone(WeaponDef wDef) {
		WeaponDef def;
		try {
			// Arrays, buffers, points and the SmokeDef are shared with wDef. Replacing a field on
			// the copy leaves wDef unchanged, but editing one of those objects in place changes
			// both.
			def = (WeaponDef) wDef.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(WeaponDef.class.getSimpleName(), "Unexpected error cloning WeaponDef");
			def = wDef;
		}
		return def;
	}
}
