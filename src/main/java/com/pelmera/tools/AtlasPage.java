package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/** The GL texture a FontAtlas writes its glyphs into. */
class AtlasPage {
	private GL10 gl;
	private int slot;

	AtlasPage(GL10 gl, int slot, int width, int height) {
		bind(gl, slot);
	}

	void bind(GL10 gl, int slot) {
		this.gl = gl;
		this.slot = slot;
	}

	/** Makes this page the current texture, for uploads and drawing. */
	void prepare() {
		if (gl != null)
			gl.glBindTexture(GL10.GL_TEXTURE_2D, slot);
	}
}
