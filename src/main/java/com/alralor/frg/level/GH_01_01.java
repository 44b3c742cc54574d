/*
 * Defines Grassy Hills stage 1-1, a wave-based level on the GrassyHills map with id 0 and eight
 * asteroids. Its startLevel queues the enemy waves through createWave and only then calls the
 * GrassyHills setup. That setup runs the base Level setup, moves the first player and adds spawn
 * points.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.def.AI;
import com.alralor.frg.def.WeaponDef;

public class GH_01_01 extends GrassyHills {
	
	public int getId() {
		return 0;
	}
	
	public String getName() {
		return "Grassy Hills 1-1";
	}
	
	/**
	 * Returns 10, while startLevel queues 27 waves.
	 */
	public int getNumActiveWaves() {
		return 10;
	}
	
	public int getAsteroidCount() {
		return 8;
	}
	
	/**
	 * The three asteroid frequencies, 0.2, 0.5 and 0.3, add up to 1.0.
	 */
	public float getLargeAsteroidFrequency() {
		return 0.2f;
	}
	
	public float getMediumAsteroidFrequency() {
		return 0.5f;
	}
	
	public float getSmallAsteroidFrequency() {
		return 0.3f;
	}
	
    /**
     * Twenty-seven createWave calls run in this order. The first ten mix several robot and weapon
     * defs, and the last seventeen repeat robot def 48 with the enemy blaster.
     */
    public void startLevel(GameMap map) {
		createWave(itemHelper.getRobotDef(48), itemHelper.getWeaponDef(80), AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(49), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(49), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(71), itemHelper.getWeaponDef(80), AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(69), itemHelper.getWeaponDef(80), AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(50), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);			
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		// This wave passes null for its weapon, the only one in this list that does.
		createWave(itemHelper.getRobotDef(93), null, AI.STANDARD, 1);		
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		createWave(itemHelper.getRobotDef(48), WeaponDef.ENEMY_BLASTER, AI.STANDARD, 1);
		// The parent setup runs after every wave is queued, so the waves already exist when
		// GrassyHills positions the player and adds spawn points.
		super.startLevel(map);
	}	
}
