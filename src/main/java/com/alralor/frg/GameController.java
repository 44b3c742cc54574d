/*
 * Owns every live game object, filed into sparse arrays of lists keyed by object type, weapon draw
 * style or particle def id, with separate background maps and one shared map for untextured
 * particles. Each frame, update ticks every list and pulls out objects flagged killMe. For those
 * it clears their grid cells, returns any flag a dying robot held, and either finishes them at
 * once or queues them for flushDeletedObjects. onCollide resolves object pairs and hands bullet
 * hits to scoreHit for damage, kills, asteroid splits, drops and effects. applyControls turns a
 * Control snapshot into robot look, movement, boost and fire state.
 */
package com.alralor.frg;

import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.alralor.frg.def.BulletHitSparkle;
import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.Powerup;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.def.SmokeDef;
import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.Control;
import com.alralor.frg.network.ItemHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GameController {
	static final int CAMERA_LOOK = 1;
	static final int CAMERA_NO_ACTION = 0;
	static final int CAMERA_NO_CHANGE = -1;
	static final int CAMERA_RECENTER = 2;

	/**
	 * Written to accelStartTime whenever applyControls sees a boost or a joystick move, so each
	 * such input restarts the acceleration count.
	 */
	static final int DEFAULT_ACCEL_DURATION = 750;

	/**
	 * flushDeletedObjects keeps a queued object until its accumulated deathTime is strictly
	 * greater than this, so an object at exactly 1500 stays one more call.
	 */
	static final int OBJ_DEATH_GRACE_PERIOD = 1500;

	/**
	 * The victim's push vector in suicideRobot is a unit vector times this, so its length is
	 * always 200.
	 */
	static final int EXPLOSION_PUSHBACK_FACTOR = 200;

	/**
	 * Super meter gains. ON_HIT goes to a bullet's spawner for each scored hit and ON_DAMAGE to a
	 * robot that is hit. ON_SUICIDE goes to a robot that survives a suicide blast.
	 */
	static final int METER_ON_HIT = 1;
	static final int METER_ON_SUICIDE = 4;
	static final int METER_ON_KILL = 1;
	static final int METER_ON_DAMAGE = 2;

	/**
	 * Sound handles handed to callback.playSound: robotDeath on a kill and bulletHit on a hit that
	 * does not kill.
	 */
	protected int newEnemy;
	protected int bulletHit;
	protected int robotDeath;
	protected int rocketHit;
	protected int fogTime;
	protected int nukeTime;
	protected int lowEnergyWarning;
	protected int lowLifeWarning;
	protected int boostSound;
	/**
	 * Kill counts keyed by RobotDef id, raised only when the killing bullet's spawnerId equals the
	 * player's id.
	 */
	protected final SparseIntArray kills = new SparseIntArray();
	/**
	 * Hit counts keyed by weapon def id, raised for every scored hit whose bullet has a spawner,
	 * not only the player's.
	 */
	protected final SparseIntArray hits = new SparseIntArray();
	protected final SparseIntArray killsByWeapon = new SparseIntArray();

	/**
	 * Foreground objects that are neither bullets nor particles, keyed by objType. update walks
	 * them with valueAt, which follows ascending key order.
	 */
	protected final SparseArray<ArrayList<GameObject>> layers = new SparseArray<ArrayList<GameObject>>();
	protected final SparseArray<ArrayList<GameObject>> backgroundLayers = new SparseArray<ArrayList<GameObject>>();
	protected final ArrayList<GameObject> outOfRange = new ArrayList<GameObject>(50);
	protected final ArrayList<GameObject> inRange = new ArrayList<GameObject>(50);
	/**
	 * Foreground bullets keyed by their WeaponDef draw style.
	 */
	protected final SparseArray<ArrayList<GameObject>> bullets = new SparseArray<ArrayList<GameObject>>();
	protected final SparseArray<ArrayList<GameObject>> backgroundBullets = new SparseArray<ArrayList<GameObject>>();
	/**
	 * Foreground textured particles keyed by def id. Powerups are particles too, so they land
	 * here.
	 */
	protected final SparseArray<ArrayList<GameObject>> particles = new SparseArray<ArrayList<GameObject>>();
	protected final SparseArray<ArrayList<GameObject>> backgroundParticles = new SparseArray<ArrayList<GameObject>>();
	/**
	 * Filled from both addGameObject paths, so untextured background particles share these lists
	 * with foreground ones.
	 */
	protected final SparseArray<ArrayList<GameObject>> noTextureParticles = new SparseArray<ArrayList<GameObject>>();
	/**
	 * Its hitbox is replaced in the constructor with one spanning 31 units either side of its
	 * position.
	 */
	protected final GameObject bazookaSplashBox = new GameObject(0, 0, 64, 64, GameObject.EXPLOSION_SPLASH, null);

	public GameMap map;

	// allObjects allows lookup of objects by their id
	protected final ArrayList<GameObject> deletedObjects;
	/**
	 * Null, like deletedObjects, unless the controller was built with trackDeletedObjects.
	 */
	protected final SparseArray<GameObject> allObjects;
	/**
	 * Maps a robot id to the id of the flag it carries. Lookups pass -1 as the default, so -1
	 * means the robot holds no flag.
	 */
	protected final SparseIntArray flagHolders = new SparseIntArray(5);

	final public AndroidCallback callback;
	public Robot playerObj;
	static final int PLAYER_TOUCH_BOX = 32;
	static final int PLAYER_BOOST_BOX = 64;
	/**
	 * Two-slot buffer shared by scoreHit and suicideRobot for unit vectors. Each use writes both
	 * slots before calcUnitVector, so nothing carries over between uses.
	 */
	final float[] scratch = new float[2];

	/**
	 * Taken from the callback when there is one, else an empty map, and passed to every particle
	 * and asteroid this class builds.
	 */
	final private HashMap<String, AnimationDef> animDefMap;

	protected final ItemHelper itemHelper;

	/**
	 * trackDeletedObjects switches id lookup and deferred deletion on or off together. Without it,
	 * getGameObject always returns null, killed layer objects and bullets are finished at once,
	 * and flushDeletedObjects cannot be used.
	 */
	public GameController(final AndroidCallback callback,final Robot playerObj,final boolean trackDeletedObjects,final ItemHelper itemHelper) {
		this.itemHelper = itemHelper;
		if (trackDeletedObjects) {
			this.deletedObjects = new ArrayList<GameObject>(20);
			this.allObjects = new SparseArray<GameObject>();
		} else {
			this.deletedObjects = null;
			this.allObjects = null;
		}

		this.callback = callback;
		this.playerObj = playerObj;

		if (this.callback != null) {
			this.animDefMap = this.callback.getAnimDefMap();
		} else {
			this.animDefMap = new HashMap<String, AnimationDef>();
		}

		// creates all the arrays for collision detection
		this.layers.append(GameObject.FLAG, new ArrayList<GameObject>(5));
		this.layers.append(GameObject.ASTEROID, new ArrayList<GameObject>(50));
		this.layers.append(GameObject.RECHARGE_BASE, new ArrayList<GameObject>(2));
		this.layers.append(GameObject.WEAPON_DROP, new ArrayList<GameObject>(2));
		this.layers.append(GameObject.CAPITAL_SHIP, new ArrayList<GameObject>(5));
		this.layers.append(GameObject.ROBOT, new ArrayList<GameObject>(50));

		this.layers.append(GameObject.PLAYER_TARGET, new ArrayList<GameObject>(1));
		this.layers.append(GameObject.BULLET_FLASH, new ArrayList<GameObject>(10));
		this.layers.append(GameObject.RETICLE, new ArrayList<GameObject>(5));

		// Bullet lists are fetched without being created, so a foreground bullet's draw style must
		// be one of these four keys.
		this.bullets.append(WeaponDef.LIGHTNING_STYLE, new ArrayList<GameObject>(5));
		this.bullets.append(WeaponDef.PELLET_STYLE, new ArrayList<GameObject>(25));
		this.bullets.append(WeaponDef.BULLET_STYLE, new ArrayList<GameObject>(25));
		this.bullets.append(WeaponDef.LASER_STYLE, new ArrayList<GameObject>(10));

		this.particles.append(ParticleDef.BULLET_HIT.id, new ArrayList<GameObject>(25));
		this.particles.append(ParticleDef.EXPLOSION_HIT.id, new ArrayList<GameObject>(10));
		this.particles.append(ParticleDef.ROBOT_EXPLOSION.id, new ArrayList<GameObject>(5));
		this.particles.append(ParticleDef.SLIME_HIT.id, new ArrayList<GameObject>(10));
		this.particles.append(ParticleDef.LASER_HIT.id, new ArrayList<GameObject>(10));
		this.particles.append(BulletHitSparkle.INSTANCE.id, new ArrayList<GameObject>(25));
		// powerups
		this.particles.append(Powerup.HEALTH.id, new ArrayList<GameObject>(5));
		// smoke
		this.particles.append(SmokeDef.BOOST_TRAIL.id, new ArrayList<GameObject>(15));
		this.particles.append(SmokeDef.LOW_LIFE_SMOKE.id, new ArrayList<GameObject>(25));

		// A fresh array, so changing it does not touch any hitbox shared with other objects.
		this.bazookaSplashBox.hitbox = new int[] { -31, -31, 31, 31 };
	}

	/**
	 * Background objects are drawn at half scale and ticked from the background maps. Untextured
	 * particles still go to the shared noTextureParticles.
	 */
	public void addBackgroundGameObject(final GameObject gameObject) {
		gameObject.background = true;
		gameObject.scaleX = 0.5f;
		gameObject.scaleY = 0.5f;
		addGameObject(gameObject, this.backgroundBullets, this.backgroundParticles, this.backgroundLayers);

	}

	/**
	 * Routes into the foreground maps.
	 */
	public void addGameObject(final GameObject gameObject) {
		addGameObject(gameObject, this.bullets, this.particles, this.layers);
	}

	/**
	 * The target list is chosen by kind: bullets by draw style, untextured particles by def id,
	 * other particles by def id, and everything else by objType. Particle and layer lists are
	 * created on demand with room for ten.
	 */
	public void addGameObject(final GameObject gameObject, final SparseArray<ArrayList<GameObject>> bullets, final SparseArray<ArrayList<GameObject>> particles,
			final SparseArray<ArrayList<GameObject>> layers) {
		if (gameObject.objType == GameObject.BULLET_TYPE) {
			final Bullet b = (Bullet) gameObject;
			if (b.def != null) {
				// A bullet with a null def is only logged, yet it is still registered in
				// allObjects below.
				bullets.get(b.def.getDrawStyle()).add(b);
			} else {
				Log.w(getClass().getSimpleName(), "Trying to add bullet with a null WeaponDef");
			}
		} else if (gameObject.objType == GameObject.PARTICLE) {
			final Particle p = (Particle) gameObject;
			if (p.def.noTexture) {
				ArrayList<GameObject> arrayList = this.noTextureParticles.get(p.def.id);
				if (arrayList == null) {
					arrayList = new ArrayList<GameObject>(10);
					this.noTextureParticles.put(p.def.id, arrayList);
				}
				arrayList.add(p);
			} else {
				ArrayList<GameObject> arrayList = particles.get(p.def.id);
				if (arrayList == null) {
					arrayList = new ArrayList<GameObject>(10);
					particles.put(p.def.id, arrayList);
				}
				arrayList.add(p);
			}
		} else {
			ArrayList<GameObject> arrayList = layers.get(gameObject.objType);
			if (arrayList == null) {
				arrayList = new ArrayList<GameObject>(10);
				layers.put(gameObject.objType, arrayList);
			}
			arrayList.add(gameObject);
		}
		// Ids from other sources can repeat. SparseArray.append then acts like put, so the newer
		// object replaces the older one for getGameObject.
		if (this.allObjects != null) {
			this.allObjects.append(gameObject.id, gameObject);
		}
	}

	/**
	 * Returns null when id lookup is off or the id is unknown.
	 */
	public GameObject getGameObject(final int id) {
		return this.allObjects != null ? this.allObjects.get(id) : null;
	}

	/**
	 * Lists are ticked in a fixed order: layers, bullets, particles, then the three background
	 * maps, and last the untextured particles. Only the first two maps get grid cleanup, flag
	 * return and deferred deletion. The rest call notifyDead at once, without notifyBeforeDead.
	 */
	public void update(final long timeDelta) {
		int size = this.layers.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.layers.valueAt(k);
			int count = gameObjList.size();
			// count is read once. Removing at i shifts the next item into slot i, so i-- and
			// count-- revisit that slot. Items added to this list during its own pass sit past
			// count and first tick next frame.
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					// Cells are worked out from the object's current position and hitbox. The
					// object is cleared from each of those cells so findTarget and grid scans no
					// longer see it. GameObject.hitboxLoc is a shared buffer, so it is only valid
					// until the next findAffectedCells call.
					if (gameObject.hittable) {
						final int numPoints = findAffectedCells(GameObject.hitboxLoc, gameObject);
						for (int l = 0; l < numPoints; l++) {
							final Point p = GameObject.hitboxLoc[l];
							final int ix = p.x;
							final int iy = p.y;
							final GameMap.Cell[][] grid = this.map.grid;
							// Cells off the grid are skipped. grid[0].length serves as the height
							// of every column.
							if (ix >= 0 && ix < grid.length) {
								if (iy >= 0 && iy < grid[0].length) {
									// Every slot is scanned, so an object listed twice in one cell
									// is cleared twice.
									for (int j = 0; j < grid[ix][iy].occupiers.length; j++) {
										if (grid[ix][iy].occupiers[j] == gameObject) {
											grid[ix][iy].occupiers[j] = null;
										}
									}
								}
							}
						}
					}
					// A dying robot that held a flag returns it. When id lookup is off, the flag
					// is found by scanning the FLAG layer.
					if (gameObject.objType == GameObject.ROBOT) {
						// The -1 default tells "no flag" apart from a real flag id of 0.
						if (this.flagHolders.get(gameObject.id, -1) != -1) {
							final int flagId = this.flagHolders.get(gameObject.id);
							Flag flag = null;
							if (this.allObjects != null) {
								flag = (Flag) getGameObject(flagId);
							}
							if (flag == null) {
								final ArrayList<GameObject> flags = this.layers.get(GameObject.FLAG);
								final int s = flags.size();
								for (int z = 0; z < s; z++) {
									final GameObject tmpFlag = flags.get(z);
									if (tmpFlag.id == flagId && tmpFlag instanceof Flag) {
										flag = (Flag) tmpFlag;
										break;
									}
								}
							}
							if (flag != null) {
								flag.reset();
							}
							this.flagHolders.delete(gameObject.id);
						}
					}
					// notifyBeforeDead runs on both paths. deathTime is reset so the grace period
					// in flushDeletedObjects counts from this frame.
					gameObject.notifyBeforeDead();
					if (this.deletedObjects != null) {
						gameObject.deathTime = 0;
						this.deletedObjects.add(gameObject);
					} else {
						gameObject.notifyDead();
					}
				}
			}
		}
		// Bullets are never put in grid cells here, so they need no occupier cleanup, but they are
		// queued like layer objects.
		size = this.bullets.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.bullets.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyBeforeDead();
					if (this.deletedObjects != null) {
						gameObject.deathTime = 0;
						this.deletedObjects.add(gameObject);
					} else {
						gameObject.notifyDead();
					}
				}
			}
		}

		// Particles, powerups included, are finished at once and never queued.
		size = this.particles.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.particles.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyDead();
				}
			}
		}

		// Background objects take the simple path: remove and call notifyDead at once.
		size = this.backgroundLayers.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.backgroundLayers.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyDead();
				}
			}
		}

		size = this.backgroundBullets.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.backgroundBullets.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyDead();
				}
			}
		}

		size = this.backgroundParticles.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.backgroundParticles.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyDead();
				}
			}
		}
		// Holds both foreground and background untextured particles, as addGameObject always files
		// them here.
		size = this.noTextureParticles.size();
		for (int k = 0; k < size; k++) {
			final ArrayList<GameObject> gameObjList = this.noTextureParticles.valueAt(k);
			int count = gameObjList.size();
			for (int i = 0; i < count; i++) {
				final GameObject gameObject = gameObjList.get(i);
				gameObject.update(timeDelta, this);
				if (gameObject.killMe) {
					gameObjList.remove(i);
					i--;
					count--;
					gameObject.notifyDead();
				}
			}
		}

	}

	/**
	 * fills hitboxLoc with the 64x64 grid cells covered by the object's hitbox
	 * and returns how many were written
	 */
	protected int findAffectedCells(final Point[] hitboxLoc, final GameObject gameObject) {
		// The cast applies to the sum, and integer division truncates toward zero. With 64-wide
		// cells, x=-10 gives cell 0, not -1. An object at x=100 with hitbox x from -16 to 16
		// covers 84..116, which gives x1=x2=1, one column. hitboxLoc must hold at least
		// (x2-x1+1)*(y2-y1+1) points, since nothing checks its length. A null hitbox returns 0.
		int numPoints = 0;
		int x1, x2, y1, y2;
		final int[] hitbox = gameObject.hitbox;
		if (hitbox != null) {
			x1 = (int) (gameObject.x + hitbox[0]) / GameMap.MAP_CELL_WIDTH;
			y1 = (int) (gameObject.y + hitbox[1]) / GameMap.MAP_CELL_HEIGHT;
			x2 = (int) (gameObject.x + hitbox[2]) / GameMap.MAP_CELL_WIDTH;
			y2 = (int) (gameObject.y + hitbox[3]) / GameMap.MAP_CELL_HEIGHT;
			for (int i = x1; i <= x2; i++) {
				for (int j = y1; j <= y2; j++) {
					hitboxLoc[numPoints].x = i;
					hitboxLoc[numPoints].y = j;
					numPoints++;
				}
			}
		}
		return numPoints;
	}

	/**
	 * Scans grid cells in a 200-unit box around the shooter and returns the nearest robot
	 * occupier, or null. Because of the <= test, an equally close robot found later replaces an
	 * earlier one. A bullet shooter must have a non-null spawner.
	 */
	protected GameObject findTarget(final GameObject shooter) {
		int startX = (int) (shooter.x - 200) / GameMap.MAP_CELL_WIDTH;
		int startY = (int) (shooter.y - 200) / GameMap.MAP_CELL_HEIGHT;
		int endX = (int) (shooter.x + 200) / GameMap.MAP_CELL_WIDTH;
		int endY = (int) (shooter.y + 200) / GameMap.MAP_CELL_HEIGHT;
		final GameMap.Cell[][] cells = this.map.grid;
		float closestRange = Float.MAX_VALUE;
		float range;
		GameObject closest = null;
		for (int i = startX; i <= endX; i++) {
			if (i < 0 || i >= cells.length) {
				continue;
			}
			final GameMap.Cell[] column = cells[i];
			for (int j = startY; j <= endY; j++) {
				if (j < 0 || j >= column.length) {
					continue;
				}
				final GameObject[] occupiers = column[j].occupiers;
				if (occupiers != null) {
					for (int k = 0; k < occupiers.length; k++) {
						final GameObject obj = occupiers[k];
						if (obj != null && obj.objType == GameObject.ROBOT) {
							final Hittable hit = (Hittable) obj;
							// A robot shooter skips its own group, itself included, and any
							// cloaked robot.
							if (shooter.objType == GameObject.ROBOT && (hit.playerGroup == ((Hittable) shooter).playerGroup || ((Robot) hit).cloakTimer > 0)) {
								continue;
							}
							// A bullet skips robots in its spawner's group, and skips every
							// candidate while the spawner's cloakTimer is positive.
							if (shooter.objType == GameObject.BULLET_TYPE && (hit.playerGroup == ((Bullet) shooter).spawner.playerGroup || ((Bullet) shooter).spawner.cloakTimer > 0)) {
								continue;
							}
							range = MathUtil.calcDistance(shooter.x, shooter.y, obj.x, obj.y);

							if (range <= closestRange) {
								closest = obj;
								closestRange = range;
							}
						}
					}
				}
			}
		}
		return closest;
	}

	/**
	 * Only robots are moved. Edges 0 and 2 shift x and edges 1 and 3 shift y, by the signed px the
	 * caller gives.
	 */
	protected void onWorldEdge(final int edge, final int px, final GameObject gameObject) {
		if (gameObject.objType == GameObject.ROBOT) {
			switch (edge) {
			case 0:
			case 2:
				gameObject.x += px;
				break;
			case 1:
			case 3:
				gameObject.y += px;
			}
		}
	}

	/**
	 * resolves a collision of gameObj1 against gameObj2
	 */
	boolean onCollide(final GameObject gameObj1, final GameObject gameObj2, final int px, final int py) {
		// Returns true for non-turret robot pairs, for every bullet striking a robot or asteroid,
		// and for particle pickups. Every other pair, including a robot pushed off an asteroid,
		// returns false. A robot pair that includes a turret matches no branch and gets no push.
		if (gameObj1.objType == GameObject.ROBOT && gameObj2.objType == GameObject.ROBOT) {
			final Robot r1 = (Robot) gameObj1;
			final Robot r2 = (Robot) gameObj2;
			if (!r1.def.isTurret() && !r2.def.isTurret()) {
				if (r1.playerGroup != r2.playerGroup) {
					// r1 is tested first, so if both robots explode on contact, only r1 goes off
					// in this call.
					if (r1.def.getExplodeOnHit() > 0) {
						if (this.callback != null) {
							this.callback.explosion();
						}
						// kill the player and push him back
						suicideRobot(r1, r2);
					} else if (r2.def.getExplodeOnHit() > 0) {
						if (this.callback != null) {
							this.callback.explosion();
						}
						suicideRobot(r2, r1);
					}
				}
				// the smaller value gets thrown off
				if (Math.abs(px) < Math.abs(py)) {
					gameObj1.x += px;
				} else {
					gameObj1.y += py;
				}
				return true;
			}
		} else if (gameObj1.objType == GameObject.BULLET_TYPE && (gameObj2.objType == GameObject.ROBOT || gameObj2.objType == GameObject.ASTEROID)) {
			final Bullet b = (Bullet) gameObj1;
			final Hittable target = (Hittable) gameObj2;
			// A target already flagged killMe absorbs the bullet with no damage and no effect.
			if (target.killMe) {
				return true;
			}
			// Group 0 on either side allows friendly fire. A bullet cannot hit its spawner, its
			// spawner's parent or child, or a sibling with the same non-zero parentId. A bullet
			// without a spawner passes through and is not scored.
			if (b.spawner != null
					&& (b.spawner.playerGroup != target.playerGroup || b.spawner.playerGroup == 0 || target.playerGroup == 0)
					&& (b.spawner.id != target.id)
					&& (b.spawner.id != target.parentId)
					&& (b.spawner.parentId != target.id)
					&& (b.spawner.parentId != target.parentId || target.parentId == 0 || b.spawner.parentId == 0)) {
				scoreHit(b, target, true, px, py);
				// Keeps-going bullets survive the hit. Fade-away bullets switch to HIT_NONE
				// instead of being killed.
				if (!b.def.isKeepsGoing()) {
					if (!b.def.isFadeAway()) {
						b.killMe = true;
					} else {
						b.hitStyle = GameObject.HIT_NONE;
					}
				}
			}
			return true;
		} else if (gameObj1.objType == GameObject.PARTICLE && gameObj2.objType == GameObject.ROBOT && !((Robot) gameObj2).def.isTurret() && ((Hittable) gameObj2).playerGroup != Robot.ENEMY_AI_MASK) {
			final Particle p = (Particle) gameObj1;
			boolean notifyGrabbed = false;
			// A free particle reports powerupGrabbed on every colliding call. One that follows a
			// robot is only removed, with no report, when it touches that same robot.
			if (p.followObj == null) {
				notifyGrabbed = true;
			} else if (p.followObj.id == gameObj2.id) {
				p.killMe = true;
			}
			if (notifyGrabbed) {
				this.callback.powerupGrabbed(gameObj2, p);
			}
			return true;
		} else if (gameObj1.objType == GameObject.ROBOT && gameObj2.objType == GameObject.ASTEROID && !((Robot) gameObj1).def.isTurret()) {
			// the smaller value gets thrown off
			if (Math.abs(px) < Math.abs(py)) {
				gameObj1.x += px;
			} else {
				gameObj1.y += py;
			}
		} else if (gameObj1.objType == GameObject.ROBOT && gameObj2.objType == GameObject.RECHARGE_BASE) {
			if (((Robot) gameObj1).playerGroup != Robot.ENEMY_AI_MASK) {
				final Robot robot = (Robot) gameObj1;
				final RechargeBase rb = (RechargeBase) gameObj2;
				final int flagId = this.flagHolders.get(robot.id, -1);
				if (flagId != -1) {
					// With id lookup off, getGameObject gives null and the FLAG layer is scanned.
					// That loop has no break, so the last match wins.
					Flag flag = (Flag) getGameObject(flagId);
					// When id lookup is off, the flag is found by scanning the FLAG layer.
					if (flag == null) {
						for (final GameObject tmpFlag : this.layers.get(GameObject.FLAG)) {
							if (tmpFlag.id == flagId && tmpFlag instanceof Flag) {
								flag = (Flag) tmpFlag;
							}
						}
					}
					// A base with ignoreLocal set blocks scoring, and the robot keeps its flag.
					if (flag != null && !rb.ignoreLocal) {
						this.flagHolders.delete(robot.id);
						flag.reset();
						this.callback.flagScored(robot.id, flag.id);
					}
				}

				// Recharging starts only when the base is not ignoring local robots, is not
				// already in rechargeMode, and the robot lacks life or energy. The robot is
				// stunned for 500, given powerupTime 1000 and registered with the base by id.
				if (!rb.ignoreLocal && !rb.rechargeMode && (robot.currentLife < robot.def.getMaxLife() || robot.energy < robot.def.getMaxEnergy())) {
					robot.stunTime = 500;
					robot.powerupTime = 1000;
					rb.rechargingLookup.put(robot.id, robot);
					return false;
				}
			}
		} else if (gameObj1.objType == GameObject.ROBOT && gameObj2.objType == GameObject.FLAG) {
			final Hittable r = (Hittable) gameObj1;
			final Flag flag = (Flag) gameObj2;
			// Capture needs a flag with no holder, taken by a robot not ignoring shots, outside
			// ENEMY_AI_MASK and not in the flag's own group.
			if (!r.ignoreShots && flag.holder == null && r.playerGroup != Robot.ENEMY_AI_MASK && r.playerGroup != flag.groupId) {

				flag.holder = r;
				this.flagHolders.put(r.id, flag.id);
				this.callback.flagCaptured(r.id, flag.id);
			}
		}

		return false;
	}

	/**
	 * randomly creates powerups for the game
	 */
	protected void powerupDrop(final GameObject gameObject) {
		// nextInt(100) gives 0..99. For ASTEROID: a gem at 26..99 (74%), and also cash at 91..95
		// or health at 96..99. For ROBOT: none at 0..15, health at 16..60, cash at 61..80, ammo
		// at 81..99, and always three gems.
		final int powerupType = MathUtil.rand.nextInt(100);
		// Objects other than asteroids and robots drop nothing. One roll decides both the gem and
		// the bonus item for an asteroid.
		if (gameObject.objType == GameObject.ASTEROID) {
			if (powerupType > 25) {
				createPowerup(gameObject.id, Powerup.GEM, gameObject.x, gameObject.y);
			}
			if (powerupType > 90 && powerupType <= 95) {
				createPowerup(gameObject.id, Powerup.CASH, gameObject.x, gameObject.y);
			} else if (powerupType > 95) {
				createPowerup(gameObject.id, Powerup.HEALTH, gameObject.x, gameObject.y);
			}
		} else if (gameObject.objType == GameObject.ROBOT) {
			if (powerupType > 15 && powerupType <= 60) {
				createPowerup(gameObject.id, Powerup.HEALTH, gameObject.x, gameObject.y);
			} else if (powerupType > 60 && powerupType <= 80) {
				createPowerup(gameObject.id, Powerup.CASH, gameObject.x, gameObject.y);
			} else if (powerupType > 80) {
				createPowerup(gameObject.id, Powerup.AMMO, gameObject.x, gameObject.y);
			}
			for (int i = 0; i < 3; i++) {
				createPowerup(gameObject.id, Powerup.GEM, gameObject.x, gameObject.y);
			}
		}

	}

	/**
	 * Each velocity axis is uniform in [-10, 10). Drops reuse the source object's id, so with
	 * tracking on only the last drop added stays in allObjects. callback must be non-null here.
	 */
	protected void createPowerup(final int id, final Powerup powerupType, final float x, final float y) {
		final Particle powerupObj = createPowerup(id, powerupType, x, y, (MathUtil.rand.nextFloat() * 20 - 10), (MathUtil.rand.nextFloat() * 20 - 10), this.animDefMap);
		addGameObject(powerupObj);
		this.callback.powerupDropped(powerupObj);
	}

	/**
	 * Gems get a random rotation of 0..359, each color channel in [0.5, 1), and a spin rate in
	 * [-rotateRate/2, rotateRate/2). Every powerup gets AABB hits and the shared VACUUM_BOX array
	 * as its hitbox.
	 */
	public static Particle createPowerup(final int id, final Powerup powerupType, final float x, final float y, final float vx, final float vy,final HashMap<String,AnimationDef> animDefMap) {
		final Particle powerup = Particle.getParticle(id, x, y, vx, vy, 0, powerupType,animDefMap);
		if (powerupType == Powerup.GEM) {
			powerup.rotation = MathUtil.rand.nextInt(360);
			powerup.r = MathUtil.rand.nextFloat() * .5f + .5f;
			powerup.g = MathUtil.rand.nextFloat() * .5f + .5f;
			powerup.b = MathUtil.rand.nextFloat() * .5f + .5f;
			powerup.rotateRate = MathUtil.rand.nextFloat() * powerupType.rotateRate - (powerupType.rotateRate / 2f);
		}
		powerup.hitStyle = GameObject.HIT_AABB;
		powerup.hitbox = Powerup.VACUUM_BOX;
		return powerup;
	}

	/**
	 * alreadyDead is taken before any damage, so a target already at zero life gets no push,
	 * damage or meter and cannot trigger a second kill. It still gets the hit effects below.
	 */
	void scoreHit(final Bullet b, final Hittable target, final boolean primaryTarget, final int hitX, final int hitY) {
		int damage;
		final boolean alreadyDead = target.currentLife <= 0;
		if (!alreadyDead) {
			this.scratch[0] = b.origVecX;
			this.scratch[1] = b.origVecY;
			MathUtil.calcUnitVector(this.scratch);
			// The push follows the bullet's original direction, scaled by the weapon's pushback,
			// for 125 time units.
			target.hitVecX = this.scratch[0] * b.def.getPushback();
			target.hitVecY = this.scratch[1] * b.def.getPushback();
			target.hitVecTime = 125;
			if (b.spawner != null) {
				this.hits.append(b.def.getId(), this.hits.get(b.def.getId()) + 1);
				if (b.spawner.weaponPower > 0) {
					// weaponPower is a percent boost with truncating division: damage 10 and power
					// 50 give 10*150/100 = 15.
					damage = (b.def.getDamage() * (100 + b.spawner.weaponPower)) / 100;
				} else {
					damage = b.def.getDamage();
				}
				b.spawner.superMeter += METER_ON_HIT;
				if (target.objType == GameObject.ROBOT) {
					((Robot) target).superMeter += METER_ON_DAMAGE;
				}
			} else {
				damage = 0;
			}
			// check shield time
			if (target.objType == GameObject.ROBOT) {
				// A shield zeroes damage but leaves the push and meter gains in place.
				if (((Robot) target).shieldTimer > 0) {
					damage = 0;
				}
			}

			if (damage > 0 && target == this.playerObj) {
				if (this.callback != null) {
					this.callback.playerHit();
				}
			}
			if (!target.ignoreShots) {
				// splashing the hit in an area only does 1/3 the original damage
				target.currentLife -= (primaryTarget ? damage : damage / 3);

				if (target.objType == GameObject.ROBOT && target.currentLife <= 0) {
					final Robot r = (Robot) target;
					// The highest tier left is used first, and its index, 2, 1 or 0, goes to
					// autoHealthBoost. Whether the robot lives past the check below depends on
					// what that callback does to currentLife.
					if (r.healthBoost3 > 0) {
						r.healthBoost3--;
						this.callback.autoHealthBoost(2, r);
					} else if (r.healthBoost2 > 0) {
						r.healthBoost2--;
						this.callback.autoHealthBoost(1, r);
					} else if (r.healthBoost1 > 0) {
						r.healthBoost1--;
						this.callback.autoHealthBoost(0, r);
					}

				}
			}
		}
		int hX, hY;
		// HIT_RAYCAST places the effect at the collision point, and other styles at the bullet's
		// position.
		if (b.hitStyle == GameObject.HIT_RAYCAST) {
			hX = hitX;
			hY = hitY;
		} else {
			hX = (int) b.x;
			hY = (int) b.y;
		}

		b.hitX = hX;
		b.hitY = hY;
		// On a kill, playerObj must be non-null, and callback must be non-null for asteroids.
		if (target.currentLife <= 0 && !alreadyDead) {
			if (this.callback != null) {
				this.callback.playSound(this.robotDeath, 5);
			}

			if (target.objType == GameObject.ROBOT) {
				final Robot robot = (Robot) target;
				final RobotDef def = robot.def;
				if (b.spawnerId == this.playerObj.id) {
					if (target.objType == GameObject.ROBOT) {
						this.kills.append(def.id, this.kills.get(def.id) + 1);
					}
				}

				// A robot with a death time plays its long animation and is not flagged killMe
				// here.
				if (def.getDeathTime() > 0) {
					// instead of nuking the robot, make it roll over and play
					// death animation
					robot.displayEpicDeathAnimation();
				} else {
					robot.displayDeathAnimation(this);
					robot.killMe = true;
				}
				if (this.callback != null) {
					this.callback.robotDied(b.spawnerId, robot);
				}
				if (!robot.ignoreShots) {
					powerupDrop(robot);
				}
			} else if (target.objType == GameObject.ASTEROID) {
				if (!target.ignoreShots) {
					target.displayDeathAnimation(this);
					target.killMe = true;
					final Asteroid asteroid = (Asteroid) target;
					ObstacleDef oDef = null;
					int numAsteroids = 0;
					// Only these types split, each into two of the listed type. Splitting stops at
					// EC_SMALL_ASTEROID_01 because it has no case.
					switch (asteroid.asteroidType) {
					case ObstacleDef.EC_LARGE_ASTEROID_01:
					case ObstacleDef.EC_LARGE_ASTEROID_02:
						oDef = ObstacleDef.LOOKUP.get(ObstacleDef.EC_MEDIUM_ASTEROID_01);
						numAsteroids = 2;
						break;
					case ObstacleDef.EC_MEDIUM_ASTEROID_01:
						oDef = ObstacleDef.LOOKUP.get(ObstacleDef.EC_SMALL_ASTEROID_01);
						numAsteroids = 2;
						break;
					default:
						break;
					}
					if (oDef != null) {
						for (int i = 0; i < numAsteroids; i++) {
							final Asteroid tmpAsteroid = new Asteroid(target.x, target.y, oDef.width, oDef.height, oDef.id, this.animDefMap);
							tmpAsteroid.init(target.x, target.y, MathUtil.rand.nextInt(360), oDef.animName, this.map);

							final float sparkFacing = (MathUtil.rand.nextFloat() - .5f) * 120f;
							final float sinTheta = FloatMath.sin(MathUtil.DEG_TO_RAD * sparkFacing);
							final float cosTheta = FloatMath.cos(MathUtil.DEG_TO_RAD * sparkFacing);
							this.scratch[0] = b.origVecX;
							this.scratch[1] = b.origVecY;
							MathUtil.calcUnitVector(this.scratch);

							tmpAsteroid.hitVecX = (this.scratch[0] * cosTheta - this.scratch[1] * sinTheta) * 200;
							tmpAsteroid.hitVecY = (this.scratch[1] * cosTheta + this.scratch[0] * sinTheta) * 200;
							tmpAsteroid.hitVecTime = 300;
							addGameObject(tmpAsteroid);
						}
					}
					powerupDrop(asteroid);
					this.callback.asteroidDestroyed(asteroid);
				}
			}
		} else {
			if (this.callback != null) {
				this.callback.playSound(this.bulletHit, 1);
			}
			if (primaryTarget) {
				final ParticleDef explosion;
				// Explosion types 1 to 3 pick a specific effect. Any other value, 0 included, uses
				// BULLET_HIT.
				switch (b.def.getExplosionType()) {
				case 1:
					explosion = ParticleDef.ROBOT_EXPLOSION;
					break;
				case 2:
					explosion = ParticleDef.BLUEBALL_EXPLOSION;
					break;
				case 3:
					explosion = ParticleDef.EMP_HIT;
					break;
				default:
					explosion = ParticleDef.BULLET_HIT;
					break;
				}
				addGameObject(Particle.getParticle(0, hX, hY, 0, 0, MathUtil.rand.nextInt(360), explosion, this.animDefMap));
			}

			// The angle is centered on 180 degrees, so the unit vector is reversed and the sparkle
			// flies back from the hit, toward where the bullet came from.
			final float sparkFacing = (MathUtil.rand.nextFloat() - .5f) * BulletHitSparkle.ROT_RANGE - 180f;
			final float sinTheta = FloatMath.sin(MathUtil.DEG_TO_RAD * sparkFacing);
			final float cosTheta = FloatMath.cos(MathUtil.DEG_TO_RAD * sparkFacing);
			this.scratch[0] = b.origVecX;
			this.scratch[1] = b.origVecY;
			MathUtil.calcUnitVector(this.scratch);

			addGameObject(Particle.getParticle(0, hX, hY, (this.scratch[0] * cosTheta - this.scratch[1] * sinTheta) * BulletHitSparkle.VELOC, (this.scratch[1] * cosTheta + this.scratch[0] * sinTheta)
					* BulletHitSparkle.VELOC, sparkFacing + b.rotation, BulletHitSparkle.INSTANCE, this.animDefMap));
			if (target.objType == GameObject.ROBOT) {
				final Robot r = (Robot) target;
				if (r.ai != null) {
					// An AI robot that is hit turns on the bullet's spawner when it had another
					// target or has no defaultTarget.
					if (r.targetId != b.spawnerId || r.defaultTarget == null) {
						r.targetId = b.spawnerId;
						r.reacquireTarget = true;
					}
				}
				// Stun adds up while below 10000, so it can pass 10000 by at most one weapon
				// stunTime.
				if (b.def.getStunTime() > 0 && (r.stunTime < 10000)) {
					r.stunTime += b.def.getStunTime();
				}

			}
		}

		// Only the player's meter is capped here, and superAnimation fires on every hit while that
		// meter is full.
		if (this.playerObj.superMeter >= this.playerObj.def.getMaxSuper()) {
			this.playerObj.superMeter = this.playerObj.def.getMaxSuper();
			if (this.callback != null) {
				this.callback.superAnimation();
			}
		}
	}

	/**
	 * The suicider always dies, even if the victim ignores shots. The victim is pushed away along
	 * the line from suicider to victim, at length 200 for 125. playerLost is called whatever robot
	 * the victim is, with no health boosts and no robotDied report.
	 */
	void suicideRobot(final Robot suicideRobot, final Robot victim) {
		GameObject p;
		p = Particle.getParticle(0, suicideRobot.x, suicideRobot.y, 0, 0, MathUtil.rand.nextInt(360), ParticleDef.ROBOT_EXPLOSION, this.animDefMap);
		addGameObject(p);
		suicideRobot.killMe = true;

		this.scratch[0] = victim.x - suicideRobot.x;
		this.scratch[1] = victim.y - suicideRobot.y;

		MathUtil.calcUnitVector(this.scratch);
		victim.hitVecX = this.scratch[0] * EXPLOSION_PUSHBACK_FACTOR;
		victim.hitVecY = this.scratch[1] * EXPLOSION_PUSHBACK_FACTOR;
		victim.hitVecTime = 125;
		if (!victim.ignoreShots) {
			victim.currentLife -= suicideRobot.def.getExplodeOnHit();
		}
		if (victim.currentLife <= 0) {
			p = Particle.getParticle(0, victim.x, victim.y, 0, 0, MathUtil.rand.nextInt(360), ParticleDef.ROBOT_EXPLOSION, this.animDefMap);
			addGameObject(p);
			victim.killMe = true;
			if (this.callback != null) {
				this.callback.playerLost();
			}
		} else {
			victim.superMeter += METER_ON_SUICIDE;
			if (victim.superMeter >= victim.def.getMaxSuper()) {
				victim.superMeter = victim.def.getMaxSuper();
				if (this.callback != null) {
					this.callback.superAnimation();
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public SparseArray<ArrayList<GameObject>> getLayers() {
		return this.layers;
	}

	public SparseArray<ArrayList<GameObject>> getBullets() {
		return this.bullets;
	}

	/**
	 * Null when trackDeletedObjects was false.
	 */
	public ArrayList<GameObject> getDeletedObjects() {
		return this.deletedObjects;
	}

	/**
	 * deletedObjects is read without a null check, so this needs the controller built with
	 * trackDeletedObjects. Robots outside ENEMY_AI_MASK go to respawnPlayers at once, when that list
	 * is given, instead of waiting out OBJ_DEATH_GRACE_PERIOD. Everything else leaves after 1500 ms
	 * of accumulated deathTime, or at once when force is set.
	 */
	public void flushDeletedObjects(final long timeDelta, final boolean force, final ArrayList<Robot> respawnPlayers) {
		// deathTime grows before the test. With timeDelta 16, an object leaves on the 94th call,
		// since 94*16=1504 is the first total over 1500.
		if (!this.deletedObjects.isEmpty()) {
			int size = this.deletedObjects.size();
			for (int i = 0; i < size; i++) {
				final GameObject obj = this.deletedObjects.get(i);
				obj.deathTime += timeDelta;
				if (respawnPlayers != null && obj.objType == GameObject.ROBOT && ((Hittable) obj).playerGroup != Robot.ENEMY_AI_MASK) {
					this.deletedObjects.remove(i);
					i--;
					size--;
					// Respawned robots leave allObjects and skip notifyDead. The fields below are
					// reset so the robot does not come back firing, tracking, cloaked or powered
					// up.
					this.allObjects.remove(obj.id);
					// instead of removing the object, just respawn it
					// reset transient values
					final Robot r = (Robot) obj;

					r.firing = false;
					r.trackTarget = null;
					r.cloakTimer = 0;
					r.deathTimer = 0;
					r.powerupTime = 0;

					respawnPlayers.add(r);
				} else if (force || obj.deathTime > GameController.OBJ_DEATH_GRACE_PERIOD) {
					this.deletedObjects.remove(i);
					i--;
					size--;
					this.allObjects.remove(obj.id);
					obj.notifyDead();
				}
			}
		}
	}

	/**
	 * moveDirX and moveDirY are vectors relative to the robot that lead to the
	 * direction of player movement (used by player robot).
	 * 
	 * @return always -1
	 */
	public int applyControls(final Robot controlledObj, final GameObject targetObj, final Control control) {
		// The return value -1 equals CAMERA_NO_CHANGE.
		boolean fire = control.playerFire;
		// lookX is relative to the robot location, playerLookX relative to the
		// current player viewpoint
		controlledObj.lookX = (int) controlledObj.x + control.playerLookX - control.viewX;
		// For example, robot x 500, touch x 300 and viewX 240 give lookX 560, the touch point in
		// world coordinates.
		controlledObj.lookY = (int) controlledObj.y + control.playerLookY - control.viewY;
		// playerDisableBoost is one-shot: it cancels boost and then clears itself.
		if (control.playerDisableBoost) {
			controlledObj.boosting = false;
			control.playerBoost = false;
			control.playerDisableBoost = false;
		}
		// An item press selects that weapon slot if it is filled and requests fire. It is consumed
		// here, so one press acts once.
		if (control.item1Pressed) {
			if (controlledObj.weapons[1] != null) {
				if (controlledObj.selectedWeapon != 1) {
					controlledObj.selectedWeapon = 1;
					controlledObj.setWeapon();
				}
			}
			fire = true;
			control.item1Pressed = false;
		}
		if (control.item2Pressed) {

			if (controlledObj.weapons[2] != null) {
				if (controlledObj.selectedWeapon != 2) {
					controlledObj.selectedWeapon = 2;
					controlledObj.setWeapon();
				}
			}
			fire = true;
			control.item2Pressed = false;
		}
		if (control.playerBoost) {
			controlledObj.moveDirX = controlledObj.lookX - controlledObj.x;
			controlledObj.moveDirY = controlledObj.lookY - controlledObj.y;
			controlledObj.accelStartTime = GameController.DEFAULT_ACCEL_DURATION;
			// Boost applies only when the look point is 64 or more away on some axis: dx 70, dy 10
			// boosts, while dx 30, dy -40 does not.
			controlledObj.boosting = !(MathUtil.abs(controlledObj.moveDirX) < PLAYER_BOOST_BOX && MathUtil.abs(controlledObj.moveDirY) < PLAYER_BOOST_BOX);
			targetObj.x = controlledObj.lookX;
			targetObj.y = controlledObj.lookY;
		} else {
			targetObj.x = controlledObj.lookX;
			targetObj.y = controlledObj.lookY;

			// While boosting, firing keeps its old value and the weapon slot is not reset.
			controlledObj.firing = fire;
			if (!controlledObj.firing) {
				// Without fire, the robot falls back to weapon slot 0.
				if (controlledObj.selectedWeapon != 0) {
					controlledObj.selectedWeapon = 0;
					controlledObj.setWeapon();
				}
			}
		}

		// process joystick movement
		synchronized (control) {
			// Joystick input overrides any boost direction set above. The lock on control covers
			// reading and clearing the move values as one step against other code that locks the
			// same object.
			if (control.playerMoveX != 0 || control.playerMoveY != 0) {

				controlledObj.moveDirX = control.playerMoveX;
				controlledObj.moveDirY = control.playerMoveY;

				// Each axis can be one-shot, cleared after use so the move applies for a single
				// call.
				if (control.clearMoveAfterUseX) {
					control.playerMoveX = 0;
				}
				if (control.clearMoveAfterUseY) {
					control.playerMoveY = 0;
				}
				controlledObj.accelStartTime = GameController.DEFAULT_ACCEL_DURATION;
			}
		}
		return -1;
	}
}
