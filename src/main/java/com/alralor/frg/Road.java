/*
 * A 64 by 64 obstacle that does nothing per frame; its update override is empty.
 */
package com.alralor.frg;

import java.util.HashMap;

public class Road extends Obstacle
{
    public Road(HashMap<String, AnimationDef> resMap)
    {
        super(WIDTH, HEIGHT, ROAD, resMap);
    }
    
    static final int HEIGHT = 64;
    static final int WIDTH = 64;

    @Override
    protected void update(long timeDelta, GameController controller)
    {
    }
  
}
