/*
 * Supplies the shared map, texture list and start-up for Grassy Hills stages. Its startLevel runs
 * the base Level setup, then moves the first player to (500, 500) and adds six spawn points.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.GameObject;
import com.alralor.frg.MainGame;

import java.util.ArrayList;

public abstract class GrassyHills extends Level {
	
	public String getMapName() {
		return "battleground_01.frgmap";
	}
	
	/**
	 * Seven entries are added; the initial capacity of 4 only sizes the list at the start, and the
	 * ArrayList grows as needed.
	 */
	public ArrayList<String> getTextureResources() {
		ArrayList<String> result = new ArrayList<String>(4);
		result.add("EarthWall.xml");
		result.add("sprites/medlarge_enemy_fighters.xml");		
		result.add("sprites/capital_ships.xml");
		result.add("backgrounds/brightstar.xml");
		result.add("backgrounds/nebula.xml");
		result.add("backgrounds/planet.xml");
		result.add("backgrounds/sun.xml");
		return result;
	}
	
	public void startLevel(GameMap map) {
		super.startLevel(map);
		// Needs allPlayers to hold at least one entry once super.startLevel has run.
		GameObject playerObj = allPlayers.get(0);
		playerObj.x = 500f;
		playerObj.y = 500f;
		
		spawnPoints.add(new MainGame.FPoint(2273, 1151));
		spawnPoints.add(new MainGame.FPoint(530, 2102));
		spawnPoints.add(new MainGame.FPoint(2268, 2804));
		spawnPoints.add(new MainGame.FPoint(2687, 1857));
		spawnPoints.add(new MainGame.FPoint(1106, 1130));
		spawnPoints.add(new MainGame.FPoint(1263, 2915));
	}
}
