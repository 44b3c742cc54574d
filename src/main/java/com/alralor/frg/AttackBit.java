package com.alralor.frg;

import com.alralor.frg.def.WeaponDef;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Similar to a robot, but they rely upon a single Robot (the target) for their existence
 * and follow the "flocking" algorithm.
 */
public class AttackBit extends GameObject {
	public static final int WIDTH=16, HEIGHT=16;
	/**
	 * Lifetime in milliseconds; after 15 s the bit removes itself from friends.
	 */
	static final int MAX_LIFE=15000;

	// acceleration and max speed of the bits
	static final float ACCELERATION=15, MAX_SPEED=10;

	int life, nextTrail;
	final MainGame.FPoint separation = new MainGame.FPoint(),
		cohesion = new MainGame.FPoint();

	Hittable playerObj;
	float maxSpeed, moveDirX, moveDirY;

	// values for the separation and cohesion forces, in simulated pixels, for the flocking algorithm
	static final float separationDistance=40, cohesionWeight=10, separationWeight=10.001f;
	static final int PLAYER_COHESION_FACTOR=3;
	
	WeaponDef currentWeaponDef;
	int recharge;

	final MainGame.FPoint tmpFP = new MainGame.FPoint();
	final float[] direction = new float[2];

	final ArrayList<GameObject> friends;

	static final Buffer bitPoly = MathUtil.createPolyBuffer(WIDTH, HEIGHT);

	public AttackBit(final float startingX, final float startingY,
			final HashMap<String, AnimationDef> resMap,
			final ArrayList<GameObject> friends, final Hittable player, final WeaponDef def)
	{
		// The flocking loop tells other bits apart from the player by BACKGROUND_ATTACK_BIT.
		super(startingX, startingY, WIDTH, HEIGHT, BACKGROUND_ATTACK_BIT, resMap);
		this.currentAnimation = resMap.get("LightFighterStill");
		rotation = (float)(Math.random()*360);
		this.friends = friends;

		// start it off with a random non-zero movement vector
		moveDirX=((((float)Math.random()-.5f) * 2) * 1000);
		// Each component starts between -1000 and 1000; it is clamped to maxSpeed (100) only on an
		// update whose direction is not NaN.
		moveDirY=((((float)Math.random()-.5f) * 2) * 1000);
		
		playerObj = player;
		maxSpeed=100;

		currentWeaponDef = def;
		
		recharge = 0;
	}

