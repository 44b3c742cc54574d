package com.alralor.frg;

/**
 * Value holder. The constructor takes rotateDelta before distance.
 */
class SuperEffect {
	int distance;
	int rotateDelta;
	float scale;
	float scaleRate;
	
	SuperEffect(int rDelta, int d, float s, float sr)
	{
		distance = d;
		rotateDelta = rDelta;
		scale = s;
		scaleRate = sr;
	}
}
