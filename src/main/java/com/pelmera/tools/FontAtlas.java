package com.pelmera.tools;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Glyphs are packed left to right in rows of one square texture, atlasSize wide. The cursor marks
 * the next free slot, and the atlas never grows.
 */
public class FontAtlas {
	/**
	 * Each char is added once, on a cache miss in getGlyph, so rebuildAtlas draws glyphs in
	 * creation order.
	 */
	private Vector glyphOrder; // ordered list used to build atlas
	private HashMap glyphs; // coordinate data
	private HashMap glyphMetrics; // lazy loaded glyph metrics
	private Typeface typeface; // font typeface

	private int cursorX; // next glyph location for atlas building
	private int cursorY;

	private int extraSpacing;
	int paddingX;
	int paddingY;

	final AtlasPage atlas; // opengl texture atlas
	int atlasSize; // width and height of atlas
	boolean ready;

	PhoneAbilities screen;
	Paint paint; // drawing writable bitmap
	Paint.FontMetrics metrics; // metrics of the font
	private float fontScale; // scaling factor to font
	float lineSpacing = 1.0f; // in multiples of font's leading height
	GL10 glView; // last used gl context

	private GlyphUploader uploader; // this will upload bitmap data and bind atlas
	private int baseSize; // font size used for atlas (not for drawing)
	boolean pixelSnap; // only draw on full pixel positions

	/**
	 * Creates a new font loaded from an asset typeface. Text objects can be created from this object.
	 *
	 * @param aManager
	 *            Asset manager for loading the typeface
	 * @param assetFontName
	 *            Asset path to the typeface
	 * @param pixelResolution
	 *            Size to render font at in the atlas
	 * @param pixelSizeDraw
	 *            Size to draw the font at
	 */
	public FontAtlas(PhoneAbilities screen, GlyphUploader loader, int atlasSize, GL10 glProgram, AssetManager aManager, String assetFontName, int pixelResolution, int pixelSizeDraw,
			FontSettings fontProperties, int slot, int paddingX, int paddingY, int spacing) {
		this.glView = glProgram;
		this.uploader = loader;
		this.screen = screen;
		this.atlasSize = atlasSize;

		this.paddingX = paddingX;
		this.paddingY = paddingY;

		this.glyphOrder = new Vector();
		this.glyphs = new HashMap();
		this.glyphMetrics = new HashMap();
		this.cursorX = 0;
		this.cursorY = 0;
		this.extraSpacing = 0;
		this.typeface = Typeface.createFromAsset(aManager, assetFontName);
		// set variables defaults and values
		this.ready = true;
		this.atlas = new AtlasPage(glProgram, slot, atlasSize, atlasSize);
		configure(pixelResolution, pixelSizeDraw, fontProperties);
		this.extraSpacing = spacing;
	}

	private void configure(int baseResolution, int drawSize, FontSettings aSettings) {
		this.baseSize = baseResolution;
		// Example: base 64 and draw 32 give 0.5. A base of 0 makes the scale infinite or NaN.
		this.fontScale = ((float) drawSize) / baseResolution;

		// Initialize a new Paint object
		this.paint = new Paint();

		// Set typeface, size and antialiasing options
		this.paint.setTypeface(this.typeface);
		this.paint.setTextSize(baseResolution);
		this.paint.setAntiAlias(true);
		this.paint.setFakeBoldText(false);
		this.metrics = this.paint.getFontMetrics();
	}

