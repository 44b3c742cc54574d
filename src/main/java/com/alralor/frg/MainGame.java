package com.alralor.frg;

import android.app.Activity;

public class MainGame extends Activity {

	public static class FPoint {
		public float x, y;

		public FPoint() {
		}

		public FPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
