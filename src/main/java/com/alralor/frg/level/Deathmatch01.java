/*
 * Describes a deathmatch level on multiplayer02.frgmap for up to eight players, with no enemy
 * waves and no end condition of its own. The game asks it for its id, map, name and texture list,
 * then calls startLevel with the map, which places earth walls and fills the inherited spawnPoints
 * list. isFinished always returns false, so this level never marks the match as done.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.MainGame;

import java.util.ArrayList;

public class Deathmatch01 extends Level {

	@Override
	public int getId() {
		return 500000;
	}

	@Override
	public String getMapName() {		
		return "multiplayer02.frgmap";
	}

	@Override
	public String getName() {
		return "Deathmatch 01";
	}

	@Override
	public int getNumActiveWaves() {
		return 0;
	}	
	
	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public int getMaxPlayersSupported() {
		return 8;
	}
	
	/**
	 * The list gets eight entries; 14 is only the starting capacity of the ArrayList, not a count.
	 */
	@Override
	public ArrayList<String> getTextureResources() {
		ArrayList<String> result = new ArrayList<String>(14);
		result.add("EarthWall.xml");
		result.add("GlassWall_Graas.xml");
		result.add("BallLegs.xml");
		result.add("MediumBallTop.xml");
		result.add("HeavyBallTop.xml");
		result.add("CubeLegs.xml");
		result.add("MediumCubeTop.xml");
		result.add("HeavyCubeTop.xml");		
		return result;
	}
	
	/**
	 * Walls and spawn points are set up directly here; unlike Deathmatch02 and GrassyHills, this
	 * override does not call super.startLevel(map).
	 */
	@Override
	public void startLevel(GameMap map) {
		createWall(682, 1425, 1, 8, "EarthWall");
		createWall(982, 1407, 1, 7, "EarthWall");
		createWall(1801, 1466, 1, 1, "EarthWall");
		createWall(1460, 1339, 1, 1, "EarthWall");
		createWall(1277, 1094, 1, 1, "EarthWall");
		createWall(214, 1090, 6, 1, "EarthWall");
		createWall(451, 755, 1, 1, "EarthWall");
		createWall(634, 886, 1, 1, "EarthWall");
		createWall(838, 782, 1, 1, "EarthWall");
		createWall(596, 614, 1, 1, "EarthWall");
		createWall(757, 514, 1, 1, "EarthWall");
		createWall(1020, 545, 3, 1, "EarthWall");
		createWall(1176, 953, 1, 1, "EarthWall");
		createWall(1115, 772, 1, 1, "EarthWall");
		createWall(1629, 604, 1, 1, "EarthWall");
		createWall(1668, 953, 1, 4, "EarthWall");
		createWall(1280, 413, 1, 1, "EarthWall");
		createWall(1038, 252, 1, 1, "EarthWall");
		createWall(1269, 121, 1, 1, "EarthWall");
		createWall(549, 226, 4, 1, "EarthWall");
		createWall(231, 540, 5, 1, "EarthWall");
		createWall(344, 1114, 4, 1, "EarthWall");
		createWall(173, 1478, 1, 1, "EarthWall");
		createWall(455, 1680, 1, 1, "EarthWall");

		// Ten spawn points are added in two groups of five, which is more than the eight returned
		// by getMaxPlayersSupported.
		spawnPoints.add(new MainGame.FPoint(1033, 1769));
		spawnPoints.add(new MainGame.FPoint(1641, 962));
		spawnPoints.add(new MainGame.FPoint(1472, 132));
		spawnPoints.add(new MainGame.FPoint(376, 401));
		spawnPoints.add(new MainGame.FPoint(963, 792));
	
		
		spawnPoints.add(new MainGame.FPoint(149, 1800));
		spawnPoints.add(new MainGame.FPoint(1763, 1625));
		spawnPoints.add(new MainGame.FPoint(763, 1190));
		spawnPoints.add(new MainGame.FPoint(1439, 1246));
		spawnPoints.add(new MainGame.FPoint(247, 922));
	}
}
