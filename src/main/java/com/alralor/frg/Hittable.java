/*
 * Abstract base for objects with life, a player group, a movement direction and a hit vector, most
 * of them marked for network sync. It also carries the death-explosion path: displayDeathAnimation
 * picks a definition through getDeathExplosionDefinition and adds the particle that
 * getDeathExplosion builds at the object's position to the controller.
 */
package com.alralor.frg;

import com.alralor.frg.def.ParticleDef;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.network.NetData;
import com.alralor.frg.network.NetData.Type;

import java.util.HashMap;

public abstract class Hittable extends GameObject {
    public boolean ignoreShots;

    @NetData(type=Type.FULL)
    public int parentId;

	@NetData
    public byte playerGroup;

	@NetData(type=Type.DELTA)
	public short currentLife;
	
	@NetData(type=Type.DELTA)
	public float moveDirX;
	@NetData(type=Type.DELTA)
	public float moveDirY;
	
	@NetData(type=Type.DELTA)
    public float hitVecX;
	@NetData(type=Type.DELTA)
    public float hitVecY;
	@NetData(type=Type.DELTA)
    public int hitVecTime;
	
	protected boolean showDeath = false;
	
	public Hittable(float x, float y, float w, float h, byte objType,
			HashMap<String, AnimationDef> resMap) {
		super(x, y, w, h, objType, resMap);
	}

	/**
	 * Returns 0 here. Subclasses that return DEATH_ANIMATION_BLUEBALL get the blue ball explosion.
	 */
	public int getDeathExplosionType() {
		return 0;
	}
	
	public void displayDeathAnimation(GameController controller) {
		Particle.Definition explosionDef = getDeathExplosionDefinition();
		controller.addGameObject(getDeathExplosion(explosionDef, x, y));
	}
	
	public ParticleDef getDeathExplosionDefinition() {
		// Only a type equal to RobotDef.DEATH_ANIMATION_BLUEBALL selects the blue ball explosion;
		// any other value gets the robot explosion.
		return getDeathExplosionType() == RobotDef.DEATH_ANIMATION_BLUEBALL ? 
				ParticleDef.BLUEBALL_EXPLOSION : ParticleDef.ROBOT_EXPLOSION;
	}
	
	public GameObject getDeathExplosion(Particle.Definition explosionDef, float x, float y) {
		// Uses the given coordinates rather than the object's own, and passes a random value from
		// 0 to 359 to Particle.getParticle.
		return Particle.getParticle(0, x, y, 0, 0,
			     MathUtil.rand.nextInt(360), explosionDef, animDefMap);
	}
}
