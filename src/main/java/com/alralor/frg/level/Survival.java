/*
 * Runs an endless survival level on one map. spawnEnemies first tops up the queue of waves
 * according to the spawnedWaves counter, then lets the base class spawn waves until 8 are active.
 * Spawn points are scattered around the first player, and startLevel moves that player to one of
 * six fixed spots before the base sets up the map. A player must be in allPlayers before
 * startLevel and before any wave spawns.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.GameObject;
import com.alralor.frg.MainGame;
import com.alralor.frg.MathUtil;
import com.alralor.frg.def.AI;

import java.util.ArrayList;

public class Survival extends Level {

    public static final int SURVIVAL_ID = 5000;
    /**
     * This counter only selects the escalation phase in spawnEnemies. It grows by the amounts
     * added there, which can differ from the number of waves queued.
     */
    private int spawnedWaves = 0;

    // nerf factor for enemy weapons
    // nerf factor for enemy armor
    float weaponNerf = 0.15f;
    /**
     * Both factors are passed as extra arguments to the item lookups for the one-robot wave types
     * and the opening wave. The two-robot random types get no factors.
     */
    float armorNerf = 0.35f;

    @Override
    public int getId() {
        return SURVIVAL_ID;
    }

    @Override
    public String getMapName() {
        return "test.frgmap";
    }

    @Override
    public String getName() {
        return "Survival 01";
    }

    @Override
    public int getNumActiveWaves() {
        return 8;
    }

    @Override
    public ArrayList<String> getTextureResources() {
        return new ArrayList<String>();
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    protected void spawnEnemies() {
        // Opening phase: a single two-robot wave is queued once nothing is queued or active, and
        // the counter jumps from 0 to 2.
        if (spawnedWaves < 2) {
            if (enemies.isEmpty() && activeWaves.isEmpty()) {
                createWave(itemHelper.getRobotDef(48, armorNerf, 1.0f), itemHelper.getWeaponDef(79, weaponNerf), AI.STANDARD, 2);
                spawnedWaves += 2;
            }
        } else if (spawnedWaves < 10) {
            if (enemies.isEmpty() && activeWaves.isEmpty()) {
                createSurvivalWaves(3);
                spawnedWaves += 3;
            }
        } else if (spawnedWaves < 15) {
            // From here waves are topped up as they die. For example, with one wave left the
            // counter gains 4 - 1 + 1 = 4 while 4 - 1 = 3 waves are queued. The counter is raised
            // before createSurvivalWaves, because afterwards the size sum would already include
            // the new waves.
            if (enemies.size() + activeWaves.size() < 4) {
                spawnedWaves += 4 - (enemies.size() + activeWaves.size()) + 1;
                createSurvivalWaves(4 - (enemies.size() + activeWaves.size()));
            }
        } else if (spawnedWaves < 20) {
            if (enemies.size() + activeWaves.size() < 5) {
                spawnedWaves += 5 - (enemies.size() + activeWaves.size()) + 1;
                createSurvivalWaves(5 - (enemies.size() + activeWaves.size()));
            }
        } else if (spawnedWaves < 30) {
            // This phase tops up to 7 but only triggers below 5. For example, with 4 waves left it
            // queues 3 and adds 4 to the counter.
            if (enemies.size() + activeWaves.size() < 5) {
                spawnedWaves += 7 - (enemies.size() + activeWaves.size()) + 1;
                createSurvivalWaves(7 - (enemies.size() + activeWaves.size()));
            }
        } else if (spawnedWaves >= 30) {
            if (enemies.size() + activeWaves.size() < 5) {
                spawnedWaves += 8 - (enemies.size() + activeWaves.size()) + 1;
                createSurvivalWaves(8 - (enemies.size() + activeWaves.size()));
            }
        }
        // The base spawns from the queue only while fewer than getNumActiveWaves waves are active.
        super.spawnEnemies();
    }

    /**
     * Queues the given number of randomly chosen enemy waves.
     *
     * @param numWaves
     */
    protected void createSurvivalWaves(int numWaves) {

        for (int i = 0; i < numWaves; i++) {
            int nextWaveType = MathUtil.rand.nextInt(100);
            AI ai;
            // Roughly two thirds of rolls get STANDARD. For example, 47 % 3 = 2 gives LONG_RANGE.
            if (nextWaveType % 3 < 2) {
                ai = AI.STANDARD;
            } else {
                ai = AI.LONG_RANGE;
            }
            // Rolls 0 to 14 take 15 percent, the next three bands 20 percent each, and the last
            // five 5 percent each. For example, a roll of 57 falls in the 55 to 74 band and queues
            // one robot.
            if (nextWaveType < 15) {
                createWave(itemHelper.getRobotDef(75), itemHelper.getWeaponDef(80), ai, 2);
            } else if (nextWaveType < 35) {
                createWave(itemHelper.getRobotDef(74), itemHelper.getWeaponDef(86), ai, 2);
            } else if (nextWaveType < 55) {
                createWave(itemHelper.getRobotDef(73), itemHelper.getWeaponDef(87), ai, 2);
            } else if (nextWaveType < 75) {
                createWave(itemHelper.getRobotDef(48, armorNerf, 1.0f), itemHelper.getWeaponDef(79, weaponNerf), ai, 1);
            } else if (nextWaveType < 80) {
                createWave(itemHelper.getRobotDef(71, armorNerf, 1.0f), itemHelper.getWeaponDef(83, weaponNerf), ai, 1);
            } else if (nextWaveType < 85) {
                createWave(itemHelper.getRobotDef(69, armorNerf, 1.0f), itemHelper.getWeaponDef(84, weaponNerf), ai, 1);
            } else if (nextWaveType < 90) {
                createWave(itemHelper.getRobotDef(50, armorNerf, 1.0f), itemHelper.getWeaponDef(82, weaponNerf), ai, 1);
            } else if (nextWaveType < 95) {
                createWave(itemHelper.getRobotDef(72, armorNerf, 1.0f), itemHelper.getWeaponDef(85, weaponNerf), ai, 1);
            } else {
                createWave(itemHelper.getRobotDef(49, armorNerf, 1.0f), itemHelper.getWeaponDef(81, weaponNerf), ai, 1);
            }
        }
    }

    @Override
    public MainGame.FPoint getNextSpawnPoint() {
        // This needs at least one player. nextInt(800) - 400 puts each axis between -400 and +399
        // of that player.
        GameObject playerObj = allPlayers.get(0);
        int distance = 800;
        // NPCs spawn within 400 units of the first player on each axis
        return new MainGame.FPoint(playerObj.x + MathUtil.rand.nextInt(distance) - (distance / 2), playerObj.y + MathUtil.rand.nextInt(distance) - (distance / 2));
    }

    @Override
    public void startLevel(GameMap map) {
        // These fixed points are added before super.startLevel, which appends any enemy spawn
        // points from the map.
        spawnPoints.add(new MainGame.FPoint(2273.0f, 1151.0f));
        spawnPoints.add(new MainGame.FPoint(530.0f, 2102.0f));
        spawnPoints.add(new MainGame.FPoint(2268.0f, 2804.0f));
        spawnPoints.add(new MainGame.FPoint(2687.0f, 1857.0f));
        spawnPoints.add(new MainGame.FPoint(1106.0f, 1130.0f));
        spawnPoints.add(new MainGame.FPoint(1263.0f, 2915.0f));
        // This fails if no player was added before startLevel.
        GameObject playerObj = allPlayers.get(0);
        // choose a random start location for the player
        switch (MathUtil.rand.nextInt(6)) {
            case 0: {
                playerObj.x = 220.0f;
                playerObj.y = 1288.0f;
                break;
            }
            case 1: {
                playerObj.x = 745;
                playerObj.y = 1174;
                break;
            }
            case 2: {
                playerObj.x = 1288;
                playerObj.y = 1154;
                break;
            }
            case 3: {
                playerObj.x = 1212;
                playerObj.y = 307;
                break;
            }
            case 4: {
                playerObj.x = 297;
                playerObj.y = 505;
                break;
            }
            default: {
                playerObj.x = 609;
                playerObj.y = 788;
            }
        }
        super.startLevel(map);
    }

    @Override
    public int getAsteroidCount() {
        // With 8 per field, truncation gives (int) 1.6 = 1 large, 4 medium and (int) 2.4 = 2
        // small, so 7 asteroids per field.
        return 8;
    }

    @Override
    public float getLargeAsteroidFrequency() {
        return .2f;
    }

    @Override
    public float getMediumAsteroidFrequency() {
        return .5f;
    }

    @Override
    public float getSmallAsteroidFrequency() {
        return .3f;
    }
}
