/*
 * An aiming marker that travels from where it spawns toward a target object and is killed as soon
 * as the spawner or the target is null or killed.
 */
package com.alralor.frg;

import android.os.SystemClock;

import java.util.HashMap;

class Reticle extends GameObject
{

    static final float VELOCITY = 175f;
    static final float LOCK_VELOCITY = 70f;
    static final float LOCK_THRESHOLD = 10f;
    final GameObject spawner;
    final GameObject target;
    final long spawnTime;
    final float[] dir;
    boolean lockOn;

    protected Reticle(float x, float y, GameObject spawner, GameObject target, HashMap<String, AnimationDef> resMap)
    {
        super(x, y, 0, 0, RETICLE, resMap);
        this.spawner = spawner;
        this.target = target;
        spawnTime = SystemClock.uptimeMillis();
        dir = new float[2];
    }

    @Override
    protected void update(long timeDelta, GameController controller)
    {
        if (spawner == null || spawner.killMe || target == null || target.killMe)
        {
            killMe = true;
            return;
        }
        dir[0] = target.x - x;
        dir[1] = target.y - y;
        // Within 10 units on both axes it locks on and does not move that frame; lockOn is never
        // cleared in this class, so the slower LOCK_VELOCITY holds from then on.
        if (!lockOn && Math.abs(dir[0]) < LOCK_THRESHOLD && Math.abs(dir[1]) < LOCK_THRESHOLD)
        {
            lockOn = true;
            return;
        }
        MathUtil.calcUnitVector(dir);
        final float timeDeltaF = timeDelta / 1000f;
        if (lockOn)
        {
            dir[0] *= LOCK_VELOCITY * timeDeltaF;
            dir[1] *= LOCK_VELOCITY * timeDeltaF;
        }
        else
        {
            // Speeds are per second: a 16 ms frame moves 175 times 0.016, or 2.8 units, toward the
            // target.
            dir[0] *= VELOCITY * timeDeltaF;
            dir[1] *= VELOCITY * timeDeltaF;
        }
        x += dir[0];
        y += dir[1];
    }

}
