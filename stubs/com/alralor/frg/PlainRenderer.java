// Stand-in for the game's texture renderer: draws every object as a solid square coloured by its kind, centred on the player.
package com.alralor.frg;

import android.opengl.GLSurfaceView;
import android.util.SparseArray;

import com.alralor.frg.def.Powerup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws each object of the controller's background layers, layers, bullets and particles, in that
 * order and under game.lock, as one unit square scaled to its size (at least 2 pixels), rotated
 * and coloured by its type, offset so the player object sits mid-screen; onSurfaceChanged sets a
 * pixel projection with y growing downwards.
 */
class PlainRenderer implements GLSurfaceView.Renderer {
	private final MainGame game;
	private final FloatBuffer square;
	private int width, height;

	PlainRenderer(MainGame game) {
		this.game = game;
		square = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		square.put(new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f }).position(0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0.1f, 1f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		width = w;
		height = h;
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		game.surfaceChanged(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, square);
		synchronized (game.lock) {
			final GameController c = game.controller;
			final float ox = game.playerObj.x - width / 2f, oy = game.playerObj.y - height / 2f;
			drawAll(gl, c.backgroundLayers, ox, oy);
			drawAll(gl, c.layers, ox, oy);
			drawAll(gl, c.bullets, ox, oy);
			drawAll(gl, c.particles, ox, oy);
		}
	}

	private void drawAll(GL10 gl, SparseArray<ArrayList<GameObject>> lists, float ox, float oy) {
		for (int k = 0; k < lists.size(); k++) {
			for (GameObject o : lists.valueAt(k)) {
				colour(gl, o);
				gl.glLoadIdentity();
				gl.glTranslatef(o.x - ox, o.y - oy, 0);
				gl.glRotatef(o.rotation, 0, 0, 1);
				gl.glScalef(Math.max(o.w * o.scaleX, 2), Math.max(o.h * o.scaleY, 2), 1);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
	}

	private static void colour(GL10 gl, GameObject o) {
		switch (o.objType) {
		case GameObject.ROBOT:
			if (((Robot) o).playerGroup == Robot.PLAYER_ROBOT_MASK) {
				gl.glColor4f(0.2f, 0.9f, 0.2f, 1f);
			} else {
				gl.glColor4f(0.9f, 0.2f, 0.2f, 1f);
			}
			break;
		case GameObject.ASTEROID:
			gl.glColor4f(0.6f, 0.5f, 0.4f, 1f);
			break;
		case GameObject.BULLET_TYPE:
			gl.glColor4f(1f, 1f, 0.3f, 1f);
			break;
		case GameObject.PLAYER_TARGET:
			gl.glColor4f(1f, 1f, 1f, 0.3f);
			break;
		case GameObject.PARTICLE:
			final Particle.Definition def = ((Particle) o).def;
			if (def == Powerup.HEALTH) {
				gl.glColor4f(1f, 0.4f, 0.7f, 1f);
			} else if (def == Powerup.AMMO) {
				gl.glColor4f(1f, 0.6f, 0.1f, 1f);
			} else if (def == Powerup.CASH) {
				gl.glColor4f(1f, 0.85f, 0f, 1f);
			} else if (def == Powerup.GEM) {
				gl.glColor4f(0.3f, 1f, 1f, 1f);
			} else {
				gl.glColor4f(1f, 1f, 1f, 0.4f * o.a);
			}
			break;
		default:
			gl.glColor4f(0.4f, 0.4f, 0.8f, 1f);
			break;
		}
	}
}
