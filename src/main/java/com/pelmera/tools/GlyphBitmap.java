package com.pelmera.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One character drawn in white with its FontAtlas's paint. size is the measured glyph; the bitmap
 * is paddingX wider, drawn that many pixels bolder, and paddingY higher.
 */
class GlyphBitmap {
	final FontAtlas owner;
	final TextureRegion size;
	final Bitmap bitmap;

	GlyphBitmap(FontAtlas owner, char ch) {
		this.owner = owner;
		String text = String.valueOf(ch);
		int width = Math.max(1, (int) Math.ceil(owner.paint.measureText(text)));
		size = new TextureRegion(0, 0, width, owner.getBoundsHeight());
		bitmap = Bitmap.createBitmap(width + owner.paddingX, size.height + owner.paddingY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		owner.paint.setColor(0xFFFFFFFF);
		for (int bold = 0; bold <= owner.paddingX; bold++)
			canvas.drawText(text, bold, -owner.metrics.top, owner.paint);
	}
}
