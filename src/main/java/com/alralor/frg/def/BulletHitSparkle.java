/*
 * Defines one shared particle type: a white 8 by 16 sprite whose negative alpha and width rates
 * and positive height rate shrink its alpha and width while stretching it taller, with its polygon
 * buffer built from that size.
 */
package com.alralor.frg.def;

import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;

public class BulletHitSparkle extends Particle.Definition {

    public static final float ROT_RANGE = 120f;
    public static final float VELOC = 200f;
    
    public static final BulletHitSparkle INSTANCE = new BulletHitSparkle();
    
    /**
     * Private, so INSTANCE is the only object.
     */
    private BulletHitSparkle() {
        w = 8;
        h = 16;
        maxLife = 500;
        animName = "BulletHitSparkle01";
        alphaRate = -0.6f;
        scaleXRate = -2.0f;
        scaleYRate = 10.0f;
        r = 1f;
        g = 1f;
        b = 1f;
        
        polyCoords = MathUtil.createPolyBuffer(w, h);
    }
}
