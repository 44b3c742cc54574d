/*
 * Mutable holder for four effect values (rotateDelta, distance, scale and scaleRate), all set in
 * the constructor.
 */
package com.alralor.frg;

class SuperEffect {
	int distance;
	int rotateDelta;
	float scale;
	float scaleRate;
	
	SuperEffect(int rotateDelta, int distance, float scale, float scaleRate)
	{
		this.distance = distance;
		this.rotateDelta = rotateDelta;
		this.scale = scale;
		this.scaleRate = scaleRate;
	}
}
