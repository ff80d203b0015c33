package com.pelmera.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture manager: loads drawables as GL textures keyed by their resource id, binds them, and
 * writes bitmaps (font glyphs) into the bound texture.
 */
public class GlyphUploader {
	private final Activity activity;
	private final LogOutput logger;
	private final int logLevel;
	private final HashMap<Integer, Integer> textures = new HashMap<Integer, Integer>();

	public GlyphUploader(Activity activity, LogOutput logger, PhoneAbilities settings, int logLevel) {
		this.activity = activity;
		this.logger = logger;
		this.logLevel = logLevel;
	}

	/**
	 * editable keeps an alpha channel so later uploads (glyphs) fit, filtered picks linear over
	 * nearest sampling, opaque drops the alpha of textures that are not editable, and sampleSize
	 * shrinks the bitmap by that factor.
	 */
	public void loadTexture(GL10 gl, int resId, boolean editable, boolean filtered, boolean opaque, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = opaque && !editable ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		int filter = filtered ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		logger.log(logLevel, "GlyphUploader loaded texture " + resId + " as " + ids[0] + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
		bitmap.recycle();
		textures.put(resId, ids[0]);
	}

	/** Binds the texture loaded for resId and returns its GL name, or -1 when none was loaded. */
	public int bindTexture(GL10 gl, int resId) {
		int texture = getTexture(resId);
		if (texture != -1)
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		return texture;
	}

	public int bindTexture(GL10 gl, String name) {
		return bindTexture(gl, activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
	}

	public void unbindTexture(GL10 gl, int handle) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	public int getTexture(int resId) {
		Integer texture = textures.get(resId);
		return texture == null ? -1 : texture;
	}

	/** Writes bitmap into the bound texture with its top left corner at x, y. */
	public void upload(GL10 gl, PhoneAbilities screen, Bitmap bitmap, int x, int y) {
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap);
	}
}
