/*
 * Describes an image split into fixed-size cells: its file, cell size in pixels, repeat flags and
 * one of four rotation constants. After the image is loaded, setImgDimensions stores its pixel
 * size and works out the cell size as a fraction of the image, and setTextureName records the
 * texture name. frameDefs maps integer keys to FrameDef rectangles.
 */
package com.alralor.frg;

import java.util.HashMap;

class TextureDef {	
	float cellHeightFloat;
	float cellWidthFloat;
	HashMap<Integer, FrameDef> frameDefs;
	int imgHeight;
	int imgWidth;
	int texName;

	private String imgFile;
	final int cellWidth, cellHeight;
	
	boolean repeatX;
	boolean repeatY;
	int rotation;
	
	/**
	 * Rotation values count quarter turns, from 0 for no rotation to 3 for 270 degrees.
	 */
	static final int NO_ROTATION = 0;
	static final int ROTATION_90 = 1;
	static final int ROTATION_180 = 2;
	static final int ROTATION_270 = 3;
	
	TextureDef(String imgFile, int cellWidth, int cellHeight, boolean repeatX, boolean repeatY, int rotation) {
		this.imgFile = imgFile;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.repeatX = repeatX;
		this.repeatY = repeatY;
		this.rotation = rotation;
	}
	
	String getImageFile() {
		return imgFile;
	}
	
	void setTextureName(int texName) {
		this.texName = texName;
	}
	
	void setImgDimensions(int w, int h) {
		imgWidth = w;
		imgHeight = h;
		// The cast makes this a float division: a 32 px cell in a 256 px image gives 0.125. An
		// image width or height of 0 gives Infinity, or NaN if the cell size is also 0.
		cellWidthFloat = (float) cellWidth/imgWidth;
		cellHeightFloat = (float) cellHeight/imgHeight;
	}
	
	/**
	 * Fixed rectangle given by x, y, width and height.
	 */
	static class FrameDef {
		final int x;
		final int y;
		final int w;
		final int h;
		
		FrameDef(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}
}
