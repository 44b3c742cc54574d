/*
 * Defines a background obstacle whose size, hitbox, life and animations come from a RobotDef in
 * init, and which turns at def.turnRate degrees per second. Every 300 ms it rolls for a blueball
 * explosion, which happens when the roll is 0.3 or more, so about 70% of the time. The explosion
 * lands within a quarter of the width and height from the center and goes to the background layer.
 */
package com.alralor.frg;

import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.RobotDef;

import java.util.HashMap;

public class BackgroundCapitalShip extends Obstacle
{
	static final int EXPLOSION_INTERVAL=300;
	
	int deathAnimationInterval = EXPLOSION_INTERVAL;
	
	// an explosion occurs at the explosion interval when a random roll reaches this value
	static final float EXPLOSION_INTERVAL_CHANCE = 0.3f;
	
	RobotDef def;
	
	public BackgroundCapitalShip(final float startingX, final float startingY, final RobotDef def, 
			final HashMap<String, AnimationDef> resMap)
	{
		// Width and height are 0 here; init sets them from the definition.
		super(startingX, startingY, 0, 0, BACKGROUND_ATTACK_BIT, resMap);
	
		this.def = def;
		this.background=true;
	}
	
	@Override
	public void init(float x, float y, float rotation, String animName,
			GameMap map)
	{		
		this.canTarget = false;
		this.hittable = true;
		this.hitStyle = HIT_AABB;
		this.rotation = MathUtil.rand.nextInt(360);

		// base hitbox, area, and life on definition
		w=def.getWidth();
		h=def.getHeight();
		
		hitbox = def.hitbox;
		currentLife = def.maxLife;
		this.polyCoords = MathUtil.createPolyBuffer((int)w, (int)h);
		if(this.animDefMap != null)
		{
			this.currentAnimation = this.animDefMap.get(def.bottomAnimations[0]);
			
			if(def.secondaryBottomAnimations != null)
				this.currentSecondAnimation = this.animDefMap.get(def.secondaryBottomAnimations[0]);
		}
	}
	
	protected void update(final long deltaTime, final GameController controller)
	{
		rotation += (def.turnRate * deltaTime)/1000f;
						
		// keep drawing explosions on death despite immunity to death
		deathAnimationInterval -= deltaTime;
		if(deathAnimationInterval <= 0)
		{								
			// chance to draw explosions on death
			if(MathUtil.rand.nextFloat() >= EXPLOSION_INTERVAL_CHANCE)
			{
				// The offset (rand - 0.5) * w / 2 ranges over ±w/4, so for w = 200 the explosion
				// stays within 50 px of x.
				final GameObject deathExplosion = getDeathExplosion(ParticleDef.BLUEBALL_EXPLOSION, 
						this.x+(MathUtil.rand.nextFloat() - .5f)*this.w/2, 
					this.y+(MathUtil.rand.nextFloat() - .5f)*this.h/2);
				deathExplosion.background=true;
				
				controller.addBackgroundGameObject(deathExplosion);  
			}
			
			// The interval resets to the full value, so any overshoot past zero is dropped.
			deathAnimationInterval = EXPLOSION_INTERVAL;
		}
		
		super.update(deltaTime, controller);
	}
}
