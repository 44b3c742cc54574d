/*
 * Holds back the base level's update behind a tutorial stage counter that the first player moves
 * up by moving, then firing, then destroying six small asteroids, followed by a five-second
 * countdown. Until the counter reaches 4, none of the base update's work runs. The level reports
 * finished only after that point, once the active wave and enemy lists are both empty. startLevel
 * queues a single wave definition before running the base start.
 */
package com.alralor.frg.level;

import com.alralor.frg.GameMap;
import com.alralor.frg.Robot;
import com.alralor.frg.def.AI;

import java.util.List;

public class Tutorial extends Level {

	private long timeToEnemies;

	private int tutorialProgress;

	@Override
	public void startLevel(GameMap map) {
		createWave(itemHelper.getRobotDef(75), itemHelper.getWeaponDef(80), AI.STANDARD, 2);
		super.startLevel(map);
	}

	@Override
	public void update(long timeDelta) {
		if (!allPlayers.isEmpty()) {
			Robot r = allPlayers.get(0);
			// Each call moves the counter forward by at most one stage, and each stage checks only
			// the player at index 0.
			if (tutorialProgress == 0) {
				if (r.moveDirX != 0 || r.moveDirY != 0) {
					tutorialProgress = 1;
				}
			} else if (tutorialProgress == 1) {
				if (r.firing) {
					tutorialProgress = 2;
				}

			} else if (tutorialProgress == 2) {
				if (numSmallAsteroidsDestroyed >= 6) {
					tutorialProgress = 3;
					// The countdown uses the same time units as timeDelta.
					timeToEnemies = 5000;
				}
			} else if (tutorialProgress == 3) {
				// With a timeDelta of 16, 5000 reaches zero or below after 313 updates, since 312
				// updates leave 8.
				timeToEnemies -= timeDelta;
				if (timeToEnemies <= 0) {
					tutorialProgress = 4;
				}
			}
		}

		// The getter is read here, so a counter set through setTutorialProgress also unlocks the
		// base update.
		if (getTutorialProgress() >= 4) {
			super.update(timeDelta);
		}
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getName() {
		return "Tutorial";
	}

	@Override
	public int getNumActiveWaves() {
		return 1;
	}

	@Override
	public boolean isFinished() {
		// Requiring stage 4 keeps empty wave and enemy lists from ending the level before enemies
		// have been released.
		return (tutorialProgress >= 4) && activeWaves.isEmpty() && enemies.isEmpty();
	}

	@Override
	public int getAsteroidCount() {
		return 5;
	}

	@Override
	public float getLargeAsteroidFrequency() {
		return 0.2f;
	}

	@Override
	public float getMediumAsteroidFrequency() {
		return 0.5f;
	}

	@Override
	public float getSmallAsteroidFrequency() {
		return 0.3f;
	}

	@Override
	public String getMapName() {
		return "test.frgmap";
	}

	@Override
	public List<String> getTextureResources() {
		return null;
	}

	public int getTutorialProgress() {
		return tutorialProgress;
	}

	public void setTutorialProgress(int tutorialProgress) {
		this.tutorialProgress = tutorialProgress;
	}
}
