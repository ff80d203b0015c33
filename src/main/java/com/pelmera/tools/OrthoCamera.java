/*
 * Provides an OpenGL ES 1.x orthographic camera whose position eases toward a target. setOrthoM
 * fills a column-major matrix, and applyOrtho multiplies it onto the current GL matrix. update,
 * called once per frame, steps position toward target and reloads the projection only while moving
 * or after setScale, setView or onResize mark it dirty. Targets are given as grid cells, where
 * cell i maps to scale*i + i.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class OrthoCamera {

	/**
	 * Static scratch matrix that setOrthoM writes and applyOrtho passes to glMultMatrixf within
	 * the same call.
	 */
	public static float[] matrix = new float[16];

	/**
	 * multiplies an ortho matrix onto the current gl matrix
	 * 
	 * @param gl
	 *            gl context
	 * @param left
	 * @param right
	 * @param bottom
	 * @param top
	 * @param near
	 *            near plane
	 * @param far
	 *            far plane
	 * @param openGlOrientation
	 *            flips the z axis
	 */
	public static void applyOrtho(GL10 gl, float left, float right, float bottom, float top, float near, float far,
			boolean openGlOrientation) {
		setOrthoM(matrix, left, right, bottom, top, near, far, openGlOrientation);
		gl.glMultMatrixf(matrix, 0);
	}

	/**
	 * Fills m column-major, with the translation in m[12..14]. Needs right != left, top != bottom
	 * and far != near; equal values divide by zero and give infinite or NaN entries.
	 */
	public static void setOrthoM(float[] m, float left, float right, float bottom, float top, float near, float far,
			boolean openGlOrientation) {
		// -2 negates z as glOrtho does; false keeps z increasing away from the viewer.
		float nearZ = 2.0f;
		if (openGlOrientation) {
			nearZ = -2.0f;
		}
		// Example: left=-4, right=4 gives m[0]=0.25 and m[12]=0.
		m[0] = 2.0f / (right - left);
		m[4] = 0.0f;
		m[8] = 0.0f;
		m[12] = -(right + left) / (right - left);
		m[1] = 0.0f;
		m[5] = 2.0f / (top - bottom);
		m[9] = 0.0f;
		m[13] = -(top + bottom) / (top - bottom);
		m[2] = 0.0f;
		m[6] = 0.0f;
		m[10] = nearZ / (far - near);
		m[14] = -(far + near) / (far - near);
		m[3] = 0.0f;
		m[7] = 0.0f;
		m[11] = 0.0f;
		m[15] = 1.0f;
	}

	private boolean floatNeq(float a, float b) {
		return Math.abs(a - b) > 0.01f;
	}

	private float scaleX = 8;
	private float scaleY = 14.2f;
	private Point3 position = new Point3();
	private Point3 target = new Point3();
	public boolean moving = true;

	public Point3 getTarget() {
		return target;
	}

	private boolean projectionDirty = true;

	public GlMatrix update(GL10 gl) {
		// moving is evaluated before the step, so the frame that arrives at the target still
		// reloads the projection.
		moving = floatNeq(position.x, target.x) || floatNeq(position.y, target.y);
		position.lerpTo(target, 0.25f);
		// Once both axes are within 0.01 after the step, they are set exactly to the target, which
		// ends movement on the next update.
		if (moving && !floatNeq(position.x, target.x) && !floatNeq(position.y, target.y)) {
			position.x = target.x;
			position.y = target.y;
		}

		GlMatrix v = new GlMatrix(this);

		v.left = -scaleX / 2 + position.x;
		v.right = +scaleX / 2 + position.x;
		v.bottom = -scaleY / 2 + position.y;
		v.top = +scaleY / 2 + position.y;
		if (projectionDirty || moving) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Near and far are -2*scaleY and 2*scaleY, so the depth range is four view heights.
			applyOrtho(gl, v.left, v.right, v.bottom, v.top, -scaleY * 2, 2 * scaleY, true);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			projectionDirty = false;
		}
		return v;
	}

	public void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
		projectionDirty = true;
	}

	public void setView(float scx, float scy, float tx, float ty) {
		this.position.x = scx;
		this.position.y = scy;
		this.position.z = 0;

		this.target.x = tx;
		this.target.y = ty;
		this.target.z = 0;
		projectionDirty = true;
	}

	public void snapTo(int ix, int iy) {
		// Cell to world: with scaleX 8, ix 2 gives x = 8*2 + 2 = 18, leaving one unit between
		// cells.
		target.x = scaleX * ix + ix;
		target.y = scaleY * iy + iy;
		target.z = position.z;
		moving = true;
	}

	/**
	 * Width and height come from sx and sy, but near and far still come from scaleY. Modelview is
	 * not reset, and the dirty flag is left unchanged.
	 */
	public void applyProjection(GL10 gl, float sx, float sy) {
		GlMatrix v = new GlMatrix(this);

		v.left = -sx / 2 + position.x;
		v.right = +sx / 2 + position.x;
		v.bottom = -sy / 2 + position.y;
		v.top = +sy / 2 + position.y;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		applyOrtho(gl, v.left, v.right, v.bottom, v.top, -scaleY * 2, 2 * scaleY, true);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	/**
	 * w and h are not read; this only forces update to reload the projection.
	 */
	public void onResize(GL10 gl, int w, int h) {
		projectionDirty = true;
		update(gl);
	}

	public void setTarget(float ix, float iy) {
		target.x = scaleX * ix + ix;
		target.y = scaleY * iy + iy;
		target.z = position.z;
		moving = true;
	}

	public boolean isAt(int ix, int iy) {
		// The 0.001 tolerance works after arrival because update sets position exactly equal to
		// target.
		boolean isAtYPos = Math.abs(position.y - (scaleY * iy + iy)) <= 0.001f;
		boolean isAtXPos = Math.abs(position.x - (scaleX * ix + ix)) <= 0.001f;
		return isAtYPos && isAtXPos;
	}
}