	// Creates a new glyph and uploads it to OpenGL unless a flag is set otherwise. If
	// it can't fit in the current atlas, empty space will be left and the glyph will
	// start a new row.
	private GlyphInfo createGlyph(GL10 gl, char ch, boolean immediateUpload) {
		GlyphBitmap bitmap = getGlyphMetrics(ch);

		// Tests if there's room for glyph. Line breaks if too long.
		// Warning: Won't expand the atlas if there's not enough space.
		if (((this.cursorX + bitmap.size.width) >= this.atlasSize) || ((this.cursorX + bitmap.bitmap.getWidth()) >= this.atlasSize)) {
			this.cursorX = 0;
			this.cursorY += this.getLeading() + this.getBoundsHeight();
		}

		// Uploads the glyph to OpenGL if immediate uploading
		// is turned on. Otherwise, the glyph will be uploaded
		// to the texture when building the atlas.
		if (immediateUpload == true) {
			atlas.prepare();
			this.uploader.upload(gl, screen, bitmap.bitmap, cursorX, cursorY);
		}

		// Creates a GlyphInfo for the newly created glyph
		// data and assigns texture coordinates.
		GlyphInfo glyphData = new GlyphInfo(this, ch, this.getCharWidth(ch), bitmap.size.width, bitmap.size.height, cursorX / ((float) this.atlasSize), cursorY / ((float) this.atlasSize), bitmap.size.width
				/ ((float) atlasSize), bitmap.size.height / ((float) this.atlasSize), cursorX, cursorY);

		// Advances by the measured width, not the bitmap width.
		this.cursorX += bitmap.size.width;

		// Finally return package class with all informations
		return glyphData;
	}

	// gets the pixel height from the font's top to its bottom
	public int getBoundsHeight() {
		// FontMetrics.top is negative above the baseline, hence abs.
		return (int) Math.ceil(Math.abs(this.metrics.top) + Math.abs(this.metrics.bottom));
	}

	public int getLeading() {
		return (int) Math.ceil(metrics.leading);
	}

	// gets the width of the character to be drawn in atlas pixels
	public int getCharWidth(char ch) {
		float[] glyphWidth = new float[1];
		String sChar = "" + ch;
		this.paint.getTextWidths(sChar, glyphWidth);
		return (int) Math.ceil(glyphWidth[0]) + this.extraSpacing;
	}

	/**
	 * Retrieves the width of the given part of a string in pixels.
	 *
	 * @param text
	 *            String to measure
	 * @param start
	 *            index of the first character
	 * @param end
	 *            index after the last character
	 *
	 * @return Width of drawn text in pixels
	 */
	public int getTextWidth(String text, int start, int end) {
		// Calculates string's bounding rect using the Paint class
		Rect textBounds = new Rect();
		paint.getTextBounds(text, start, end, textBounds);
		// Spacing is added once per character: 5 chars with spacing 2 add 10 pixels.
		return textBounds.width() + (int) ((float) this.extraSpacing * (end - start));
	}

	protected GlyphInfo getGlyph(GL10 glContext, char ch, boolean immediateCreate) {
		// Keys are autoboxed Character values.
		GlyphInfo info = (GlyphInfo) glyphs.get(ch);

		// If the glyph wasn't found create it
		if (info == null) {
			// Create a new glyph and store it in the HashMap
			info = createGlyph(glContext, ch, immediateCreate);
			glyphs.put(ch, info);
			glyphOrder.add(ch);
		}

		return info;
	}

	public Text createText(LogOutput mainAppOutput, GuiMeshBatch sharedBatch, PhoneAbilities screen) {
		return new Text(this, mainAppOutput, sharedBatch, screen, fontScale);
	}

