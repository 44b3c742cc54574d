/*
 * A fixed obstacle that restores life and energy to the robots held in rechargingLookup while
 * using up its own charge. While active it drains charge at drainRate on any frame that starts
 * with at least one robot listed; when charge reaches zero it switches to rechargeMode, drops
 * every robot and refills at rechargeRate until full, swapping between the on and off animations
 * at each change. Fields marked NetData are those sent over the network, and mergeDelta applies a
 * remote copy's charge and mode.
 */
package com.alralor.frg;

import android.util.Log;
import android.util.SparseArray;

import com.alralor.frg.network.NetData;

import java.util.HashMap;

public class RechargeBase extends Obstacle
{

    private static final String LOG_TAG = RechargeBase.class.getSimpleName();
    static final String BASE_OFF_ANIM = "RechargeBaseOff";
    static final String BASE_ON_ANIM = "RechargeBaseOn";

    public static final int WIDTH = 32;
    public static final int HEIGHT = 32;

    @NetData(type = NetData.Type.DELTA)
    boolean rechargeMode = false;

    @NetData
    float energyRestoreRate;

    @NetData
    float lifeRestoreRate;

    @NetData
    float drainRate;

    @NetData
    float rechargeRate;

    @NetData(type = NetData.Type.DELTA)
    short currentCharge;

    @NetData
    short maxCharge;

    /**
     * Robots being served, keyed by an int id; entries leave when their robot is missing, killed,
     * no longer stunned, or fully restored.
     */
    final SparseArray<Robot> rechargingLookup;
    boolean ignoreLocal;
    float refill;

    public RechargeBase(float x, float y, HashMap<String, AnimationDef> resMap, GameMap map)
    {
        this(x, y, resMap, map, false);
    }

    public RechargeBase(float x, float y, HashMap<String, AnimationDef> resMap, GameMap map, boolean ignoreLocal)
    {
        super(x, y, WIDTH, HEIGHT, RECHARGE_BASE, resMap);

        this.ignoreLocal = ignoreLocal;
        rechargingLookup = new SparseArray<Robot>();

        canTarget = false;
        energyRestoreRate = 750f;
        lifeRestoreRate = 500f;
        drainRate = 2500f;
        rechargeRate = 100f;
        currentCharge = 2000;
        maxCharge = 2000;
        rotation = 0f;
        hittable = true;
        // Centred on the base's position: for 32 by 32 this is -16, -16, 16, 16.
        hitbox = new int[] { (int) (-w / 2f), (int) (-h / 2f), (int) (w / 2f), (int) (h / 2f) };
        polyCoords = MathUtil.createPolyBuffer((int) w, (int) h);
        animationTime = 0;
        if (animDefMap != null)
        {
            currentAnimation = animDefMap.get(BASE_ON_ANIM);
        }
        currentAnimationFrame = 0;
        occupyMap(map);
    }

    @Override
    public void mergeDelta(GameObject obj, float pingTimeSec)
    {
        if (obj instanceof RechargeBase)
        {
            super.mergeDelta(obj, pingTimeSec);
            final RechargeBase rb = (RechargeBase) obj;
            currentCharge = rb.currentCharge;
            // The animation restarts only on an actual mode change, so repeated deltas with the
            // same mode leave it running.
            if (rb.rechargeMode != rechargeMode)
            {
                rechargeMode = rb.rechargeMode;
                animationTime = 0;
                currentAnimationFrame = 0;
                if (rechargeMode)
                {
                    currentAnimation = animDefMap.get(BASE_OFF_ANIM);
                }
                else
                {
                    currentAnimation = animDefMap.get(BASE_ON_ANIM);
                }
            }
        }
    }

    @Override
    protected void update(long timeDelta, GameController controller)
    {
        final float delta = timeDelta / 1000f;
        if (rechargeMode)
        {
            // The fraction a short frame gains is kept until it adds up to whole charge.
            refill += rechargeRate * delta;
            // With rechargeRate 100 and a 16 ms frame, refill becomes 1.6, one whole unit is added
            // and 0.6 carries to the next frame; an empty base takes about 20 seconds to fill.
            currentCharge += (int) refill;
            refill %= 1;
            if (currentCharge >= maxCharge)
            {
                rechargeMode = false;
                // Clamped so a final frame that overshoots leaves exactly maxCharge.
                currentCharge = maxCharge;
                if (animDefMap != null)
                {
                    animationTime = 0;
                    currentAnimation = animDefMap.get(BASE_ON_ANIM);
                    currentAnimationFrame = 0;
                }
            }
        }
        else
        {
            int size = rechargingLookup.size();
            if (size > 0)
            {
                for (int i = 0; i < size; i++)
                {
                    final int id = rechargingLookup.keyAt(i);
                    final Robot r = rechargingLookup.get(id);
                    if (r == null)
                    {
                        Log.i(LOG_TAG, "No robot found while attempting to recharge.  Ignoring id: " + id);
                        rechargingLookup.remove(id);
                        // Removing shifts later entries down one index, so i and size step back to
                        // visit the entry that moved into this slot.
                        i--;
                        size--;
                    }
                    else if (r.killMe || r.stunTime <= 0)
                    {
                        rechargingLookup.remove(id);
                        i--;
                        size--;
                    }
                    else
                    {
                        // At lifeRestoreRate 500, a 100 ms frame adds 50 life, capped at the robot
                        // definition's maxLife.
                        r.currentLife += lifeRestoreRate * delta;
                        if (r.currentLife > r.def.maxLife)
                        {
                            r.currentLife = r.def.maxLife;
                        }
                        r.energy += energyRestoreRate * delta;
                        if (r.energy > r.def.maxEnergy)
                        {
                            r.energy = r.def.maxEnergy;
                        }
                        if (r.currentLife >= r.def.maxLife && r.energy >= r.def.maxEnergy)
                        {
                            rechargingLookup.remove(id);
                            i--;
                            size--;
                        }
                    }
                }
                // Compound assignment narrows the result back to short, dropping the fraction; at
                // 2500 per second a full 2000 charge lasts 0.8 s of serving.
                currentCharge -= drainRate * delta;
                if (currentCharge <= 0)
                {
                    rechargeMode = true;
                    rechargingLookup.clear();
                    if (animDefMap != null)
                    {
                        animationTime = 0;
                        currentAnimation = animDefMap.get(BASE_OFF_ANIM);
                        currentAnimationFrame = 0;
                    }
                }
            }
        }
    }

}
