/*
 * Pools and drives projectile objects. getBullet takes a Bullet from a static pool or builds one,
 * resets its state from a WeaponDef, then calls reinitWithDef and initAnimations; notifyDead hands
 * it back to the pool. Each frame, update rebuilds velocity from origVecX/origVecY, resolves or
 * searches for a target, steers, counts down life, emits smoke or laser sparks, then passes to
 * GameObject.update. mergeDelta applies networked state: it extrapolates position by ping time and
 * flags a target change for the next update to resolve. The pool, the direction scratch array and
 * polyLookup are static and shared by every Bullet.
 */
package com.alralor.frg;

import android.util.FloatMath;

import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.SmokeDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.NetData;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.LinkedList;

public class Bullet extends GameObject {
	/**
	 * reclaimBullet stops adding once the pool holds this many, so bullets returned beyond the cap
	 * are simply not kept.
	 */
	private static final int INITIAL_POOL_SIZE = 100;
	private static final LinkedList<Bullet> BULLET_POOL = new LinkedList<Bullet>();
	/**
	 * Scratch array for mergeDelta's unit-vector step, shared by all instances so no array is
	 * allocated per call.
	 */
	private static final float[] direction = new float[2];

	static final int NUM_LIGHTNING_POINTS = 32;

	/**
	 * When true, getBullet always allocates and reclaimBullet never pools.
	 */
	public static boolean alwaysCreateNew = false;
	@NetData
	public byte playerGenId;
	@NetData(subfield = "id", subfieldType = WeaponDef.class)
	public WeaponDef def;
	@NetData(type = NetData.Type.DELTA)
	public int life;
	@NetData(type = NetData.Type.DELTA)
	public float origVecX;
	@NetData(type = NetData.Type.DELTA)
	public float origVecY;
	@NetData(type = NetData.Type.DELTA)
	public int targetId;
	@NetData(type = NetData.Type.DELTA)
	public float hitX;
	@NetData(type = NetData.Type.DELTA)
	public float hitY;

	GameObject target;
	int retargetTime;
	int trailTime;
	Robot spawner;
	boolean updateTarget;
	/**
	 * Thruster polygon buffers keyed by thruster animation name, filled lazily in reinitWithDef so
	 * bullets with the same thruster share one buffer.
	 */
	final static HashMap<String, Buffer> polyLookup = new HashMap<String, Buffer>();

