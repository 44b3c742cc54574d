/*
 * Creates a drawable weapon object from a WeaponDef, taking its size and polygon buffer, rotating
 * it to the given angle, and showing the still animation only when the def names one.
 */
package com.alralor.frg;

import com.alralor.frg.def.WeaponDef;

import java.util.HashMap;

public class Weapon extends GameObject {

    public Weapon(float x, float y, float angle, WeaponDef weaponDef,
            HashMap<String, AnimationDef> animationMap) {

        super(x, y, weaponDef.getW(), weaponDef.getH(), WEAPON_TYPE, animationMap);

        this.rotation = angle;

        if (weaponDef.getStill() != null) {
            currentAnimation = animationMap.get(weaponDef.getStill());
            currentAnimationFrame = 0;
        }

        polyCoords = weaponDef.polyCoords;
    }
}
