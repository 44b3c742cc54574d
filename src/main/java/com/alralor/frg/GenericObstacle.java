/*
 * A GENERIC_OBSTACLE object whose empty update skips all the movement, cell registration and
 * collision work done by inherited updates.
 */
package com.alralor.frg;

import java.util.HashMap;

public class GenericObstacle extends Obstacle {

	public GenericObstacle(int width, int height, HashMap<String, AnimationDef> resMap) {
		super(width, height, GENERIC_OBSTACLE, resMap);
	}
	
	protected void update(long timeDelta, GameController controller) {
	    
	}
}
