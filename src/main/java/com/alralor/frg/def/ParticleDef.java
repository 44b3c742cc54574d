/*
 * Catalogues the shared particle definitions, each created once in the static block and then tuned
 * field by field. The constructor sets the size and builds the polygon buffer from it, so w and h
 * must not be changed afterwards without rebuilding polyCoords. The block sets lifetime, animation
 * name, alpha and scale rates, colour, and for some the flicker and modulo pair and lockFollow. A
 * field that a definition does not set keeps whatever Particle.Definition gives it.
 */
package com.alralor.frg.def;

import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;

public class ParticleDef extends Particle.Definition {

    /**
     * Static final and shared, so changing a field of any of these at run time changes it for all
     * code that uses it.
     */
    public static final ParticleDef BULLET_HIT;
    public static final ParticleDef HEALTH_SPARKLE_1;
    public static final ParticleDef HEALTH_SPARKLE_2;
    public static final ParticleDef ARMOR_SPARKLE;
    public static final ParticleDef SPEED_SPARKLE;
    public static final ParticleDef WEAPON_SPARKLE;
    public static final ParticleDef TELEPORT_FULL;
    public static final ParticleDef CLOAK;
    public static final ParticleDef LITTLE_CLOAK;
    public static final ParticleDef ENERGY_SHIELD;
    public static final ParticleDef EXPLOSION_HIT;
    public static final ParticleDef SLIME_HIT;
    public static final ParticleDef ROBOT_EXPLOSION;
    public static final ParticleDef BLUEBALL_EXPLOSION;
    public static final ParticleDef EMP_HIT;
    public static final ParticleDef LASER_HIT;

