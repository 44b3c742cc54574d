package com.alralor.frg;

import java.nio.IntBuffer;

/**
 * Animations contain all the information for drawing one of the animated sprites onscreen.
 * This collects a lot of information which is shared between multiple sprites.
 */
public class AnimationDef
{
	final Frame[] frames;
	final int duration, msPerFrame, xOffset, yOffset;
	final boolean repeat, flipX, flipY;
	TextureDef animTexture;
	
	/**
	 * 
	 * @param myTexture	The texture which contains the image(s) for this animation
	 * @param duration	The length of this animation, in milliseconds
	 * @param repeat	Whether this animation progresses indefinitely instead of playing once
	 * @param flipX	Whether this should be flipped horizontally (reverses the texture)
	 * @param idFormat	Frame ids, separated by commas.
	 */
	AnimationDef(final TextureDef myTexture, final int duration, final boolean repeat, final boolean flipX, final boolean flipY, final String idFormat, int xOffset, int yOffset)
	{
		// idFormat must be a non-empty list of integers separated by commas with no spaces;
		// anything else makes parseInt throw NumberFormatException.
		final String[] ids = idFormat.split(",");
		this.frames = new Frame[ids.length];
		
		int f = 0;
		for(String id: ids)		
			frames[f++] = new Frame(Integer.parseInt(id));
		
		this.animTexture = myTexture;
		// Integer division truncates: a duration of 1000 ms over 3 frames gives 333 ms per frame.
		this.duration = duration;
		
		// the number of milliseconds between each animation frame (assumes equal length frames)
		this.msPerFrame = duration / frames.length;
		this.repeat = repeat;
		this.flipX = flipX;
		this.flipY = flipY;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	static class Frame
	{
		int id;
		IntBuffer texCoords;
		int[] intCoords;
		public int width, height;
		
		public Frame(int id)
		{
			this.id = id;
		}
	}
}
