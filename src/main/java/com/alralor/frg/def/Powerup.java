/*
 * Builds five shared particle definitions for pickups and one small hit effect, setting each one's
 * size, lifetime, animation name, colour and change rates in a single static initializer when the
 * class first loads. Each block ends by building the polygon buffer from that definition's own
 * width and height. The instances are single shared mutable objects, so a later change to one is
 * seen by every user.
 */
package com.alralor.frg.def;

import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;

public class Powerup extends Particle.Definition {
	/**
	 * Four values symmetric about zero, spanning 96 units per axis; neither box is read in this
	 * class.
	 */
	public static final int VACUUM_BOX[] = { -48, -48, 48, 48};
	public static final int GEM_ANIMATE_HIT_BOX[] = { -5, -5, 5, 5};
	
	public static final Powerup GEM = new Powerup();
	public static final Powerup HEALTH = new Powerup();
	public static final Powerup AMMO = new Powerup();
	public static final Powerup CASH = new Powerup();
	public static final Powerup ATTACK_BIT = new Powerup();
	
	static {
		// polyCoords must be built after w and h are assigned, since createPolyBuffer reads them
		// once; changing w or h afterwards leaves the buffer at the old size.
		Powerup gem = GEM;
		gem.w = 16;
		gem.h = 16;
		gem.maxLife = 16000;
		gem.animName = "EC-gem";
		gem.alphaRate = 0f;
		gem.scaleXRate = 0f;
		gem.scaleYRate = 0f;
		gem.rotateRate = 270f;
		gem.r = 1f;
		gem.g = 1f;
		gem.b = 1f;
		gem.initialSpeedup = 15000;
		gem.polyCoords = MathUtil.createPolyBuffer(gem.w, gem.h);
	
		Powerup health = HEALTH;
		health.w = 24;
		health.h = 24;
		health.maxLife = 16000;
		health.animName = "EC-powerupLife";
		health.alphaRate = 0f;
		health.scaleXRate = 0f;
		health.scaleYRate = 0f;
		health.rotateRate = 0f;
		health.r = 1f;
		health.g = 1f;
		health.b = 1f;
		health.a = 1f;
		health.initialSpeedup = 15000;
		health.polyCoords = MathUtil.createPolyBuffer(health.w, health.h);
		
		Powerup ammo = AMMO;
		ammo.w = 24;
		ammo.h = 24;
		ammo.maxLife = 16000;
		ammo.animName = "EC-powerupAmmo";
		ammo.alphaRate = 0f;
		ammo.scaleXRate = 0f;
		ammo.scaleYRate = 0f;
		ammo.rotateRate = 0f;
		ammo.r = 1f;
		ammo.g = 1f;
		ammo.b = 1f;
		ammo.a = 1f;
		ammo.initialSpeedup = 15000;
		ammo.polyCoords = MathUtil.createPolyBuffer(ammo.w, ammo.h);
		
		Powerup cash = CASH;
		cash.w = 24;
		cash.h = 24;
		cash.maxLife = 16000;
		cash.animName = "EC-powerupCash";
		cash.alphaRate = 0f;
		cash.scaleXRate = 0f;
		cash.scaleYRate = 0f;
		cash.rotateRate = 0f;
		cash.r = 1f;
		cash.g = 1f;
		cash.b = 1f;
		cash.a = 1f;
		cash.initialSpeedup = 15000;
		cash.polyCoords = MathUtil.createPolyBuffer(cash.w, cash.h);
		
		Powerup attackBit = ATTACK_BIT;
		attackBit.w = 16;
		attackBit.h = 16;
		// Unlike the other blocks, this one leaves rotateRate, a and initialSpeedup unassigned, so
		// they keep whatever values Particle.Definition starts with; GEM likewise never sets a.
		attackBit.maxLife = 500;
		attackBit.animName = "bit";
		attackBit.alphaRate = -1;
		attackBit.scaleXRate = -0.2f;
		attackBit.scaleYRate = -0.2f;
		attackBit.r = 1f;
		attackBit.g = 1f;
		attackBit.b = 1f;
		attackBit.polyCoords = MathUtil.createPolyBuffer(attackBit.w, attackBit.h);
	}
}