	/**
	 * Discards any pooled bullets and refills the pool with INITIAL_POOL_SIZE fresh ones.
	 */
	public static void initPools() {
		BULLET_POOL.clear();
		for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
			BULLET_POOL.add(new Bullet());
		}
	}

	Bullet() {
		super(0, 0, 0, 0, BULLET_TYPE, null);
	}

	@Override
	protected void update(long timeDelta, GameController controller) {
		flickerCounter++;

		// Velocity is rebuilt from origVecX/Y each frame because the retarget wait halves
		// vecX/vecY and the LASER_STYLE branch overwrites them. Without this the halving would
		// compound from frame to frame.
		vecX = origVecX;
		vecY = origVecY;

		// Alpha follows remaining life: life 250 of a max 1000 gives a = 0.25.
		if (def.isFadeAway() && !def.isHoldToFire())
			a = (float) life / def.getMaxLife();

		// mergeDelta sets updateTarget when the networked targetId changes. The object is resolved
		// here and dropped unless its objType is ROBOT.
		if (this.updateTarget) {
			this.target = controller.getGameObject(this.targetId);
			if (this.target != null && this.target.objType != ROBOT) {
				this.target = null;
				this.targetId = 0;
			}
			this.updateTarget = false;
		} else if (def.autoTargetInterval != 0 && spawner != null && !spawner.killMe) {
			if (this.target == null || this.target.killMe || this.target.objType != ROBOT) {
				// retargetTime counts down between searches; a failed search restarts the full
				// autoTargetInterval wait.
				if (this.retargetTime <= 0) {
					GameObject potentialTarget = controller.findTarget(this);
					if (potentialTarget != null) {
						this.target = potentialTarget;
						this.targetId = this.target.id;
						// A bullet still below full alpha becomes opaque when it first gets a
						// target, and a cloak particle is attached to follow it.
						if (this.a < 1) {
							// Comes into existence
							this.a = 1;
							Particle p = Particle.getParticle(id, this.x, this.y, this.vecX, this.vecY, 0,
									ParticleDef.LITTLE_CLOAK, this.animDefMap);
							p.followObj = this;
							controller.addGameObject(p);
						}
					} else
						this.retargetTime = def.autoTargetInterval;
				} else {
					// While waiting to retarget, speed is halved for this frame only, since
					// vecX/vecY are rebuilt next frame.
					this.retargetTime -= timeDelta;
					vecX /= 2;
					vecY /= 2;
				}
			}
		}

		if (def.getTurnRate() != 0 && target != null) {
			// Facing minus 180, wrapped into 0..360: a facing of 90 gives -90, then 270.
			float desiredRot = MathUtil.calculateFacing(x, y, target.x, target.y) - 180;
			if (desiredRot < 0)
				desiredRot += 360;

			float turnAmount = def.getTurnRate() * timeDelta;
			float rotDiff = MathUtil.abs(desiredRot - rotation);
			// If within one step's turn the rotation snaps; otherwise a gap over 180 shifts
			// desiredRot by 360 so the turn goes the short way. Rotation 10 and desired 350 give a
			// gap of 340, desired becomes -10, and rotation decreases through 0.
			if (rotDiff <= turnAmount)
				rotation = desiredRot;
			else if (rotDiff > 180) {
				if (desiredRot > rotation)
					desiredRot -= 360;
				else if (desiredRot < rotation)
					desiredRot += 360;
			}
			if (desiredRot < rotation)
				rotation -= turnAmount;
			else if (desiredRot > rotation)
				rotation += turnAmount;

			// Rotation 0 maps to -90 degrees, so cos is 0 and sin is -1 and the bullet moves
			// toward negative y; speed is reset to max, dropping any spawner motion added at
			// spawn.
			float moveAngle = (rotation - 90) * MathUtil.DEG_TO_RAD;
			origVecX = FloatMath.cos(moveAngle) * def.getMaxSpeed();
			origVecY = FloatMath.sin(moveAngle) * def.getMaxSpeed();
		} else if (spawner != null) {
			// Hold-to-fire shots die when the spawner stops firing; this check runs only when the
			// bullet is not steering toward a target.
			if (def.isHoldToFire() && !spawner.firing)
				this.killMe = true;
			if (def.isMatchRobotFacing() && spawner.firing && spawner.nextChain != null
					&& spawner.nextChain.nextChain != null) {
				// Places the bullet by rotating the second chained object's offset, less the first
				// pivot point's y, by the first chained object's rotation about the spawner's
				// position.
				float theta = spawner.nextChain.rotation * MathUtil.DEG_TO_RAD;
				float sinTheta = FloatMath.sin(theta);
				float cosTheta = FloatMath.cos(theta);
				float origX = spawner.nextChain.nextChain.x;
				float origY = spawner.nextChain.nextChain.y - def.pivotPoints[0].y;
				x = (origX * cosTheta - origY * sinTheta) + spawner.x;
				y = (origY * cosTheta + origX * sinTheta) + spawner.y;
				this.rotation = spawner.nextChain.rotation;
			}
		}

		if (!def.isHoldToFire()) {
			// don't decrement life if we're holding since the robot can just end the fire
			// sequence to clear the weapon
			life -= timeDelta;
			if (life <= 0)
				killMe = true;
		} else {
			// A held fading weapon counts life down once while hitStyle is HIT_NONE, then switches to
			// HIT_RAYCAST with a full life.
			if (def.isFadeAway() && this.hitStyle == HIT_NONE) {
				this.life -= timeDelta;
				if (this.life <= 0) {
					this.hitStyle = HIT_RAYCAST;
					this.life = def.getMaxLife();
				}
			} else if (this.target != null) {
				// A held weapon outside the fade phase keeps its hit point on the target.
				this.hitX = this.target.x;
				this.hitY = this.target.y;
			}
		}

		if (def.getSmokeDef() != null) {
			// trailTime counts down to the next smoke puff; a def without its own smoke animation
			// gets the next shared smoke animation, otherwise the puff takes the bullet's
			// rotation.
			this.trailTime -= timeDelta;
			if (this.trailTime <= 0) {
				GameObject p = Particle.getParticle(0, this.x, this.y, 0, 0, 0, def.getSmokeDef(), this.animDefMap);
				if (def.getSmokeDef().animName == null)
					p.currentAnimation = this.animDefMap.get(SmokeDef.getNextSmokeAnim());
				else
					p.rotation = rotation;
				controller.addGameObject(p);
				this.trailTime = def.getSmokeFreq();
			}
		}

		// This branch runs only while life is still at its maximum, that is, while nothing above
		// has decremented it, and while there is a target to reach.
		if (def.getDrawStyle() == WeaponDef.LASER_STYLE && this.life == def.getMaxLife() && this.spawner != null
				&& this.spawner.objType == ROBOT && this.target != null) {
			// The laser reaches the target in one step: its vector spans the whole distance
			this.vecX = this.target.x - this.x;
			this.vecY = this.target.y - this.y;
			super.update(timeDelta, controller);
			if (this.hitStyle == HIT_RAYCAST) {
				// Spark particles land at the beam end, jittered up to 2.5 on each axis with a
				// random rotation; they share trailTime and smokeFreq with the smoke trail.
				this.trailTime -= timeDelta;
				if (this.trailTime <= 0) {
					controller.addGameObject(Particle.getParticle(0, this.x + this.vecX + (MathUtil.rand.nextFloat() - 0.5f) * 5, this.y
							+ this.vecY + (MathUtil.rand.nextFloat() - 0.5f) * 5, 0, 0, MathUtil.rand.nextInt(360),
							ParticleDef.LASER_HIT, this.animDefMap));
					this.trailTime = def.getSmokeFreq();
				}
			}
			// The laser ends as soon as the spawner dies or stops firing.
			if (this.spawner.killMe || !this.spawner.firing)
				killMe = true;
		} else
			super.update(timeDelta, controller);
	}

	@Override
	public void mergeDelta(GameObject obj, float pingTimeSec) {
		super.mergeDelta(obj, pingTimeSec);
		// A delta can only set killMe; a bullet already dead locally is never revived.
		if (!this.killMe && obj.killMe)
			this.killMe = obj.killMe;

		if (def != null) {
			// Life drops by 500 per second of ping, written to both objects: a ping of 0.2 s takes
			// 100 off.
			this.life = ((Bullet) obj).life = (int) (((Bullet) obj).life - 500.0F
					* pingTimeSec);
			this.interpTime = INTERPOLATION_TIME;

			direction[0] = ((Bullet) obj).origVecX;
			direction[1] = ((Bullet) obj).origVecY;
			MathUtil.calcUnitVector(direction);
			// The remote position is pushed along its unit direction by maxSpeed * ping / 3; speed
			// 300 and ping 0.1 s give 10 units. interpVec is the offset from the local position.
			float moveSinceDelta = def.getMaxSpeed() * pingTimeSec / 3.0F;
			this.interpX = ((Bullet) obj).x + direction[0] * moveSinceDelta;
			this.interpY = ((Bullet) obj).y + direction[1] * moveSinceDelta;
			this.interpVecX = this.interpX - this.x;
			this.interpVecY = this.interpY - this.y;

			// An offset within 2 units on an axis snaps that axis; if both axes snap,
			// interpolation is turned off, otherwise rotation is copied from the remote object.
			if (this.interpVecX <= 2 && this.interpVecX >= -2) {
				this.x = ((Bullet) obj).x;
				this.interpX = ((Bullet) obj).x;
				this.interpVecX = 0;
			}
			if (this.interpVecY <= 2 && this.interpVecY >= -2) {
				this.y = ((Bullet) obj).y;
				this.interpY = ((Bullet) obj).y;
				this.interpVecY = 0;
			}
			if (this.interpVecX == 0 && this.interpVecY == 0)
				this.interpTime = 0;
			else
				this.rotation = obj.rotation;
			this.origVecX = ((Bullet) obj).origVecX;
			this.origVecY = ((Bullet) obj).origVecY;
			this.hitX = ((Bullet) obj).hitX;
			this.hitY = ((Bullet) obj).hitY;
			// Only the id travels over the network, so a change just sets updateTarget and update
			// looks the object up on its next call.
			if (this.targetId != ((Bullet) obj).targetId) {
				this.updateTarget = true;
				this.targetId = ((Bullet) obj).targetId;
			}
		} else {
			// Without a def nothing is extrapolated: position and rotation snap to the remote
			// values.
			this.x = obj.x;
			this.y = obj.y;
			this.interpTime = 0;
			this.interpVecX = 0;
			this.interpVecY = 0;
			this.rotation = obj.rotation;
		}
	}

	@Override
	public void reinitWithDef() {
		if (def != null) {
			w = def.getBulletWidth();
			h = def.getBulletHeight();
			polyCoords = def.bulletPoly;

			// Starting at the full interval means the first target search waits one interval.
			this.retargetTime = def.autoTargetInterval;
			if (def.getThrusterAnim() != null) {
				AnimationDef aDef = this.animDefMap.get(def.getThrusterAnim());
				if (aDef != null) {
					// The thruster is a chained child drawn at offset (0, h) with its own frame
					// size; getBullet clears nextChain first, so a thruster never carries over
					// from a pooled bullet's old def.
					GameObject thrusterTrail = new GameObject(0, h, aDef.frames[0].width, aDef.frames[0].height,
							BULLET_FLASH, animDefMap);
					thrusterTrail.currentAnimation = aDef;
					thrusterTrail.chain = 1;
					thrusterTrail.polyCoords = polyLookup.get(def.getThrusterAnim());
					thrusterTrail.a = .75f;
					thrusterTrail.scaleX = 3.5f;
					thrusterTrail.scaleY = 3.5f;
					// The polygon is built once per thruster animation and reused from polyLookup
					// afterwards.
					if (thrusterTrail.polyCoords == null) {
						thrusterTrail.polyCoords = MathUtil.createPolyBuffer((int) thrusterTrail.w,
								(int) thrusterTrail.h);
						polyLookup.put(def.getThrusterAnim(), thrusterTrail.polyCoords);
					}
					nextChain = thrusterTrail;
				}
			}
		}
	}

	@Override
	public void notifyDead() {
		// Fields are left as they are; getBullet resets them when the bullet is reused.
		reclaimBullet(this);
	}

	public static Bullet getBullet(int spawnerId, float x, float y, float movX, float movY, float rot, WeaponDef def,
			GameObject target, HashMap<String, AnimationDef> resMap, Robot spawner) {
		Bullet b = null;
		if (BULLET_POOL.isEmpty() || alwaysCreateNew)
			b = new Bullet();
		else
			b = BULLET_POOL.removeFirst();

		// Every field that varies is reset here, because pooled bullets keep the state of their
		// last use.
		b.targetId = 0;
		b.updateTarget = false;
		b.nextChain = null;
		b.scaleX = 1;
		b.scaleY = 1;
		b.background = false;
		b.spawnerId = spawnerId;
		b.x = x;
		b.y = y;
		b.rotation = rot;
		// Velocity is max speed along rot - 90 plus the spawner's motion: rot 90, speed 10 and
		// movX 2 give origVecX 12 and origVecY 0. A zero-speed def inherits only the motion.
		if (def.getMaxSpeed() != 0) {
			b.origVecX = FloatMath.cos((rot - 90) * MathUtil.DEG_TO_RAD) * def.getMaxSpeed() + movX;
			b.origVecY = FloatMath.sin((rot - 90) * MathUtil.DEG_TO_RAD) * def.getMaxSpeed() + movY;
		} else {
			b.origVecX = movX;
			b.origVecY = movY;
		}
		b.vecX = b.origVecX;
		b.vecY = b.origVecY;
		b.life = def.getMaxLife();
		b.currentAnimationFrame = 0;
		b.animationTime = 0;
		b.killMe = false;
		// Lasers hit by raycast, all other styles by bounding box.
		if (def.getDrawStyle() == WeaponDef.LASER_STYLE)
			b.hitStyle = HIT_RAYCAST;
		else
			b.hitStyle = HIT_AABB;
		b.def = def;
		b.hitbox = def.getHitbox();

		b.target = target;

		b.a = def.getA();
		b.r = def.getR();
		b.g = def.getG();
		b.b = def.getB();

		b.animDefMap = resMap;

		b.spawner = spawner;

		// reinitWithDef and initAnimations read def and animDefMap, so they must run after both
		// are assigned.
		b.reinitWithDef();
		b.initAnimations();
		return b;
	}

	@Override
	public void initAnimations() {
		if (animDefMap != null && def != null && def.getBulletAnim() != null) {
			this.currentAnimation = animDefMap.get(def.getBulletAnim());
		}
	}

	static void reclaimBullet(Bullet b) {
		if (BULLET_POOL.size() < INITIAL_POOL_SIZE && !alwaysCreateNew)
			BULLET_POOL.add(b);
	}
}
