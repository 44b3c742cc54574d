/*
 * A fixed registry of obstacle definitions built once in a static initializer, where each entry
 * goes through addDef into LOOKUP keyed by its id. A definition holds an animation name, a
 * rotation in degrees, a pixel width and height, and the Obstacle subclass to create.
 * Obstacle.createObstacle reads clazz to pick the class and passes rotation and animName to init.
 * When no class is given, the shorter constructor uses GenericObstacle. All fields are final, so
 * definitions do not change after the class loads.
 */
package com.alralor.frg;

import java.util.HashMap;

/**
 * Static table of obstacle definitions, keyed by numeric id in LOOKUP. Ids are grouped by range:
 * walls 0-1, roads 50-60, special 100-110, asteroids from 10000.
 */
public class ObstacleDef {
	public static final int EARTH_WALL = 0;
	public static final int EARTH_WALL_GLASS = 1;
	
	/**
	 * The vertical road has the lower id, 50, and the horizontal road follows it at 51.
	 */
	public static final int HORIZONTAL_ROAD = 51;
	public static final int VERTICAL_ROAD = 50;
	public static final int CROSSING_ROAD = 52;
	
	/**
	 * The suffix on each T-crossing and turn name matches the rotation in degrees given to that
	 * entry in the static block.
	 */
	public static final int T_CROSSING_ROAD_0 = 53;
	public static final int T_CROSSING_ROAD_90 = 54;
	public static final int T_CROSSING_ROAD_180 = 55;
	public static final int T_CROSSING_ROAD_270 = 56;
	
	public static final int TURN_ROAD_0 = 57;
	public static final int TURN_ROAD_90 = 58;
	public static final int TURN_ROAD_180 = 59;
	public static final int TURN_ROAD_270 = 60;
	
	// special animations
	public static final int RECHARGE_BASE = 100;
	public static final int ASTEROID_SPAWN_POINT = 101;
	
	public static final int BACKGROUND_FREIGHTER_BATTLE = 102;
	public static final int BACKGROUND_DESTROYER_BATTLE = 103;
	public static final int BACKGROUND_FRIGATE_BATTLE = 104;
	
	public static final int WEAPON_DROP_LIGHTNING_GUN = 105;
	public static final int WEAPON_DROP_SUPER_GUN = 106;
	
	public static final int EC_BRIGHT_STAR = 107;
	public static final int EC_NEBULA = 108;
	public static final int EC_PLANET = 109;
	public static final int EC_SUN = 110;
	
	// Earth Conflict Asteroids
	public static final int EC_LARGE_ASTEROID_01 = 10000;
	/**
	 * Asteroid sizes sit in separate blocks of a thousand: large from 10000, medium from 11000 and
	 * small from 12000.
	 */
	public static final int EC_LARGE_ASTEROID_02 = 10001;
	public static final int EC_MEDIUM_ASTEROID_01 = 11000;
	public static final int EC_SMALL_ASTEROID_01 = 12000;

	
	// Obstacle definitions by id
	public static final HashMap<Integer, ObstacleDef> LOOKUP = new HashMap<Integer, ObstacleDef>();	
	
