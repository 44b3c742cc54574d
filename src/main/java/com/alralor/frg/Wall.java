/*
 * Builds a fixed obstacle sized in whole 32-pixel tiles, with a hitbox centred on its position,
 * geometry and texture buffers, and map occupation; its update is empty.
 */
package com.alralor.frg;

import java.nio.Buffer;
import java.util.HashMap;

public class Wall extends Obstacle {

    public static final int WIDTH = 32;
    public static final int HEIGHT = 32;

    final Buffer texCoords;

    public Wall(float x, float y, int columns, int rows, String animName,
            HashMap<String, AnimationDef> animationMap, GameMap map) {

        super(x, y, columns * WIDTH, rows * HEIGHT, WALL, animationMap);

        this.canTarget = false;
        this.rotation = 0;
        this.hittable = true;
        // For 3 columns by 1 row, w is 96 and h is 32, giving the hitbox {-48, -16, 48, 16}.
        this.hitbox = new int[] { (int) (-w / 2f), (int) (-h / 2f),
                (int) (w / 2f), (int) (h / 2f) };

        this.polyCoords = MathUtil.createPolyBuffer((int) w, (int) h);
        this.texCoords = MathUtil.createPolyBuffer((int) (w / WIDTH),
                (int) (h / HEIGHT), 0, 0);

        animationTime = 0;
        currentAnimation = animDefMap.get(animName);
        currentAnimationFrame = 0;

        occupyMap(map);
    }

    @Override
    protected void update(long dtms, GameController controller) {}
}
