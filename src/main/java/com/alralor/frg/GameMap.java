/*
 * Loads a tile map from a binary stream in this order: texture names, an id-to-animation-name
 * table, one animation id per grid cell, and an optional obstacle list. openMap builds the GameMap
 * and its Cell grid from these, and keeps obstacle placements as ObstacleLoc records. Each Cell
 * also holds a fixed-size array of occupying objects.
 */
package com.alralor.frg;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class GameMap {
	float x = 0, y = 0;
	/**
	 * Indexed [x][y], column first.
	 */
	final Cell[][] grid;
	static final int MAP_CELL_WIDTH = 64;
	static final int MAP_CELL_HEIGHT = 64;
	private final static int MAX_OBJECTS_PER_CELL = 15;
	public int cellsAcross, cellsDown, width, height;
	public ArrayList<ObstacleLoc> obstacles;

	LinkedList<String> usedTextureDefs;

	private static final String LOG_TAG = GameMap.class.getName();

	public static class ObstacleLoc {
		public final ObstacleDef oDef;
		public final int x, y;
		public final int w, h;

		public ObstacleLoc(ObstacleDef oDef, int x, int y, int w, int h) {
			this.oDef = oDef;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	public static class Cell {
		String animationName;
		AnimationDef aDef;
		/**
		 * Fixed capacity of MAX_OBJECTS_PER_CELL occupiers per cell.
		 */
		GameObject[] occupiers = new GameObject[MAX_OBJECTS_PER_CELL];

		Cell(String animationName) {
			this.animationName = animationName;
		}
	}

	GameMap(int cellsAcross, int cellsDown, LinkedList<String> usedTextureDefs) {
		this.cellsAcross = cellsAcross;
		this.cellsDown = cellsDown;
		// Size in pixels: 10 cells across gives a width of 640.
		this.width = cellsAcross * MAP_CELL_WIDTH;
		this.height = cellsDown * MAP_CELL_HEIGHT;
		grid = new Cell[cellsAcross][cellsDown];
		this.usedTextureDefs = usedTextureDefs;
	}

	public static GameMap openMap(InputStream in) throws IOException {
		DataInputStream dIn = null;
		GameMap map = null;
		
		try {
			dIn = new DataInputStream(in);
			LinkedList<String> usedTextures = new LinkedList<String>();
			// DataInputStream reads big-endian ints and modified-UTF strings, so the file must be
			// written the same way.
			int texturesUsed = dIn.readInt();
			for (int t = 0; t < texturesUsed; t++)
				usedTextures.add(dIn.readUTF());
	
			HashMap<Integer, String> animLookup = new HashMap<Integer, String>();
			int animDefsInUse = dIn.readInt();
			for (int a = 0; a < animDefsInUse; a++) {
				String aName = dIn.readUTF();
				int aID = dIn.readInt();
				animLookup.put(aID, aName);
			}
	
			int cellsAcross = dIn.readInt();
			int cellsDown = dIn.readInt();
			map = new GameMap(cellsAcross, cellsDown, usedTextures);
			// Cells are read with x outer and y inner, so the file stores the grid column by
			// column.
			for (int x = 0; x < cellsAcross; x++) {
				for (int y = 0; y < cellsDown; y++) {
					int cellAnimID = dIn.readInt();
					// A negative id marks a cell with no animation; an id missing from the table
					// also yields a null name.
					if (cellAnimID > -1) {
						String animName = animLookup.get(cellAnimID);
						map.grid[x][y] = new Cell(animName);
					} else {
						map.grid[x][y] = new Cell(null);
					}
				}
			}
	
			try {
				// Any IOException here, including hitting end of stream, is swallowed, so a map
				// with no obstacle section or a zero count loads with obstacles left null.
				int numObstacles = dIn.readInt();
				if (numObstacles > 0) {
					map.obstacles = new ArrayList<ObstacleLoc>(numObstacles);
					for (int i = 0; i < numObstacles; i++) {
						ObstacleDef oDef = ObstacleDef.LOOKUP.get(dIn.readInt());
						// Java evaluates the arguments left to right, so each record is def id,
						// then x, y, w and h; an unknown def id gives a null oDef.
						map.obstacles.add(new ObstacleLoc(oDef, dIn.readInt(), dIn.readInt(), dIn.readInt(), dIn
								.readInt()));
					}
				}
			} catch (IOException e) {
				// Obstacles are optional
			}
		} finally {
			if (dIn != null) {
				try {
					// Closing the DataInputStream also closes the stream the caller passed in.
					dIn.close();
				} catch (IOException ioex) {
					Log.e(LOG_TAG, "Error closing input stream for map ", ioex);
				}
			}
		}
		
		return map;
	}
}
