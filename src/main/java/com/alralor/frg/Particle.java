/*
 * Pooled short-lived visual effects. Each Definition instance registers itself under a sequential
 * id. getParticle takes a Particle from the shared pool, or builds one if the pool is empty, and
 * resets every field from the chosen Definition; notifyDead hands it back through reclaimParticle.
 * Each update takes a particle through a wait before it appears, its lifetime, and an optional
 * wait after its life runs out, after which killMe is set.
 */
package com.alralor.frg;

import android.util.SparseArray;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;

public class Particle extends GameObject
{
    /**
     * Pool cap as well as the count created up front; reclaimParticle keeps no particle returned
     * once the pool already holds this many.
     */
    private static final int INITIAL_POOL_SIZE = 100;

    private static final ArrayList<Particle> POOL = new ArrayList<Particle>();
    /**
     * Scratch vector shared by every particle that steers toward a followed object, so update
     * allocates nothing.
     */
    private static final float[] direction = new float[2];
    static final SparseArray<Definition> ALL_PARTICLE_DEFS = new SparseArray<Definition>();

    private static int idGen = 0;
    int life;
    int delayAfter;
    int delayBefore;
    public float origVecX;
    public float origVecY;
    public float rotateRate;
    public Definition def;
    /**
     * When set and not killed, this overrides the particle's own velocity in update; getParticle
     * clears it, so callers set it after getting a particle.
     */
    GameObject followObj;

    public static abstract class Definition
    {
        public int id;
        protected int maxLife;

        protected float r;
        protected float g;
        protected float b;
        protected float a = 1.0f;

        protected String animName;
        protected boolean noTexture = false;

        protected boolean lockFollow = false;
        protected int initialSpeedup;
        protected float rotateRate;

        protected int w;
        protected int h;

        protected Buffer polyCoords;

        protected float alphaRate;
        protected float scaleXRate;
        protected float scaleYRate;
        protected float xVecRate;
        protected float yVecRate;
        protected int delayBefore;
        protected int delayAfter;
        protected int flicker;
        protected int modulo;

        // Each definition gets a sequential id and is registered for lookup.
        protected Definition()
        {
            id = idGen++;
            ALL_PARTICLE_DEFS.append(id, this);
        }
    }

    public static void initPools()
    {
        // Clearing first means a repeated call leaves exactly 100 fresh particles rather than
        // adding to old ones.
        POOL.clear();
        for (int i = 0; i < INITIAL_POOL_SIZE; i++)
        {
            POOL.add(new Particle());
        }
    }

    private Particle()
    {
        super(0.0f, 0.0f, 0.0f, 0.0f, PARTICLE, null);
    }

    @Override
    protected void update(long timeDelta, GameController controller)
    {
        // Counted on every frame, including waiting frames, before any early return.
        flickerCounter++;
        // Phase order: delayBefore counts down first, then life, then delayAfter; the particle is
        // killed only once all of them are spent.
        if (delayBefore > 0)
        {
            delayBefore -= timeDelta;
            return;
        }
        else if (life <= 0)
        {
            if (delayAfter > 0)
            {
                delayAfter -= timeDelta;
            }
            else
            {
                killMe = true;
            }
            return;
        }
        if (followObj != null && !followObj.killMe)
        {
            if (def.lockFollow)
            {
                x = followObj.x;
                y = followObj.y;
                vecX = followObj.vecX;
                vecY = followObj.vecY;
            }
            else
            {
                direction[0] = followObj.x - x;
                direction[1] = followObj.y - y;
                MathUtil.calcUnitVector(direction);
                // Without lockFollow the particle heads straight at the followed object at 240
                // units per second, with the direction recomputed each frame.
                vecX = direction[0] * 240f;
                vecY = direction[1] * 240f;
            }
        }
        else
        {
            // Burst start: with maxLife 1000 and initialSpeedup 800, the first 200 ms run at five
            // times origVec, after which plain origVec applies.
            if (def.initialSpeedup > 0 && life >= def.initialSpeedup)
            {
                vecX = origVecX * 5;
                vecY = origVecY * 5;
            }
            else
            {
                vecX = origVecX;
                vecY = origVecY;
            }
        }

        // All rates in Definition are per second, so each is scaled by the frame time; a 20 ms
        // frame with alphaRate -2 lowers alpha by 0.04.
        float timeDiffF = timeDelta / 1000f;

        if (def.xVecRate != 0f)
        {
            // Changing origVec rather than vec makes the acceleration persist, since vec is
            // recopied from origVec on each frame that follows nothing.
            origVecX += def.xVecRate * timeDiffF;
        }
        if (def.yVecRate != 0f)
        {
            origVecY += def.yVecRate * timeDiffF;
        }
        if (def.alphaRate != 0f)
        {
            a += def.alphaRate * timeDiffF;
        }
        if (rotateRate != 0f)
        {
            rotation += rotateRate * timeDiffF;
        }
        if (def.scaleXRate != 0f)
        {
            scaleX += def.scaleXRate * timeDiffF;
        }
        if (def.scaleYRate != 0f)
        {
            scaleY += def.scaleYRate * timeDiffF;
        }

        life -= timeDelta;
        // If delayAfter remains, killMe stays false and later frames take the delayAfter branch
        // above instead.
        if (life <= 0 && delayAfter <= 0)
        {
            killMe = true;
        }
        super.update(timeDelta, controller);
    }

    @Override
    public void notifyDead()
    {
        Particle.reclaimParticle(this);
    }

    @Override
    public void initAnimations()
    {
        if (animDefMap != null && def != null)
        {
            this.currentAnimation = animDefMap.get(def.animName);
        }
    }

    public static Particle getParticle(int spawnerId, float x, float y, float origVecX, float origVecY, float rotation, Definition def,
            HashMap<String, AnimationDef> resMap)
    {
        Particle p;
        if (POOL.isEmpty())
        {
            p = new Particle();
        }
        else
        {
            p = POOL.remove(POOL.size() - 1);
        }
        // Every field is reset because a pooled particle still carries the values from its last
        // use.
        p.background = false;
        p.followObj = null;
        p.spawnerId = spawnerId;
        p.x = x;
        p.y = y;
        p.origVecX = origVecX;
        p.origVecY = origVecY;
        p.vecX = p.origVecX;
        p.vecY = p.origVecY;
        p.rotation = rotation;
        p.rotateRate = def.rotateRate;
        p.life = def.maxLife;
        p.w = def.w;
        p.h = def.h;
        if (def.animName == null)
        {
            p.currentAnimation = null;
        }
        else if (resMap != null)
        {
            p.currentAnimation = resMap.get(def.animName);
        }
        p.currentAnimationFrame = 0;
        p.animationTime = 0;
        p.killMe = false;
        p.def = def;
        p.a = def.a;
        p.r = def.r;
        p.g = def.g;
        p.b = def.b;
        p.scaleX = 1f;
        p.scaleY = 1f;
        p.polyCoords = def.polyCoords;
        p.delayBefore = def.delayBefore;
        p.delayAfter = def.delayAfter;
        p.flickerCounter = 0;
        p.hitStyle = HIT_NONE;
        p.hitbox = null;
        return p;
    }

    static void reclaimParticle(Particle p)
    {
        // Beyond the cap the returned particle is not kept in the pool.
        if (POOL.size() < INITIAL_POOL_SIZE)
        {
            POOL.add(p);
        }
    }

}
