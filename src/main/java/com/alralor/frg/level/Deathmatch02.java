/*
 * Describes a four-player deathmatch level on multiplayer01.frgmap. Its startLevel runs the base
 * Level setup, adds one spawn point per supported player and, in capture-the-flag mode, places a
 * flag on the map.
 */
package com.alralor.frg.level;

import com.alralor.frg.Flag;
import com.alralor.frg.GameMap;
import com.alralor.frg.MainGame;

import java.util.ArrayList;

public class Deathmatch02 extends Level {

	@Override
	public int getId() {
		return 500001;
	}

	@Override
	public String getMapName() {		
		return "multiplayer01.frgmap";
	}

	@Override
	public String getName() {
		return "Deathmatch 02";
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
		return 4;
	}
	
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
		result.add("roads.xml");
		return result;
	}
	
	@Override
	public void startLevel(GameMap map) {
		// The base setup runs first, so the spawn points below are added after whatever it has
		// already put in place.
		super.startLevel(map);
		spawnPoints.add(new MainGame.FPoint(146, 93));
		spawnPoints.add(new MainGame.FPoint(1199, 103));
		spawnPoints.add(new MainGame.FPoint(934, 1011));
		spawnPoints.add(new MainGame.FPoint(309, 1173));
		
		// The flag is built and registered with the controller only when captureTheFlag is set and
		// this instance is not a game client.
		if (captureTheFlag && !gameClient) {
			Flag flag = new Flag(animDefMap);
			flag.init(688f, 601f, 0f, Flag.ANIM_NAME, map);
			controller.addGameObject(flag);
		}
	}
}