	public void rebuildAtlas(GL10 glContext, int pageSlot) {
		this.glView = glContext;

		// -1 skips binding and preparing; preload passes -1 and relies on the page being bound
		// already.
		if (pageSlot != -1) {
			atlas.bind(glContext, pageSlot);
			atlas.prepare();
		}
		// With no glyphs, min stays 9999 and the height 0-9999 is negative, which
		// Bitmap.createBitmap rejects.
		int aMinX = 9999;
		int aMinY = 9999;
		// lets get min and max positions
		int aMaxX = 0;
		int aMaxY = 0;
		for (int preloadIndex = 0; preloadIndex < this.glyphOrder.size(); preloadIndex++) {
			char ch = ((Character) this.glyphOrder.elementAt(preloadIndex)).charValue();
			GlyphInfo gInfo = (GlyphInfo) glyphs.get(ch);
			GlyphBitmap bitmap = getGlyphMetrics(ch);
			int aX = gInfo.atlasX + bitmap.bitmap.getWidth();
			int aY = gInfo.atlasY + bitmap.bitmap.getHeight();
			if (aX > aMaxX) {
				aMaxX = aX;
			}
			if (aY > aMaxY) {
				aMaxY = aY;
			}
			if (gInfo.atlasX < aMinX) {
				aMinX = gInfo.atlasX;
			}
			if (gInfo.atlasY < aMinY) {
				aMinY = gInfo.atlasY;
			}
		}
		// Rounds the used width up to a power of two, with < so exact powers double: 300 gives
		// 512, 256 gives 512. Gaps of 2048 or more stay as they are. Height is not rounded.
		int xGap = aMaxX - aMinX;
		int safeWidth = xGap;
		if (xGap < 4) {
			safeWidth = 4;
		} else if (xGap < 8) {
			safeWidth = 8;
		} else if (xGap < 16) {
			safeWidth = 16;
		} else if (xGap < 32) {
			safeWidth = 32;
		} else if (xGap < 64) {
			safeWidth = 64;
		} else if (xGap < 128) {
			safeWidth = 128;
		} else if (xGap < 256) {
			safeWidth = 256;
		} else if (xGap < 512) {
			safeWidth = 512;
		} else if (xGap < 1024) {
			safeWidth = 1024;
		} else if (xGap < 2048) {
			safeWidth = 2048;
		}

		Bitmap rebuildBmp = null;
		Canvas rebuildCanvas = null;

		rebuildBmp = Bitmap.createBitmap(safeWidth, aMaxY - aMinY, Bitmap.Config.ARGB_8888);
		rebuildCanvas = new Canvas(rebuildBmp);

		// Colour 0 is transparent black, so the fill clears the bitmap before glyphs are copied
		// in.
		this.paint.setColor(0);
		this.paint.setStyle(Paint.Style.FILL);

		Rect fullSize = new Rect(0, 0, safeWidth, aMaxY - aMinY);
		rebuildCanvas.drawRect(fullSize, this.paint);

		for (int preloadIndex = 0; preloadIndex < this.glyphOrder.size(); preloadIndex++) {
			char ch = ((Character) this.glyphOrder.elementAt(preloadIndex)).charValue();
			GlyphInfo gInfo = (GlyphInfo) glyphs.get(ch);
			GlyphBitmap bitmap = getGlyphMetrics(ch);
			Rect dest = new Rect();
			// Glyphs are drawn relative to the used area's corner and uploaded at (aMinX, aMinY),
			// so they land back at their GlyphInfo positions.
			dest.left = gInfo.atlasX - aMinX;
			dest.right = dest.left + bitmap.bitmap.getWidth();
			dest.top = gInfo.atlasY - aMinY;
			dest.bottom = dest.top + bitmap.bitmap.getHeight();
			rebuildCanvas.drawBitmap(bitmap.bitmap, null, dest, null);
		}
		this.uploader.upload(glContext, screen, rebuildBmp, aMinX, aMinY);
		// The bitmap is unusable after recycle; it must not be kept past the upload.
		rebuildBmp.recycle();
	}

	// preloads specific characters into the internal glyphs object
	public void preload(GL10 glRef, String charsToPreload) {
		char[] toCheck = new char[1];
		for (int i = 0; i < charsToPreload.length(); i++) {
			charsToPreload.getChars(i, i + 1, toCheck, 0);
			this.getGlyph(glRef, toCheck[0], false);
		}
		// Glyphs are created without uploading, then sent in one rebuild.
		this.rebuildAtlas(glRef, -1);
	}

	public int getFontHeight() {
		// Ascent is negative in FontMetrics, hence abs.
		return (int) Math.ceil(Math.abs(this.metrics.ascent) + Math.abs(this.metrics.descent));

	}

	/**
	 * Each glyph bitmap is built once per char and then cached.
	 */
	public GlyphBitmap getGlyphMetrics(char ch) {
		GlyphBitmap glyphData = (GlyphBitmap) this.glyphMetrics.get(ch);

		if (glyphData == null) {
			glyphData = new GlyphBitmap(this, ch);
			this.glyphMetrics.put(ch, glyphData);
		}
		return glyphData;
	}
}