	static {
		// Walls
		addDef(new ObstacleDef(EARTH_WALL, "EarthWall", 0, 32, 32));
		addDef(new ObstacleDef(EARTH_WALL_GLASS, "GlassWallGrass", 0, 32, 32));
		
		// Roads
		addDef(new ObstacleDef(VERTICAL_ROAD, "VerticalRoad", 0, 64, 64, Road.class));
		// The horizontal road has no animation of its own. It reuses "VerticalRoad" rotated by 90
		// degrees.
		addDef(new ObstacleDef(HORIZONTAL_ROAD, "VerticalRoad", 90, 64, 64, Road.class));
		addDef(new ObstacleDef(CROSSING_ROAD, "CrossingRoad", 0, 64, 64, Road.class));
		addDef(new ObstacleDef(T_CROSSING_ROAD_0, "TCrossingRoad", 0, 64, 64, Road.class));
		addDef(new ObstacleDef(T_CROSSING_ROAD_90, "TCrossingRoad", 90, 64, 64, Road.class));
		addDef(new ObstacleDef(T_CROSSING_ROAD_180, "TCrossingRoad", 180, 64, 64, Road.class));
		addDef(new ObstacleDef(T_CROSSING_ROAD_270, "TCrossingRoad", 270, 64, 64, Road.class));
		addDef(new ObstacleDef(TURN_ROAD_0, "TurnRoad", 0, 64, 64, Road.class));
		addDef(new ObstacleDef(TURN_ROAD_90, "TurnRoad", 90, 64, 64, Road.class));
		addDef(new ObstacleDef(TURN_ROAD_180, "TurnRoad", 180, 64, 64, Road.class));
		addDef(new ObstacleDef(TURN_ROAD_270, "TurnRoad", 270, 64, 64, Road.class));	
		
		// special animations and obstacles
		addDef(new ObstacleDef(RECHARGE_BASE, null, 0, 64, 64));
		// These special entries have a null animation name and fall back to GenericObstacle as
		// their class.
		addDef(new ObstacleDef(ASTEROID_SPAWN_POINT, null, 0, 64, 64));
		addDef(new ObstacleDef(BACKGROUND_FREIGHTER_BATTLE, null, 0, 64, 64));
		addDef(new ObstacleDef(BACKGROUND_DESTROYER_BATTLE, null, 0, 64, 64));
		addDef(new ObstacleDef(BACKGROUND_FRIGATE_BATTLE, null, 0, 64, 64));
		addDef(new ObstacleDef(WEAPON_DROP_LIGHTNING_GUN, null, 0, 64, 64));
		addDef(new ObstacleDef(WEAPON_DROP_SUPER_GUN, null, 0, 64, 64));
		
		// Earth Conflict
		addDef(new ObstacleDef(EC_BRIGHT_STAR, "EC_BrightStar", 0, 256, 256));
		// Unlike the other backgrounds, the nebula is not square, at 262 by 248.
		addDef(new ObstacleDef(EC_NEBULA, "EC_Nebula", 0, 262, 248));
		addDef(new ObstacleDef(EC_PLANET, "EC_Planet", 0, 256, 256));
		addDef(new ObstacleDef(EC_SUN, "EC_Sun", 0, 512, 512));		
		
		// Earth conflict additional asteroids
		addDef(new ObstacleDef(EC_LARGE_ASTEROID_01, "EC-asteroidlarge", 0, 92, 86, Asteroid.class));
		// This reversed variant has its own animation and slightly different dimensions, 84 by 90
		// against 92 by 86.
		addDef(new ObstacleDef(EC_LARGE_ASTEROID_02, "EC-asteroidlarge-rev", 0, 84, 90, Asteroid.class));
		addDef(new ObstacleDef(EC_MEDIUM_ASTEROID_01, "EC-asteroidmedium", 0, 54, 58, Asteroid.class));
		addDef(new ObstacleDef(EC_SMALL_ASTEROID_01, "EC-asteroidsmall", 0, 32, 32, Asteroid.class));
	}
	
	private static void addDef(ObstacleDef def) {
		// HashMap.put replaces any entry with the same id, so a repeated id would quietly keep
		// only the later definition.
		LOOKUP.put(def.id, def);
	}

	
	public final int id;
	public final String animName;
	/**
	 * Given in whole degrees (0, 90, 180 or 270 in this table) and widened to float when passed to
	 * Obstacle.init.
	 */
	public final int rotation;
	public final int width;
	public final int height;
	/**
	 * createObstacle compares this by equals against Road, Asteroid and GenericObstacle. Any other
	 * class makes it return null.
	 */
	public final Class<? extends Obstacle> clazz;

	@Override
	public String toString() {
		return "ObstacleDef [id=" + id + ", animName=" + animName + ", rotation="
		+ rotation + ", width=" + width + ", height=" + height + ", clazz=" + clazz + "]";
	}

	/**
	 * Package-private, so definitions can only be created inside com.alralor.frg.
	 */
	ObstacleDef(int id, String animName, int rotation, int width, int height, Class<? extends Obstacle> cls) {
		this.id = id;
		this.animName = animName;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
		this.clazz = cls;
	}
	
	ObstacleDef(int id, String animName, int rotation, int width, int height) {
		// Definitions made without a class become GenericObstacle, which covers the walls, special
		// entries and backgrounds.
		this(id, animName, rotation, width, height, GenericObstacle.class);
	}	
}
