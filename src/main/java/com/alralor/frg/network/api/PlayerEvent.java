package com.alralor.frg.network.api;

/**
 * Possible events occurred during the game
 */
public enum PlayerEvent {
	
	/** player grabbed a gem */
	GemGrabbed,
	
	PlayerKilled,
	
	EnemyKilled,
	
	PlayerDied;

}
