/*
 * Base class for world objects. It holds position, size, scale, colour, animation and
 * network-synced state, and update runs one tick for an object. On each tick a hittable object
 * first takes itself out of the map cells it entered on the previous tick. The tick then eases the
 * object toward a network target position and applies one tick of velocity to box-tested objects
 * and particles. A hittable object next reports any overshoot of the world edge to the
 * GameController and re-registers in the cells that the controller returns. Chained objects are
 * then updated, and the tick ends by testing for collisions, either by box overlap with cell
 * occupiers or by casting a ray along the movement vector through the grid. All instances share
 * the static scratch arrays, so their contents last only for one test.
 */
package com.alralor.frg;

import com.alralor.frg.GameMap.Cell;
import com.alralor.frg.network.NetData;
import com.alralor.frg.network.NetData.Type;

import java.nio.Buffer;
import java.util.HashMap;

public class GameObject implements Cloneable {
	public static final byte FLAG = 8;
	protected static final byte ROAD = 9;
	protected static final byte WALL = 10;
	public static final byte RECHARGE_BASE = 11;
	public static final byte WEAPON_DROP = 12;
	
	public static final byte GENERIC_OBSTACLE = 13;
	
	public static final byte ROBOT = 20;
	public static final byte CAPITAL_SHIP = 21;
	
	public static final byte ASTEROID = 104;

	public static final byte PLAYER_TARGET = 101;
	
	protected static final byte PLAYER_TORSO = 30;
	
	public static final byte BULLET_TYPE = 50;
	protected static final byte BULLET_FLASH = 102;
	
	protected static final byte WEAPON_TYPE = 40;
	
	protected static final byte RETICLE = 103;
	
	protected static final byte SMOKE_BOMB = -84;
	protected static final byte ENERGY_SHIELD = -85;
	public static final byte BACKGROUND_ATTACK_BIT = -86;
	
	protected static final byte EXPLOSION_SPLASH = -106;
	
	protected static final byte PARTICLE = -6;
	
	protected static final byte POWERUP_ARMOR = -42;
	protected static final byte POWERUP_CASH = -43;
	protected static final byte POWERUP_GEM = -44;
	protected static final byte POWERUP_SHIELD = -45;
	protected static final byte POWERUP_HEALTH = -46;
	protected static final byte POWERUP_WEAPON = -40;
	protected static final byte POWERUP_SPEED = -41;
	
	public boolean background = false;
	
    protected static final int INTERPOLATION_TIME = 1000;
    protected static final float INTERPOLATION_THRESHOLD = 2f;
    protected static final float MAX_INTERPOLATION_THRESHOLD = 50f;
    
    protected static int idGen = 0;

	/**
	 * Holds the cell occupier arrays this object was written into during the last update, packed
	 * from index 0 and ended by the first null, with room for at most 15 cells. The next update
	 * removes this object from each of them before re-registering.
	 */
	private transient GameObject[][] currentOccupiers = new GameObject[15][];
	
    static final int RIGHT 		= 0;
    static final int LEFT 		= 1;
    static final int MIDDLE 	= 2;

    /**
     * Scratch output for controller.findAffectedCells, which fills the first N points with cell
     * coordinates and returns N. All instances share it, and every call overwrites it.
     */
    static final Point[] hitboxLoc = new Point[10];
    
    static {
    	for(int i = 0; i < hitboxLoc.length; i++)
    		hitboxLoc[i] = new Point();
    }
    
    /**
     * Static scratch vectors for the ray-versus-box test in update, with index 0 for x and index 1
     * for y.
     */
    static int NUMDIM = 2;
    static float[] dir = new float[NUMDIM];
    static float[] quadrant = new float[NUMDIM];
    static float[] maxT = new float[NUMDIM];
    static float[] candidatePlane = new float[NUMDIM];
    static float[] origin = new float[NUMDIM];
    static float[] minB = new float[NUMDIM];
    static float[] maxB = new float[NUMDIM];
    static float[] hitCoord = new float[NUMDIM];
    
    static final float MIN_VECTOR = 0f;

    protected int flickerCounter = 0;

    //HIT_NONE, HIT_AABB or HIT_RAYCAST
    protected int hitStyle;