    static {
        // Short-lived: maxLife 200, matched only by LASER_HIT; the positive scale rates and
        // negative alphaRate grow it while its alpha drops.
        BULLET_HIT = new ParticleDef(16, 16);
        BULLET_HIT.maxLife = 200;
        BULLET_HIT.animName = "HitExplosion";
        BULLET_HIT.alphaRate = -0.5f;
        BULLET_HIT.scaleXRate = 1.5f;
        BULLET_HIT.scaleYRate = 1.5f;
        BULLET_HIT.r = 1.0f;
        BULLET_HIT.g = 1.0f;
        BULLET_HIT.b = 1.0f;
        BULLET_HIT.a = .75f;

        // HEALTH_SPARKLE_1 and HEALTH_SPARKLE_2 match in every field but animName; with zero rates
        // they hold their size and alpha for their whole life.
        HEALTH_SPARKLE_1 = new ParticleDef(16, 16);
        HEALTH_SPARKLE_1.maxLife = 800;
        HEALTH_SPARKLE_1.animName = "EC-healingparticleA";
        HEALTH_SPARKLE_1.alphaRate = 0f;
        HEALTH_SPARKLE_1.scaleXRate = 0f;
        HEALTH_SPARKLE_1.scaleYRate = 0f;
        HEALTH_SPARKLE_1.r = 1.0f;
        HEALTH_SPARKLE_1.g = 1.0f;
        HEALTH_SPARKLE_1.b = 1.0f;
        HEALTH_SPARKLE_1.a = .8f;
        HEALTH_SPARKLE_1.flicker = 1;
        HEALTH_SPARKLE_1.modulo = 3;

        HEALTH_SPARKLE_2 = new ParticleDef(16, 16);
        HEALTH_SPARKLE_2.maxLife = 800;
        HEALTH_SPARKLE_2.animName = "EC-healingparticleB";
        HEALTH_SPARKLE_2.alphaRate = 0f;
        HEALTH_SPARKLE_2.scaleXRate = 0f;
        HEALTH_SPARKLE_2.scaleYRate = 0f;
        HEALTH_SPARKLE_2.r = 1.0f;
        HEALTH_SPARKLE_2.g = 1.0f;
        HEALTH_SPARKLE_2.b = 1.0f;
        HEALTH_SPARKLE_2.a = .8f;
        HEALTH_SPARKLE_2.flicker = 1;
        HEALTH_SPARKLE_2.modulo = 3;

        // ARMOR_SPARKLE, SPEED_SPARKLE and WEAPON_SPARKLE share the EC-healingparticleB animation,
        // lifetime and rates, and differ only in colour: yellow (1, 1, .2), cyan-blue (.2, .8, 1)
        // and red (1, .2, .2).
        ARMOR_SPARKLE = new ParticleDef(16, 16);
        ARMOR_SPARKLE.maxLife = 800;
        ARMOR_SPARKLE.animName = "EC-healingparticleB";
        ARMOR_SPARKLE.alphaRate = -.7f;
        ARMOR_SPARKLE.scaleXRate = -.3f;
        ARMOR_SPARKLE.scaleYRate = -.3f;
        ARMOR_SPARKLE.r = 1.0f;
        ARMOR_SPARKLE.g = 1.0f;
        ARMOR_SPARKLE.b = .2f;
        ARMOR_SPARKLE.a = .5f;
        
        SPEED_SPARKLE = new ParticleDef(16, 16);
        SPEED_SPARKLE.maxLife = 800;
        SPEED_SPARKLE.animName = "EC-healingparticleB";
        SPEED_SPARKLE.alphaRate = -.7f;
        SPEED_SPARKLE.scaleXRate = -.3f;
        SPEED_SPARKLE.scaleYRate = -.3f;
        SPEED_SPARKLE.r = 0.2f;
        SPEED_SPARKLE.g = 0.8f;
        SPEED_SPARKLE.b = 1.0f;
        SPEED_SPARKLE.a = .5f;

        WEAPON_SPARKLE = new ParticleDef(16, 16);
        WEAPON_SPARKLE.maxLife = 800;
        WEAPON_SPARKLE.animName = "EC-healingparticleB";
        WEAPON_SPARKLE.alphaRate = -.7f;
        WEAPON_SPARKLE.scaleXRate = -.3f;
        WEAPON_SPARKLE.scaleYRate = -.3f;
        WEAPON_SPARKLE.r = 1.0f;
        WEAPON_SPARKLE.g = 0.2f;
        WEAPON_SPARKLE.b = 0.2f;
        WEAPON_SPARKLE.a = .5f;
        
        // TELEPORT_FULL, CLOAK and LITTLE_CLOAK all set lockFollow with flicker 2 and modulo 3;
        // CLOAK and LITTLE_CLOAK differ only in size, 110 against 48.
        TELEPORT_FULL = new ParticleDef(114, 114);
        TELEPORT_FULL.maxLife = 500;
        TELEPORT_FULL.animName = "EC-teleport-full";
        TELEPORT_FULL.alphaRate = 0f;
        TELEPORT_FULL.scaleXRate = 0f;
        TELEPORT_FULL.scaleYRate = 0f;
        TELEPORT_FULL.r = 1.0f;
        TELEPORT_FULL.g = 1.0f;
        TELEPORT_FULL.b = 1.0f;
        TELEPORT_FULL.a = .8f;
        TELEPORT_FULL.flicker = 2;
        TELEPORT_FULL.modulo = 3;
        TELEPORT_FULL.lockFollow = true;

        CLOAK = new ParticleDef(110, 110);
        CLOAK.maxLife = 250;
        CLOAK.animName = "EC-cloaking";
        CLOAK.alphaRate = 0f;
        CLOAK.scaleXRate = 0f;
        CLOAK.scaleYRate = 0f;
        CLOAK.r = 1.0f;
        CLOAK.g = 1.0f;
        CLOAK.b = 1.0f;
        CLOAK.a = .8f;
        CLOAK.flicker = 2;
        CLOAK.modulo = 3;
        CLOAK.lockFollow = true;

        LITTLE_CLOAK = new ParticleDef(48, 48);
        LITTLE_CLOAK.maxLife = 250;
        LITTLE_CLOAK.animName = "EC-cloaking";
        LITTLE_CLOAK.alphaRate = 0f;
        LITTLE_CLOAK.scaleXRate = 0f;
        LITTLE_CLOAK.scaleYRate = 0f;
        LITTLE_CLOAK.r = 1.0f;
        LITTLE_CLOAK.g = 1.0f;
        LITTLE_CLOAK.b = 1.0f;
        LITTLE_CLOAK.a = .8f;
        LITTLE_CLOAK.flicker = 2;
        LITTLE_CLOAK.modulo = 3;
        LITTLE_CLOAK.lockFollow = true;

        // ENERGY_SHIELD lives 10000, fifty times BULLET_HIT's 200, and sets no rates, so those
        // keep the base defaults.
        ENERGY_SHIELD = new ParticleDef(114, 114);
        ENERGY_SHIELD.maxLife = 10000;
        ENERGY_SHIELD.animName = "EnergyShield";
        ENERGY_SHIELD.r = 1.0f;
        ENERGY_SHIELD.g = 1.0f;
        ENERGY_SHIELD.b = 1.0f;
        ENERGY_SHIELD.a = .8f;
        ENERGY_SHIELD.flicker = 1;
        ENERGY_SHIELD.modulo = 2;
        ENERGY_SHIELD.lockFollow = true;

        // EXPLOSION_HIT sets no scale rates and SLIME_HIT sets no starting alpha; both use
        // Explosion01, with SLIME_HIT tinted green (.35, 1, .35) and its alphaRate four times
        // steeper (-2 against -.5).
        EXPLOSION_HIT = new ParticleDef(64, 64);
        EXPLOSION_HIT.maxLife = 400;
        EXPLOSION_HIT.animName = "Explosion01";
        EXPLOSION_HIT.alphaRate = -.5f;
        EXPLOSION_HIT.r = 1.0f;
        EXPLOSION_HIT.g = 1.0f;
        EXPLOSION_HIT.b = 1.0f;
        EXPLOSION_HIT.a = .75f;
        
        SLIME_HIT = new ParticleDef(64, 64);
        SLIME_HIT.maxLife = 400;
        SLIME_HIT.animName = "Explosion01";
        SLIME_HIT.alphaRate = -2.f;
        SLIME_HIT.scaleXRate = 3f;
        SLIME_HIT.scaleYRate = 3f;
        SLIME_HIT.r = 0.35f;
        SLIME_HIT.g = 1.0f;
        SLIME_HIT.b = 0.35f;

        // ROBOT_EXPLOSION and BLUEBALL_EXPLOSION set no rates and rely on flicker 1 with modulo 2;
        // BLUEBALL_EXPLOSION is tinted slightly blue and lives half as long, 400 against 800.
        ROBOT_EXPLOSION = new ParticleDef(64, 64);
        ROBOT_EXPLOSION.maxLife = 800;
        ROBOT_EXPLOSION.animName = "RobotExplosion";
        ROBOT_EXPLOSION.r = 1.0f;
        ROBOT_EXPLOSION.g = 1.0f;
        ROBOT_EXPLOSION.b = 1.0f;
        ROBOT_EXPLOSION.a = 1.0f;
        ROBOT_EXPLOSION.flicker = 1;
        ROBOT_EXPLOSION.modulo = 2;

        BLUEBALL_EXPLOSION = new ParticleDef(64, 64);
        BLUEBALL_EXPLOSION.maxLife = 400;
        BLUEBALL_EXPLOSION.animName = "BlueBallExplosion";
        BLUEBALL_EXPLOSION.r = 0.82f;
        BLUEBALL_EXPLOSION.g = 0.95f;
        BLUEBALL_EXPLOSION.b = 1.0f;
        BLUEBALL_EXPLOSION.a = 1.0f;
        BLUEBALL_EXPLOSION.flicker = 1;
        BLUEBALL_EXPLOSION.modulo = 2;

        // EMP_HIT has the gentlest fade of the hits that both grow and lose alpha: alphaRate -.3,
        // with scale rates of 2.
        EMP_HIT = new ParticleDef(64, 64);
        EMP_HIT.maxLife = 800;
        EMP_HIT.animName = "EMP-hit";
        EMP_HIT.alphaRate = -.3f;
        EMP_HIT.scaleXRate = 2f;
        EMP_HIT.scaleYRate = 2f;
        EMP_HIT.r = 1.0f;
        EMP_HIT.g = 1.0f;
        EMP_HIT.b = 1.0f;
        EMP_HIT.a = 1.0f;
        EMP_HIT.flicker = 1;
        EMP_HIT.modulo = 2;
        
        // LASER_HIT has the steepest fade here, alphaRate -4, and sets no starting alpha.
        LASER_HIT = new ParticleDef(20, 20);
        LASER_HIT.maxLife = 200;
        LASER_HIT.animName = "BulletHitFlash";
        LASER_HIT.alphaRate = -4.f;
        LASER_HIT.scaleXRate = 3f;
        LASER_HIT.scaleYRate = 3f;
        LASER_HIT.r = 1.0f;
        LASER_HIT.g = 1.0f;
        LASER_HIT.b = 1.0f;
    }

    /**
     * Protected, so only code in this package or a subclass can create definitions.
     */
    protected ParticleDef(int w, int h) {

        this.w = w;
        this.h = h;
        polyCoords = MathUtil.createPolyBuffer(w, h);
    }
}
