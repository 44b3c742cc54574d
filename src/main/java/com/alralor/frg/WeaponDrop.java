/*
 * Places a spinning weapon pickup on the map whose size, polygon and still animation come from a
 * WeaponDef; network deltas are ignored and each update turns it a little.
 */
package com.alralor.frg;

import com.alralor.frg.def.WeaponDef;
import com.alralor.frg.network.NetData;

import java.util.HashMap;

public class WeaponDrop extends GameObject {

    @NetData(subfield = "id", subfieldType = WeaponDef.class)
    public WeaponDef def;

    public WeaponDrop(float x, float y, HashMap<String, AnimationDef> animationMap,
            GameMap map, WeaponDef weaponDef) {

        // Size starts at 0 and setWeaponDef fills it in before the hitbox is built, so a null def
        // leaves a hitbox of all zeros.
        super(x, y, 0, 0, WEAPON_DROP, animationMap);

        if (weaponDef != null) {
            setWeaponDef(weaponDef);
        }

        if (def != null && def.getStill() != null && animationMap != null) {
            currentAnimation = animationMap.get(def.getStill());
            currentAnimationFrame = 0;
        }

        this.canTarget = false;
        this.rotation = 0;
        this.hittable = true;
        this.hitbox = new int[] { (int) (-w / 2f), (int) (-h / 2f),
                (int) (w / 2f), (int) (h / 2f) };

        occupyMap(map);
    }

    public void setWeaponDef(WeaponDef weaponDef) {
        this.w = weaponDef.getW();
        this.h = weaponDef.getH();
        this.polyCoords = weaponDef.polyCoords;
        this.def = weaponDef;
    }

    @Override
    public void mergeDelta(GameObject go, float timeSinceTickSec) {

    }

    @Override
    protected void update(long dtms, GameController controller) {
        // The 1.5 step ignores dtms, so the spin rate follows how often update is called.
        this.rotation += 1.5f;
    }
}
