/*
 * Declares the events the game core reports to the platform layer, such as sounds, hits, deaths,
 * flag and powerup events and teleports, and getAnimDefMap, which supplies animation definitions
 * by name.
 */
package com.alralor.frg;

import java.util.HashMap;

/**
 * This is an interface used between the main game and the specific android activity.
 */
public interface AndroidCallback {
	public void playerLost();
	public void explosion();
	public void playerHit();
	public void playerHitSomething();
	public void energyShieldHit();
	public void spentAmmo(Robot source);
	public void superAnimation();
	public void notifyNewEnemies();
	public void robotDied(int killerId, Robot destroyed);
	public void asteroidDestroyed(Asteroid destroyed);
	public void flagScored(int scorerId, int flagId);
	public void flagCaptured(int capturerId, int flagId);
	public void playSound(int sound, int channel);
	public void powerupDropped(Particle p);
	public void powerupGrabbed(GameObject grabber, Particle powerupParticle);
	public void robotTeleported(Robot target);
	/**
	 * Keyed by animation name, the same map shape that game objects receive as resMap.
	 */
	public HashMap<String, AnimationDef> getAnimDefMap();
	public void autoHealthBoost(int tierIndex, Robot r);
}
