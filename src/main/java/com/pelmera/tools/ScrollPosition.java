/*
 * Eases a 2D scroll position toward a target that scrollBy moves, and pulls the target back inside
 * the bounds once the position crosses them. The bounds are static, so every instance shares them
 * and each constructor call replaces them for all instances.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

// Smoothly follows a scroll target within fixed bounds.
public class ScrollPosition {
	
	protected static float minX = -4.5f;
	protected static float maxX = 4.5f; 
	protected float targetX = maxX; 
	protected float posX = targetX-2.0f;

	private float sensitivity = 5.5f;
	private float smoothing = 0.85f;

	protected static float minY = -4.5f;
	protected static float maxY = 4.5f; 
	protected float targetY = maxY; 
	protected float posY = targetY-2.0f;
	
	private boolean verticalEnabled = true;
	
	public boolean changed = true;
	
	public ScrollPosition(LogOutput logger,float minX,float maxX,float targetX,float posX,float sensitivity,float smoothing,
	                      float minY,float maxY,float targetY,float posY,boolean verticalEnabled) {
		ScrollPosition.minX = minX;
		ScrollPosition.maxX = maxX;
		this.targetX = targetX;
		this.posX = posX;
		this.sensitivity = sensitivity;
		this.smoothing = smoothing;
		ScrollPosition.minY = minY;
		ScrollPosition.maxY = maxY;
		this.targetY = targetY;
		this.posY = posY;
		this.verticalEnabled = verticalEnabled;
	}

	public void scrollBy (float x, float y) {
		targetX += x*sensitivity;
		if ( verticalEnabled ) {
		  targetY += y*sensitivity;
		}
		changed = true;
	}
	
	public void applyTranslation (GL10 gl) {
		gl.glTranslatef(posX, posY, 0.0f);
	}
	
	protected void smoothAndClamp() {
		if ( (Math.abs(posX-targetX) > 0.01f) || (Math.abs(posY-targetY) > 0.01f) ) {
			// Exponential easing: with smoothing 0.85, a position of 2.5 and a target of 4.5 move
			// to 0.85*2.5 + 0.15*4.5 = 2.8; updates stop once both axes are within 0.01.
			posX = smoothing*posX + (1.0f-smoothing)*targetX;
			posY = smoothing*posY + (1.0f-smoothing)*targetY;
			changed = true;
		}
		// Only the target is clamped, so the position can pass a bound and then ease back on later
		// calls.
		if (posX<minX) {
			targetX = minX;
		} else if (posX>maxX) {
			targetX = maxX;
		}
		if (posY<minY) {
			targetY = minY;
		} else if (posY>maxY) {
			targetY = maxY;
		}
	}
	
	/**
	 * Only the vertical axis is compared, with a looser 0.05 tolerance.
	 */
	protected boolean isSettled() {
		return (Math.abs(posY-targetY)<0.05);
	}

}
