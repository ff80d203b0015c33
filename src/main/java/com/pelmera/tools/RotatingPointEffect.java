/*
 * A GuiTextBox that also draws a VoxelModel turning slowly towards random angles. Each
 * drawRotatingSprite call moves the X and Z rotations a fixed share of the way to their targets,
 * and picks a new target once one is reached. loadSprite must run before the first draw. The text
 * methods reset the box to one line or toggle it, and report whether its state changed.
 */
package com.pelmera.tools;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

public class RotatingPointEffect extends GuiTextBox {
	protected float smoothing=0.2f;
	
	public RotatingPointEffect(Context context, LogOutput log, PhoneAbilities phoneAbilities, float atlasBaseSize, float pSmoothing, FontAtlas pFontAtlas, boolean isCenter, GuiMeshBatch renderQueue, GuiBase parent, float left, float bottom, float width, float height, float depth, float alpha, boolean tint) {
		super(log, phoneAbilities, atlasBaseSize, pFontAtlas, isCenter, renderQueue, parent, left, bottom, width, height, depth, alpha, tint);
		this.context=context;
		this.smoothing=pSmoothing;
	}
	
	protected Context context=null;
	protected VoxelModel sprite=null;
	protected float spriteScale=1f;
	protected float angleX=-90f, angleZ=120f;
	protected float targetX=-90f, targetZ=120f;
	
	public void loadSprite(String filename, float pSpriteScale) {
		this.spriteScale=pSpriteScale;
		
		this.sprite = new VoxelModel();
		this.sprite.load(this.context, filename, false, 1.0f);
	}

	
	
	/** Draws the sprite slowly rotating towards random target angles. */
	public boolean drawRotatingSprite(GL10 gl, float pExternalSize) {
		if (this.enabled) {
			gl.glPushMatrix();
			// The sprite sits three quarters of the way across the box, halfway up, and half a
			// unit past the box depth.
			float translateX=this.left+(this.right-this.left)*0.75f, 
					translateY=this.bottom+(this.top-this.bottom)*0.5f,
					translateDepth=this.depth+0.5f;
			
			// Scaling comes first, so the translation, depth too, is divided by spriteScale. With
			// spriteScale 2 and translateX 100, the translate is 50, which the scale brings back to 100.
			gl.glScalef(this.spriteScale, this.spriteScale, this.spriteScale);
			gl.glTranslatef(translateX/this.spriteScale, translateY/this.spriteScale-this.sprite.scale*0.5f*this.spriteScale, translateDepth/this.spriteScale);
			
			// A target counts as reached within 0.01 degrees; then a new X is picked from -90 to
			// -65 and a new Z from 120 to 140.
			if (Math.abs(this.angleX-this.targetX)<0.01f)
				this.targetX=RandomUtil.randomRange(-90f, -65f);		
			if (Math.abs(this.angleZ-this.targetZ)<0.01f)
				this.targetZ=RandomUtil.randomRange(120f, 140f);
			
			// Each call closes a smoothing share of the gap, so at 0.2, going from -90 towards
			// -70, the angle becomes -86 and then -82.8.
			this.angleX=this.angleX*(1f-this.smoothing)+this.targetX*this.smoothing;
			this.angleZ=this.angleZ*(1f-this.smoothing)+this.targetZ*this.smoothing;
			gl.glRotatef(this.angleX, 1,0,0);
			gl.glRotatef(this.angleZ, 0,0,1);
			
			// The point size follows the sprite scale, e.g. 4 * 2 * 0.75 = 6.
			gl.glPointSize(pExternalSize*this.spriteScale*0.75f);		
					
			this.sprite.drawNext(gl, false);

			gl.glPopMatrix();
		}
		return false;
	}
	
	
	public void restart(String text) {
		this.clearLines();
		this.addLine(text);
	}
	
	
	public void startAnimation(String text) {
		this.restart(text);
		this.setEnabled(true);
	}
	
	
	/**
	 * Returns true only when the box was enabled and is now hidden.
	 */
	public boolean hide() {
		boolean stop=false;
		if (this.enabled) {
			this.setEnabled(false);
			this.markDirty();
			stop=true;
		}
		
		return stop;
	}
	
	
	public boolean resume() {
		boolean started=true;
		if (this.enabled==false) {
			this.setEnabled(true);
			this.markDirty();
		} else {
			started=false;
		}
		return started;
	}
}
