/*
 * Defines smoke particle settings: five shared trail presets built by a constructor that copies
 * size, lifetime, colour and change rates and then builds the polygon buffer from w and h.
 * getNextSmokeAnim hands out the five smoke animation names in turn from a static counter.
 */
package com.alralor.frg.def;

import com.alralor.frg.MathUtil;
import com.alralor.frg.Particle;

public class SmokeDef extends Particle.Definition {
	private static final String[] SMOKE_ANIMS = { "Smoke0", "Smoke1", "Smoke2", "Smoke3", "Smoke4" };
	
	private static int nextSmoke = 0;
	
	public static String getNextSmokeAnim() {
		// Post-increment returns the current name and moves on; after index 4 the counter resets,
		// so the sixth call returns "Smoke0" again.
		String result = SMOKE_ANIMS[nextSmoke++];
		
		if(nextSmoke >= SMOKE_ANIMS.length) {
			nextSmoke = 0;
		}
		
		return result;
	}
	
	public static final SmokeDef MISSILE_TRAIL = new SmokeDef(50, 50, 1000, 33f, -0.9f, -0.25f, -0.25f, -0.9f, -0.9f, 1f, 1f, 1f, 1f);
	public static final SmokeDef MINI_MISSILE_TRAIL = new SmokeDef(50, 50, 600, 33f, -1.5f, -0.25f, -0.25f, -1.5f, -1.5f, 0.5f, 0.5f, 1f, 1f);
	public static final SmokeDef SLIME_TRAIL = new SmokeDef(75, 75, 250, 33f, -5.0f, -0.25f, -0.25f, -1.5f, -1.5f, 0f, 1f, 0f, 1f);
	public static final SmokeDef BOOST_TRAIL = new SmokeDef(25, 25, 500, 33f, -0.9f, -0.25f, -0.25f, -0.9f, -0.9f, 1f, 1f, 1f, 1f);
	public static final SmokeDef LOW_LIFE_SMOKE = new SmokeDef(45, 45, 500, 33f, -0.9f, -0.25f, -0.25f, -0.9f, -0.9f, 0.2f, 0.2f, 0.2f, 1f);
	
	public SmokeDef(int w, int h, int maxLife, float rotateRate, float alphaRate, float xVecRate, float yVecRate, float scaleXRate, float scaleYRate, float r, float g, float b, float a) {
		this.w = w;
		this.h = h;
		this.maxLife = maxLife;
		this.rotateRate = rotateRate;
		this.alphaRate = alphaRate;
		this.xVecRate = xVecRate;
		this.yVecRate = yVecRate;
		this.scaleXRate = scaleXRate;
		this.scaleYRate = scaleYRate;
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		polyCoords = MathUtil.createPolyBuffer(w, h);
	}
	
	/**
	 * The animation name is not a constructor argument; on the shared static presets, setting it
	 * changes the name for every user of that preset.
	 */
	public void setAnimationName(String animName) {
		this.animName = animName;
	}
}
