package com.alralor.frg;

/**
 * Integer point; Jackson fills it from {"x":..,"y":..} objects such as a robot's weaponPivotPoints.
 */
public class Point {
	public int x, y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