	protected void update(final long deltaTime, final GameController controller) {
		int cohesionCount = 0, separationCount = 0;

		// reset the objects in preparation for a new flocking update
		separation.x = 0;
		separation.y = 0;

		cohesion.x = 0;
		cohesion.y = 0;
		
		// The friends list is shared, so this bit and dead entries are skipped inside the loop.
		int size = friends != null ? friends.size() : 0;
		// this implements flocking behavior
		if(friends != null && size >= 1 && playerObj != null)
		{
			for(int i=0; i<size; ++i)
			{
				final GameObject friend = friends.get(i);

				if(friend == this || friend.killMe) continue;

				tmpFP.x = friend.x - this.x;
				tmpFP.y = friend.y - this.y;
				final float magnitude = MathUtil.calcVectorMagnitude(tmpFP.x, tmpFP.y);

				// A zero distance means the same position; the vector stays zero instead of
				// dividing by zero.
				if(magnitude != 0)
				{
					tmpFP.x /= magnitude;
					tmpFP.y /= magnitude;
				}

				// make other bits separate from each other (min distance)
				if(friend.objType == BACKGROUND_ATTACK_BIT && magnitude <= separationDistance && magnitude > 0)
				{
					separation.x -= tmpFP.x;
					separation.y -= tmpFP.y;
					++separationCount;
				}

				// the bits also strongly cohese towards the player
				if(friend.objType != BACKGROUND_ATTACK_BIT)
				{
					cohesion.x += tmpFP.x;
					cohesion.y += tmpFP.y;
					++cohesionCount;
				}
			}
		}
		final GameObject target = playerObj;
		
		// fire at target
		if(recharge <= 0 && target != null && !target.killMe)
		{
			// The next delay is random, from 0 up to fireRate*5 exclusive; fireRate must be
			// positive or nextInt throws. A fireRate of 200 gives 0 to 999 ms.
			recharge = MathUtil.rand.nextInt(currentWeaponDef.getFireRate()*5);
			// Subtracting 180 from the facing points the shot toward the target.
			final float aimRotation = MathUtil.calculateFacing(this.x,  this.y, target.x, target.y) - 180.0f;
			
			Bullet bullet;
			// if multiple bullets per shot, evenly disperse them within the facing range
			if(currentWeaponDef.getNumPerShot() > 1)
			{
				// Spread is even: a range of 30 with 3 bullets starts at -15 and steps by 10,
				// giving -15, -5 and +5 around the aim.
				float startingRotation = aimRotation - currentWeaponDef.getFacingRange()/2;
				float amountChange = currentWeaponDef.getFacingRange()/currentWeaponDef.getNumPerShot();
				
				for(int i=0;i<currentWeaponDef.getNumPerShot();++i)
				{
					bullet = Bullet.getBullet(this.id, this.x, this.y, 0.0f, 0.0f, 
							startingRotation, currentWeaponDef, 
						    	target, animDefMap, null);
	
					controller.addGameObject(bullet);
					
					// advance starting location by the amount change each time through loop						
					startingRotation += amountChange;
				}
			}
			// single bullet per shot fired
			else
			{
			   if(currentWeaponDef.getFacingRange() != 0)
			   {
					// A single bullet gets random jitter within plus or minus half the facing
					// range, added on top of the facing modifier.
					bullet = Bullet.getBullet(this.id, this.x, this.y, 0.0f, 0.0f, 
							aimRotation + 
							currentWeaponDef.getFacingModifier()+ 
								(MathUtil.rand.nextFloat() - .5f) * currentWeaponDef.getFacingRange(), currentWeaponDef, 
					    			target, animDefMap, null);
			   	}else
			   	{
			   		bullet = Bullet.getBullet(this.id, this.x, this.y, 0.0f, 0.0f, 
			   				aimRotation + currentWeaponDef.getFacingModifier(), currentWeaponDef,
					    target, animDefMap, null);
			   	}
			   	controller.addGameObject(bullet);
			}
		}
		
		// Counts down by elapsed milliseconds on every update and can go negative.
		recharge=(int) (recharge - (deltaTime));
		
		// prepare the vectors for direction calculation
		if(cohesionCount > 0)
		{
			// Each force is averaged and then weighted. The separation weight is slightly larger,
			// so separation wins when the two forces are exactly opposed.
			cohesion.x = cohesionWeight * (cohesion.x / cohesionCount);
			cohesion.y = cohesionWeight * (cohesion.y / cohesionCount);
		}
		if(separationCount > 0)
		{
			separation.x = separationWeight * (separation.x / separationCount);
			separation.y = separationWeight * (separation.y / separationCount);
		}

		// make unit vector of combined forces
		direction[0] = separation.x + cohesion.x;
		direction[1] = separation.y + cohesion.y;
		// When the forces cancel, the result may be NaN; the checks below then leave that axis
		// unchanged.
		MathUtil.calcUnitVector(direction);

		// can't be NaN
		if(!Float.isNaN(direction[0]))
		{
			// accelerate in the desired direction
			moveDirX += (direction[0] * ACCELERATION);

			// limit to maximum units per second
			if(moveDirX > maxSpeed)
				moveDirX = maxSpeed;
			else if(moveDirX < -maxSpeed)
				moveDirX = -maxSpeed;
		}
		if(!Float.isNaN(direction[1]))
		{
			moveDirY += (direction[1] * ACCELERATION);

			// limit to maximum units per second
			if(moveDirY > maxSpeed)
				moveDirY = maxSpeed;
			else if(moveDirY < -maxSpeed)
				moveDirY = -maxSpeed;
		}

		// calculate this frame's movement, depending on speed and deltaTime, for denominator in pixels/sec.
		final float timeDiffF=deltaTime / 1000f;

		// On an axis where the bit moves, its own movement replaces vecX and vecY.
		if(moveDirX != 0)
		{
			x+=moveDirX * timeDiffF;
			vecX=0;
		}
		if(moveDirY != 0)
		{
			y+=moveDirY * timeDiffF;
			vecY=0;
		}

		super.update(deltaTime, controller);

		// Life accumulates elapsed milliseconds; once it reaches MAX_LIFE the bit leaves the flock
		// and is flagged for removal.
		life += deltaTime;
		if(life >= MAX_LIFE)
		{
			if(friends != null)
				friends.remove(this);
			killMe = true;
		}
	}
}
