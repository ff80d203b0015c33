package com.pelmera.tools;

/** Where one character sits in the font atlas and how wide it draws. */
class GlyphInfo {
	final FontAtlas owner;
	final char ch;
	final int advance, width, height, atlasX, atlasY;
	final float texU, texV, texWidth, texHeight;

	GlyphInfo(FontAtlas owner, char ch, int advance, int width, int height, float texU, float texV, float texWidth, float texHeight, int atlasX, int atlasY) {
		this.owner = owner;
		this.ch = ch;
		this.advance = advance;
		this.width = width;
		this.height = height;
		this.texU = texU;
		this.texV = texV;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
		this.atlasX = atlasX;
		this.atlasY = atlasY;
	}
}
