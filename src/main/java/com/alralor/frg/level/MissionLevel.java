/*
 * Builds a level from a Mission, which supplies the map, textures, asteroid mix and number of
 * active waves, and whose mob definitions become enemy waves. On a host, startLevel queues one
 * wave per mob, and each later wave spawn queues one more from the mobs in turn. The level never
 * reports itself finished.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.def.AI;
import com.alralor.frg.def.RobotDef;
import com.alralor.frg.network.api.Mission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissionLevel extends Level {

    private List<Mission.MobDef> mobs;
    private int nextMobIndex = 0;
    private Mission mission;

    public MissionLevel(Mission mission) {
        this.mission = mission;
    }

    @Override
    public int getId() {
        return this.mission.getId();
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getMapName() {
        return mission.getMapName();
    }

    @Override
    public List<String> getTextureResources() {
        return mission.getTextureResources() != null ? new ArrayList<>(Arrays.asList(mission.getTextureResources())) : Collections.<String>emptyList();
    }

    @Override
    public int getNumActiveWaves() {
        return mission.getNumWaves();
    }

    @Override
    public void startLevel(GameMap map) {
        // we should add some enemies from the mission
        if (!gameClient) {
            // This stays null on a game client, so spawnWave there only defers to the base class.
            mobs = mission.generateMobs();
            if (mobs != null && !mobs.isEmpty()) {
                for (Mission.MobDef mob : mobs) {
                    createWave(mob);
                }
            }
        }
        // This runs after the waves are queued; the base then adds spawn points and map objects.
        super.startLevel(map);
    }

    private void createWave(Mission.MobDef mob) {
        RobotDef robotDef = itemHelper.getRobotDef(mob.getRobotDefId());
        createWave(robotDef, itemHelper.getWeaponDef(robotDef.getPrimaryWeapon()), AI.STANDARD, mob.getCount());
    }

    @Override
    protected boolean spawnWave() {
        if (mobs != null && !mobs.isEmpty()) {
            // This takes the mobs in turn: with three mobs it reads 0, 1, 2, then wraps back to 0.
            Mission.MobDef mob = mobs.get(nextMobIndex++);
            if (nextMobIndex >= mobs.size()) {
                nextMobIndex = 0;
            }
            createWave(mob);
        }
        // The base pops the oldest queued wave, not the one just created, so the queue stays as
        // long as it was after startLevel.
        return super.spawnWave();
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public int getAsteroidCount() {
        return mission.getAsteroidCount();
    }

    @Override
    public float getLargeAsteroidFrequency() {
        return mission.getLargeAsteroidFrequency();
    }

    @Override
    public float getMediumAsteroidFrequency() {
        return mission.getMediumAsteroidFrequency();
    }

    @Override
    public float getSmallAsteroidFrequency() {
        return mission.getSmallAsteroidFrequency();
    }
}
