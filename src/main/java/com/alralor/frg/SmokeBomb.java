/*
 * A one-shot effect: on its first update it emits ten smoke particles at its position and marks
 * itself killed.
 */
package com.alralor.frg;

import com.alralor.frg.def.SmokeDef;

import java.util.HashMap;

class SmokeBomb extends GameObject
{
    private static final int MAX_SMOKE = 10;
    private static final float MAX_SPEED = 100f;

    protected SmokeBomb(float x, float y, HashMap<String, AnimationDef> resMap)
    {
        super(x, y, 0, 0, SMOKE_BOMB, resMap);
    }

    @Override
    protected void update(long timeDelta, GameController controller)
    {
        for (int i = 0; i < MAX_SMOKE; i++)
        {
            // Each axis gets a random speed from -50 up to 50, and the rotation is a whole number
            // of degrees from 0 to 359.
            final Particle p = Particle.getParticle(0, x, y, (MathUtil.rand.nextFloat() - 0.5f) * MAX_SPEED, (MathUtil.rand.nextFloat() - 0.5f)
                    * MAX_SPEED, MathUtil.rand.nextInt(360), SmokeDef.MISSILE_TRAIL, animDefMap);
            p.currentAnimation = animDefMap.get(SmokeDef.getNextSmokeAnim());
            controller.addGameObject(p);
        }
        killMe = true;
        super.update(timeDelta, controller);
    }
}