	/**
	 * Collision tests skip any pair where one object's spawnerId equals the other's id, so a
	 * spawned object and its spawner never collide with each other.
	 */
	@NetData
	public int spawnerId = -1;
	@NetData(type=Type.DELTA)
    public float x;
	@NetData(type=Type.DELTA)
    public float y;
	
	public float w;
	public float h;
	
	@NetData(type=Type.DELTA)
	public float rotation;
	@NetData(type=Type.DELTA)
	public float scaleX;
	@NetData(type=Type.DELTA)
	public float scaleY;
	
	protected float a;
	protected float r;
	protected float g;
	protected float b;
	
    protected GameObject nextChain;
    
    protected int chain;

    protected GameObject nextChain2;
    
    protected int chain2;

    public byte objType;
    
    public int id;
    
    protected int animationTime;
    
	protected Buffer polyCoords;
    
	/**
	 * Offsets from (x, y) in the order {minX, minY, maxX, maxY}, added to the position for
	 * world-edge checks, box overlap and ray tests.
	 */
	public int[] hitbox;
	
	@NetData(type=Type.DELTA)
	public boolean killMe;

	protected AnimationDef currentAnimation;
	
	protected AnimationDef currentSecondAnimation;
	
    protected int currentAnimationFrame;
    
    /**
     * Milliseconds since death, counted up by flushDeletedObjects
     */
    public long deathTime;
    
    @NetData
    public boolean hittable;
    
    protected boolean worldCoordinates;
    
	/**
	 * For box-tested objects and particles, this is a velocity in units per second that is added
	 * once and then reset to zero, so it must be set again on each tick. For raycast objects it is
	 * the displacement the ray spans, and update does not reset it.
	 */
	protected float vecX;
	protected float vecY;
	
	public boolean canTarget;
	
    /**
     * interpTime is the remaining easing time in milliseconds, interpX and interpY are the target
     * position, and interpVecX and interpVecY are the easing velocity in units per second.
     */
    protected int interpTime;
    protected float interpX;
    protected float interpY;
	protected float interpVecX;
	protected float interpVecY;
	
	public transient HashMap<String, AnimationDef> animDefMap;
	
