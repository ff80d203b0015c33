package com.pelmera.tools;

/** A rectangle of a texture in pixels: u, v is its corner. */
public class TextureRegion {
	public final int u, v, width, height;

	public TextureRegion(int u, int v, int width, int height) {
		this.u = u;
		this.v = v;
		this.width = width;
		this.height = height;
	}
}
