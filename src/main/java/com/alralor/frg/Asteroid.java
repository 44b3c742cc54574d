/*
 * Defines an obstacle whose type sets its starting life, that spins at a random rate while
 * ignoreShots is set and is pushed by a hit vector while hitVecTime lasts. mergeDelta copies
 * killMe from a networked copy and raises showDeath on the change, which update then turns into
 * one sound and one explosion particle.
 */
package com.alralor.frg;

import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.network.NetData;

import java.util.HashMap;

public class Asteroid extends Obstacle
{
	@NetData
	public int asteroidType;
		
	@NetData
	public float rotateRate;
	
	public Asteroid(float x, float y, int width, int height, int asteroidType, 
			HashMap<String, AnimationDef> resMap)
	{
		super(x, y, width, height, ASTEROID, resMap);
		
		this.asteroidType = asteroidType;
	}
	
	public void init(float x, float y, float rotation, String animName, GameMap map)
	{
		super.init(x, y, rotation, animName, map);
		
		hittable = true;
		hitStyle = HIT_AABB;
		this.rotation = MathUtil.rand.nextInt(360); 
		// Spin rate in degrees per second, within -15 to 15.
		rotateRate = (MathUtil.rand.nextFloat()*30) - 15;
	
		// choose starting life based on what kind of asteroid it is
		switch(asteroidType)
		{
		case ObstacleDef.EC_LARGE_ASTEROID_01:
		case ObstacleDef.EC_LARGE_ASTEROID_02:
			currentLife = 250;
			break;
			
		case ObstacleDef.EC_MEDIUM_ASTEROID_01:
			currentLife = 125;
			break;
			
		case ObstacleDef.EC_SMALL_ASTEROID_01:
			currentLife = 60;
			break;
		}
		
		occupyMap(map);
	}
	protected void update(final long deltaTime, final GameController controller)
	{
		// For example, a rate of 10 over 50 ms adds 0.5 degrees.
		if(this.ignoreShots)
			rotation += (rotateRate * deltaTime)/1000f;

		if(hitVecTime > 0)
		{
			this.hitVecTime -= deltaTime;
			vecX += hitVecX; 
			vecY += hitVecY;
		}
		
		// handle death despite immunity to exploding
		if(showDeath)
		{
			showDeath = false;
			controller.callback.playSound(controller.robotDeath, 4);	
			final GameObject p = Particle.getParticle(0, x, y, 0, 0, 
						MathUtil.rand.nextInt(360), ParticleDef.ROBOT_EXPLOSION, animDefMap);
			controller.addGameObject(p);	
		}	
		
		super.update(deltaTime, controller);
	}
	
	@Override
	public void mergeDelta(final GameObject obj, final float pingDelayInSec)
	{
		// Only the change from alive to killed sets showDeath, so the explosion plays once.
		if(!killMe && obj.killMe)
			showDeath = true;		
		killMe = obj.killMe;
	}
}
