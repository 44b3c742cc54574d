package com.alralor.frg;

import java.util.HashMap;

/**
 * Abstract obstacle class representing obstacle in maps
 * 
 * One should use subclasses of the class, i.e. Road, Asteroid etc.
 *
 */
public abstract class Obstacle extends Hittable {

	protected Obstacle(float x, float y, int w, int h,
			byte type, HashMap<String, AnimationDef> animMap) {
		super(x, y, w, h, type, animMap);
	}


	protected Obstacle(int w, int h, byte type,
			HashMap<String, AnimationDef> animMap) {
		super(0, 0, w, h, type, animMap);
	}

	/**
	 * init the obstacle to pass the static values
	 * 
	 * @param x
	 * @param y
	 * @param rotation
	 * @param animName
	 * @param map
	 */
	public void init(float x, float y, float rotation, String animName, GameMap map) {
		canTarget = false;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		hittable = false;
		// The hitbox is centred on (x, y) and truncated toward zero. w=64 gives -32..32, and w=33
		// gives -16..16.
		hitbox = new int[] {(int)(-w/2f), (int)(-h/2f), (int)(w/2f), (int)(h/2f)};
		polyCoords = MathUtil.createPolyBuffer((int)w,(int)h);

		animationTime = 0;
		// This is null when animDefMap has no entry for animName.
		currentAnimation = animDefMap.get(animName);
		currentAnimationFrame = 0;
	}
	
	/**
	 * Static factory method
	 * @param x
	 * @param y
	 * @param oDef
	 * @param map
	 * @param animDefMap
	 * @return an obstacle based on the obstacle def at the point x/y
	 */
	public static Obstacle createObstacle(float x, float y, ObstacleDef oDef, GameMap map, HashMap<String, AnimationDef> animDefMap) {
		Obstacle ob = null;
		// Road is built without position or size. The init call below sets its position. A class
		// not listed here gives a null result.
		if(oDef.clazz.equals(Road.class)) ob = new Road(animDefMap);
		else if(oDef.clazz.equals(Asteroid.class)) ob = new Asteroid(x,y,oDef.width, oDef.height, oDef.id, animDefMap);
		else if(oDef.clazz.equals(GenericObstacle.class)) ob = new GenericObstacle(oDef.width, oDef.height, animDefMap);

		if(ob!=null) 
			ob.init(x,y,oDef.rotation,oDef.animName,map);

		return ob;
	}
}