    /**
     * Takes a fresh id by pre-incrementing the shared counter, so with the counter at 0 the first
     * id is 1. Sets unit scale and 1 for each colour channel.
     */
    public GameObject(float x, float y, float w, float h, byte objType, HashMap<String, AnimationDef> resMap) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        rotation = 0;
        scaleX = 1;
        scaleY = 1;
        a = 1;
        r = 1;
        g = 1;
        b = 1;
        this.objType = objType;
        this.id = ++idGen;
        animationTime = 0;
        killMe = false;
        currentAnimation = null;
        currentAnimationFrame = 0;
        hittable = false;
        worldCoordinates = false;
        vecX = 0;
        vecY = 0;
        canTarget = true;
        this.animDefMap = resMap;
    }

    public void initAnimations() {}
    
    public void reinitWithDef() {} 
    
    /**
     * The base version takes only scaleX and scaleY from the incoming state.
     */
    public void mergeDelta(GameObject obj, float pingTimeSec) {
    	scaleX = obj.scaleX;
    	scaleY = obj.scaleY;
    }
    
    /**
     * Writes this object into the first free slot of each map cell under its w by h box centred on
     * (x, y); a cell with no free slot leaves it out without notice. For example, with a cell
     * width of 32, x = 100 and w = 40 span 80 to 120, which gives columns 2 through 3.
     */
    protected void occupyMap(GameMap map) {
    	if(map != null) {
	    	int minX = (int)((x - w / 2)/GameMap.MAP_CELL_WIDTH);
	    	int maxX = (int)((x + w / 2)/GameMap.MAP_CELL_WIDTH);
	    	int minY = (int)((y - h / 2)/GameMap.MAP_CELL_HEIGHT);
	    	int maxY = (int)((y + h / 2)/GameMap.MAP_CELL_HEIGHT);
	    	
	    	// Because of the clamping, a box that is partly or wholly off the map still registers
	    	// in the nearest edge cells. grid is indexed [column][row].
	    	if(minX < 0)
	    		minX = 0;
	    	if(minX >= map.grid.length)
	    		minX = map.grid.length - 1;
	    	if(maxX < 0)
	    		maxX = 0;
	    	if(maxX >= map.grid.length)
	    		maxX = map.grid.length - 1;

	    	if(minY < 0)
	    		minY = 0;
	    	if(minY >= map.grid[0].length)
	    		minY = map.grid[0].length - 1;
	    	if(maxY < 0)
	    		maxY = 0;
	    	if(maxY >= map.grid[0].length)
	    		maxY = map.grid[0].length - 1;
	    	
	    	for(int i = minX; i <= maxX; i++) {
	    		for(int j = minY; j <= maxY; j++) {
	    			Cell c = map.grid[i][j];
	    			GameObject[] cellOccupiers = c.occupiers;
	    			for(int k = 0; k < cellOccupiers.length; k++) {
	    				if(cellOccupiers[k] == null) {
	    					cellOccupiers[k] = this;
	    					break;
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Needs a non-null hitbox when the object is hittable or uses HIT_AABB. Returns as soon as
     * controller.onCollide returns true, leaving later occupiers and cells untested.
     */
    protected void update(long timeDelta, GameController controller) {
    	float timeDiffF = timeDelta / 1000f;
    	GameMap map = controller.map;
    	Cell[][] grid = map.grid;
    	GameObject[] occupiers;
    	if(hittable) {
	    	//clean up old occupiers
    		int numCurrentOccupiers = currentOccupiers.length;
	    	for(int i = 0; i < numCurrentOccupiers; i++) {
	    		occupiers = currentOccupiers[i];
	    		// The list is packed, so the first null marks its end.
	    		if(occupiers == null)
	    			break;
	    		
	    		for(int j = 0; j < occupiers.length; j++) {
	    			if(occupiers[j] == this)
	    				occupiers[j] = null;
	    		}
	    	}
    	}
    	
    	// If either easing velocity component stays at OUT_OF_SYNC_THRESHOLD or above for a total
    	// of OUT_OF_SYNC_TIME, the object snaps to the target instead of easing toward it.
    	if(interpTime > 0) {
    		if(Math.abs(interpVecX) >= OUT_OF_SYNC_THRESHOLD ||
    				Math.abs(interpVecY) >= OUT_OF_SYNC_THRESHOLD) {
    			if(timeOutOfSync >= OUT_OF_SYNC_TIME) {
	    			x = interpX;
	    			interpVecX = MIN_VECTOR;
	    			y = interpY;
	    			interpVecY = MIN_VECTOR;
	    			interpTime = 0;
	    			timeOutOfSync = 0;
    			}
    			else {
    				timeOutOfSync += timeDelta;
    			}
    		}
    		
    		if(timeDelta >= interpTime) {
    			//interpolation time is used up, so snap to the target
    			x = interpX;
    			y = interpY;
    			interpVecX = MIN_VECTOR;
    			interpVecY = MIN_VECTOR;
    			interpTime = 0;
    			timeOutOfSync = 0;
    		}
    		else {
    			// Each axis snaps on its own once it is within 0.1 of the target, and easing ends
    			// when both axes have arrived.
    			if(Math.abs(interpX - x) <= 0.1f) {
        			x = interpX;
        			interpVecX = MIN_VECTOR;
        		}
        		if(Math.abs(interpY - y) <= 0.1f) {
        			y = interpY;
        			interpVecY = MIN_VECTOR;
        		}
        		if(x == interpX && y == interpY) {
        			timeOutOfSync = 0;
        			interpTime = 0;
        		}
        		else {
        			// At interpVecX = 80 and a 16 ms tick, x advances by 80 * 0.016 = 1.28 and
        			// interpTime drops by 16.
        			x += interpVecX * timeDiffF;
        			y += interpVecY * timeDiffF; 
        			interpTime -= timeDelta;
        		}
    		}
    	}
    	if(hitStyle == HIT_AABB || objType == PARTICLE) {
	    	if(vecX != MIN_VECTOR) {
	    		x += vecX * timeDiffF;
	    		vecX = MIN_VECTOR;
	    	}
	    	if(vecY != MIN_VECTOR) {
	    		y += vecY * timeDiffF;
	    		vecY = MIN_VECTOR;
	    	}
    	}
    	
    	if(hittable) {
			// The side codes are 0 for x below 0, 1 for y below 0, 2 for x at or past map.width
			// and 3 for y at or past map.height. The amount passed is positive on the low sides
			// and zero or negative on the high sides. Example: x = 5 with hitbox[0] = -10 gives
			// onWorldEdge(0, 5, this), and with width 1000, x = 995 with hitbox[2] = 10 gives
			// onWorldEdge(2, -5, this).
			if(x + hitbox[0] < 0) {
				controller.onWorldEdge(0, -(int)(x + hitbox[0]), this);
			}
			else if(x + hitbox[2] >= controller.map.width) {
				controller.onWorldEdge(2, controller.map.width - (int)(x + hitbox[2]), this);
			}
			if(y + hitbox[1] < 0) {
				controller.onWorldEdge(1, -(int)(y + hitbox[1]), this);
			}
			else if(y + hitbox[3] >= controller.map.height) {
				controller.onWorldEdge(3, controller.map.height - (int)(y + hitbox[3]), this);
			}
    	
			//set new occupiers
			int numAffected = controller.findAffectedCells(hitboxLoc, this);
			// While scanning, killMe occupiers met before a free slot are cleared, but a cleared
			// slot is not reused in that same scan.
			int occupierIndex = 0;
			
			for(int i = 0; i < numAffected; i++) {
				Point p = hitboxLoc[i];
				int ix = p.x;
				int iy = p.y;
				
				if(ix >= 0 && ix < map.cellsAcross && iy >= 0 && iy < map.cellsDown) {
					Cell c = grid[ix][iy];
	
			    	occupiers = c.occupiers;
	    			for(int j = 0; j < occupiers.length; j++) {
		    			if(occupiers[j] == null) {
		    				occupiers[j] = this;
		    				
			    			//remember the cell so it can be cleaned up on the next update
			    			currentOccupiers[occupierIndex++] = occupiers;
		    				break;
		    			}
		    			else if(occupiers[j].killMe)
		    				occupiers[j] = null;
	    			}
				}
			}
			// Nulls the stale tail so the next cleanup loop stops in the right place.
			for(int j = occupierIndex; j < currentOccupiers.length; j++)
				currentOccupiers[j] = null;
    	}
    	
    	animationTime += timeDelta;
    	
    	// Chained objects tick with the same delta before the collision tests run, so an early
    	// return on a collision does not skip them.
    	if(nextChain != null)
    		nextChain.update(timeDelta, controller);
    	if(nextChain2 != null)
    		nextChain2.update(timeDelta, controller);
    	//see if we hit anything
    	if(hitStyle == HIT_AABB) {
	    	// Asks for the affected cells again. An occupier that shares several of these cells is
	    	// tested once per shared cell.
	    	int numAffected = controller.findAffectedCells(hitboxLoc, this);
	    	for(int i = 0; i < numAffected; i++) {
				Point p = hitboxLoc[i];
				int ix = p.x;
				int iy = p.y;
				
				if(ix >= 0 && ix < map.cellsAcross && iy >= 0 && iy < map.cellsDown) {
					Cell c = grid[ix][iy];
					
			    	occupiers = c.occupiers;
			        int numOccupiers = occupiers.length;
			        for(int l = 0; l < numOccupiers; l++) {
			        	GameObject obj2 = occupiers[l];
			            if(obj2 == null)
			                continue;
			            if(obj2.killMe) {
			            	occupiers[l] = null;
			                continue;
			            }
			            if(obj2 == this || obj2.id == this.spawnerId || obj2.spawnerId == this.id)
			                continue;
			            
						// Overlap on each axis is the sum of the two facing hitbox extents minus
						// the distance between centres. onCollide receives this overlap signed
						// away from obj2. Example: x = 100, hitbox[2] = 10, obj2.x = 115 and
						// hitbox2[0] = -10 give hwXSum 20 and distX 15, so -5 is passed.
						int[] hitbox2 = obj2.hitbox;
						int xDir;
						int yDir;
						int hwX, hwY, hwXSum, hwYSum;
						if(x < obj2.x) {
							xDir = -1;
							hwX = hitbox[2];
							hwXSum = hwX - hitbox2[0];
						}
						else {
							xDir = 1;
							hwX = -hitbox[0];
							hwXSum = hwX + hitbox2[2];
						}
					
						if(y < obj2.y) {
							yDir = -1;
							hwY = hitbox[3];
							hwYSum = hwY - hitbox2[1];
						}
						else {
							yDir = 1;
							hwY = -hitbox[1];
							hwYSum = hwY + hitbox2[3];
						}
					
						int distX = (int)MathUtil.abs(x - obj2.x);
						int distY = (int)MathUtil.abs(y - obj2.y);
						if(hwXSum > distX && hwYSum > distY) {
							if(controller.onCollide(this, obj2, (hwXSum - distX)*xDir, (hwYSum - distY)*yDir)) {
								return;
							}
						}
			        }
				}
	    	}
    	}
    	else if(hitStyle == HIT_RAYCAST &&
    			(vecX != MIN_VECTOR || vecY != MIN_VECTOR)) {
    		//walk the grid cells along the movement vector
    		int cellX = (int)x / GameMap.MAP_CELL_WIDTH;
    		// The walk starts in the cell holding (x, y) and ends in the one holding (x + vecX, y
    		// + vecY). dir is the unit direction, tMax is the distance along dir to the next
    		// column or row boundary, and tDelta is the distance needed to cross one cell.
    		int cellY = (int)y / GameMap.MAP_CELL_HEIGHT;
    		int endX = (int)(x + vecX) / GameMap.MAP_CELL_WIDTH;
    		int endY = (int)(y + vecY) / GameMap.MAP_CELL_HEIGHT;
    		dir[0] = vecX;
    		dir[1] = vecY;
    		MathUtil.calcUnitVector(dir);
    		
    		int stepX;
    		float boundaryX;
    		if(vecX > 0) {
    			stepX = 1;
    			boundaryX = (cellX + 1) * GameMap.MAP_CELL_WIDTH;
    		}
    		else {
    			stepX = -1;
    			boundaryX = cellX * GameMap.MAP_CELL_WIDTH;
    		}
    		int stepY;
    		float boundaryY;
    		if(vecY > 0) {
    			stepY = 1;
    			boundaryY = (cellY + 1) * GameMap.MAP_CELL_HEIGHT;
    		}
    		else {
    			stepY = -1;
    			boundaryY = cellY * GameMap.MAP_CELL_HEIGHT;
    		}
    		
    		float tMaxX, tDeltaX;
    		// A zero component never steps along its axis, because its tMax stays at
    		// Float.MAX_VALUE.
    		if(vecX != MIN_VECTOR) {
    			float invDirX = 1f / dir[0];
    			tMaxX = (boundaryX - x) * invDirX;
    			tDeltaX = stepX * GameMap.MAP_CELL_WIDTH * invDirX;
    		}
    		else {
    			tMaxX = Float.MAX_VALUE;
    			tDeltaX = 0;
    		}
    		float tMaxY, tDeltaY;
    		if(vecY != MIN_VECTOR) {
    			float invDirY = 1f / dir[1];
    			tMaxY = (boundaryY - y) * invDirY;
    			tDeltaY = stepY * GameMap.MAP_CELL_HEIGHT * invDirY;
    		}
    		else {
    			tMaxY = Float.MAX_VALUE;
    			tDeltaY = 0;
    		}
    		
    		// Continues until the cell moves past the end cell on either axis or leaves the grid.
    		// Example with cell width 32: from x = 10 with vecX = 64 and vecY = 0, tMaxX is 22 and
    		// tDeltaX is 32, so columns 0, 1 and 2 are visited and the walk stops at 3.
    		while((stepX >= 0 || cellX >= endX) && (stepX <= 0 || cellX <= endX)
    				&& (stepY >= 0 || cellY >= endY) && (stepY <= 0 || cellY <= endY)
    				&& cellX >= 0 && cellX < map.cellsAcross && cellY >= 0 && cellY < map.cellsDown) {
    			occupiers = grid[cellX][cellY].occupiers;
    			for(int l = 0; l < occupiers.length; l++) {
    				GameObject obj2 = occupiers[l];
    				if(obj2 == null)
    					continue;
    				if(obj2.killMe) {
    					occupiers[l] = null;
    					continue;
    				}
    				if(obj2 == this || obj2.id == this.spawnerId || obj2.spawnerId == this.id)
    					continue;
    				
    				//ray vs. box slab test
    				boolean inside = true;
    				int[] hitbox2 = obj2.hitbox;
    				origin[0] = x;
    				origin[1] = y;
    				minB[0] = obj2.x + hitbox2[0];
    				minB[1] = obj2.y + hitbox2[1];
    				maxB[0] = obj2.x + hitbox2[2];
    				maxB[1] = obj2.y + hitbox2[3];
    				
    				int j;
    				// On each axis the origin is classed as LEFT (below the box), RIGHT (above it)
    				// or MIDDLE (within it); only a non-middle axis offers a plane the ray can
    				// enter through.
    				for(j = 0; j < NUMDIM; j++) {
    					if(origin[j] < minB[j]) {
    						quadrant[j] = LEFT;
    						candidatePlane[j] = minB[j];
    						inside = false;
    					}
    					else if(origin[j] > maxB[j]) {
    						quadrant[j] = RIGHT;
    						candidatePlane[j] = maxB[j];
    						inside = false;
    					}
    					else {
    						quadrant[j] = MIDDLE;
    						candidatePlane[j] = 0;
    					}
    				}
    				
    				if(inside) {
    					if(controller.onCollide(this, obj2, (int)origin[0], (int)origin[1]))
    						return;
    					continue;
    				}
    				
    				// maxT is the distance along dir to each candidate plane. It is -1 when the
    				// axis is middle or dir has no component there, which also avoids dividing by
    				// zero. The largest maxT marks the plane the ray enters last, which gives the
    				// entry point; if it is negative, the box lies behind the ray.
    				for(j = 0; j < NUMDIM; j++) {
    					if(quadrant[j] != MIDDLE && dir[j] != 0)
    						maxT[j] = (candidatePlane[j] - origin[j]) / dir[j];
    					else
    						maxT[j] = -1;
    				}
    				
    				int whichPlane = 0;
    				for(j = 1; j < NUMDIM; j++) {
    					if(maxT[whichPlane] < maxT[j])
    						whichPlane = j;
    				}
    				
    				if(maxT[whichPlane] < 0)
    					continue;
    				
    				// The entry point on the other axis must fall within the box, otherwise the
    				// loop breaks early and j < NUMDIM marks a miss. Example: origin (0, 0), dir
    				// (1, 0) and a box spanning x 10 to 20 and y -5 to 5 give maxT {10, -1}, plane
    				// 0 and a hit at (10, 0).
    				for(j = 0; j < NUMDIM; j++) {
    					if(whichPlane != j) {
    						hitCoord[j] = origin[j] + maxT[whichPlane] * dir[j];
    						if(hitCoord[j] < minB[j] || hitCoord[j] > maxB[j])
    							break;
    					}
    					else
    						hitCoord[j] = candidatePlane[j];
    				}
    				if(j == NUMDIM && controller.onCollide(this, obj2, (int)hitCoord[0], (int)hitCoord[1]))
    					return;
    			}
    			
    			// Steps into the neighbouring cell whose boundary the ray reaches first.
    			if(tMaxX < tMaxY) {
    				tMaxX += tDeltaX;
    				cellX += stepX;
    			}
    			else {
    				tMaxY += tDeltaY;
    				cellY += stepY;
    			}
    		}
    	}
	}
    
    public void notifyDead() {}
    
    public void notifyBeforeDead() {}

	/**
	 * Object.clone copies every field shallowly, including id, hitbox and currentOccupiers. Only
	 * nextChain is replaced by its own clone, so nextChain2 stays shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		GameObject gameObj = (GameObject) super.clone();
		gameObj.animDefMap = animDefMap;
		
		if(nextChain != null)
			gameObj.nextChain = (GameObject) nextChain.clone();
		
		return gameObj;
	}

	public static final int ATTACH = 0;
	public static final int ROTATE = 1;
	
	public static final int HIT_NONE = 0;
	public static final int HIT_AABB = 1;
	public static final int HIT_RAYCAST = 2;
	
	/**
	 * The next object constructed gets the id startId + 1.
	 */
	static void initIdGenerator(int startId) {
		idGen = startId;
	}

	/**
	 * Milliseconds the easing velocity has spent at or above OUT_OF_SYNC_THRESHOLD since the last
	 * snap or arrival.
	 */
	int timeOutOfSync;
	
	/**
	 * OUT_OF_SYNC_TIME is in milliseconds, and OUT_OF_SYNC_THRESHOLD is in units per second of
	 * easing velocity.
	 */
	protected static final int OUT_OF_SYNC_TIME = 1000;
	protected static final float OUT_OF_SYNC_THRESHOLD = 64.0f;
}
