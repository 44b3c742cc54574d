/*
 * Spinning flag obstacle that records its spawn point in init, follows its holder while the holder
 * is alive, and returns to the spawn point with full alpha and no holder on reset.
 */
package com.alralor.frg;

import java.util.HashMap;

public class Flag extends Obstacle {
	public static final String ANIM_NAME = "flag_aura";
	static final int WIDTH = 48;
	static final int HEIGHT = 48;
	protected byte groupId = -1;

	protected GameObject holder = null;

	protected float origX, origY;

	public Flag(HashMap<String, AnimationDef> resMap) {
		super(0, 0, WIDTH, HEIGHT, FLAG, resMap);
	}

	@Override
	public void init(float x, float y, float rotation, String animName, GameMap map) {
		super.init(x, y, rotation, animName, map);
		origX = x;
		origY = y;
	}

	public void reset() {
		a = 1;
		x = origX;
		y = origY;
		holder = null;
	}

	@Override
	public void mergeDelta(GameObject obj, float pingTimeSec) {
		// Position is copied before the base merge runs.
		x = obj.x;
		y = obj.y;
		super.mergeDelta(obj, pingTimeSec);
	}

	@Override
	protected void update(long timeDelta, GameController controller) {
		// Spins 1.5 degrees per update regardless of timeDelta, and never calls the base update.
		rotation += 1.5;
		if (holder != null && !holder.killMe) {
			x = holder.x;
			y = holder.y;
		}
	}
}
