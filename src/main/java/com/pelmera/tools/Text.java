package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Lays out a string as glyph quads in a GuiMesh. Once a shared batch takes the mesh, this object
 * drops it and draw renders nothing.
 */
public class Text {
	private GuiMesh mesh; // display list backend to this text element
	protected float posX, posY, posZ; // position of text
	private float boxWidth, boxHeight; // size of text box

	private HAlign horizontalAlign;
	private VAlign verticalAlign;

	private Color[] colors;

	private boolean dirty;
	private GuiMeshBatch sharedBatch; // batch the built mesh is handed to
	private int[] lineStarts; // line data for quick layout
	private int[] lineEnds;
	private int lineCount;
	private String text; // cached value

	private float textScale;
	private float sizeScale;

	private boolean reversed;
	private int visibleCount;
	final FontAtlas font; // owning font object

	protected LogOutput sink = null;
	private int[] lineWidths;
	private float baseScale;

	Text(FontAtlas owner, LogOutput sink, GuiMeshBatch sharedBatch, PhoneAbilities screen, float fontScale) {
		this.font = owner;
		this.sharedBatch = null;
		this.mesh = null;

		this.lineStarts = null;
		this.lineEnds = null;
		this.lineCount = 0;
		this.text = "";
		this.textScale = 1.0f;
		this.sizeScale = 1.0f;

		this.reversed = false;
		this.visibleCount = 0;
		this.colors = new Color[1];
		this.colors[0] = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		this.dirty = false;
		this.sink = null;

		this.sink = sink;
		this.mesh = new GuiMesh(this.sink, screen);
		this.sharedBatch = sharedBatch;

		this.baseScale = fontScale;
	}

	// adds the glyph quads of the text to the mesh and returns the right-most x position
	private float layoutGlyphs(GuiMesh generatingMesh, int visibleGlyphs, int maxGlyphs) {
		GL10 gl = font.glView;
		int colorIndex = 0;
		float maxWidth = 0.0f;

		// Limits for drawing
		int start = visibleGlyphs;
		int numChars = maxGlyphs;

		float finalScaleText = baseScale * this.textScale;
		float finalScaleSize = baseScale * this.sizeScale;

		int statusHeight = this.font.getFontHeight();

		// if there are no characters to show then nothing is done except returning the values used
		if (start < text.length()) {
			// Loops through each lines and draws each glyph
			int lineOffset = 0;
			for (lineOffset = 0; start > lineEnds[lineOffset]; lineOffset++) {
				int lSize = lineEnds[lineOffset] - lineStarts[lineOffset];
				start -= lSize;
				numChars -= lSize;
			}
			for (; (lineOffset < lineCount); lineOffset++) {
				if (start < 0) {
					start = 0;
				}

				int lSize = lineEnds[lineOffset] - lineStarts[lineOffset];
				int numel = numChars > lSize ? lSize - start : numChars;
				float offset = 0;

				if (verticalAlign == VAlign.Top) {
					offset = 0;
				}

				if (verticalAlign == VAlign.Center) {
					// Half the block height: 3 lines of height 20, leading 4 and scale 1 give
					// (60+8)/2 = 34.
					offset = finalScaleSize * ((lineCount * statusHeight) + ((lineCount - 1) * this.font.getLeading())) / 2;
				}

				if (verticalAlign == VAlign.Bottom) {
					offset = finalScaleSize * (lineCount * (this.font.getLeading() + statusHeight));
				}

				float lineOffsetY;

				// Reversed lines step upward in y; otherwise each line steps down by leading times
				// lineSpacing plus font height.
				if (reversed) {
					lineOffsetY = offset + (finalScaleSize * (lineOffset * ((this.font.lineSpacing * this.font.getLeading()) + statusHeight)));

				} else {
					lineOffsetY = offset - (finalScaleSize * (lineOffset * ((this.font.lineSpacing * this.font.getLeading()) + statusHeight)));

				}
				float startVPosition = lineOffsetY - (finalScaleSize * statusHeight);
				float lineOffsetX = 0;

				if (horizontalAlign == HAlign.Left) {
					lineOffsetX = 0;
				}

				if (horizontalAlign == HAlign.Center) {
					lineOffsetX = -finalScaleText * lineWidths[lineOffset] / 2;
				}
				int dex = start;
				float READER = 1;
				// Right alignment walks the line from its last char and moves the cursor left
				// before each glyph, so text ends at posX.
				if (horizontalAlign == HAlign.Right) {
					dex += numel - 1;
					READER = -1;
					lineOffsetX = 0;
				}
				float leftCursor = 0;
				for (int i = 0; i < numel; i++) {
					// Draws each glyph
					GlyphInfo glyphData = font.getGlyph(gl, this.text.charAt(lineStarts[lineOffset] + dex), true);
					if (READER == -1) {
						leftCursor -= glyphData.advance;
					}
					// half texel offsets of the texture coordinates
					float ax = -.5f / font.atlasSize;
					float ay = .5f / font.atlasSize;

					if (font.screen.getMinDimension() < 480) {
						ax += -.5f / (font.atlasSize / 2f);
						ay += .5f / (font.atlasSize / 2f);
					}

					// Snapping drops the texel offset and anchors the quad by the glyph's own
					// height instead of the font height.
					if (this.font.pixelSnap) {
						ax = 0;
						ay = 0;
						startVPosition = lineOffsetY - (glyphData.height * finalScaleSize);
					}

					float leftMost = posX + lineOffsetX + ((glyphData.width + leftCursor) * finalScaleText);
					maxWidth = leftMost > maxWidth ? leftMost : maxWidth;
					float startHPosition = posX + lineOffsetX + leftCursor * finalScaleText;

					// calculate vertices parameters & reduce size
					float h = posY + lineOffsetY;
					float v = posY + startVPosition;

					// texture coordinates of the glyph
					float ls = glyphData.texU + ax; // Texture left margin
					float rs = (glyphData.texU + ax) + glyphData.texWidth; // Texture right margin
					float dtv = glyphData.texV + ay;
					float dbv = (glyphData.texV + ay) + glyphData.texHeight;

					if (this.font.pixelSnap) {
						// The int cast truncates toward zero, so negative coordinates move right
						// or up rather than flooring.
						h = (int) h;
						v = (int) v;
						// recalculating size of glyph rect
						float _ls = ((int) (font.atlasSize * ls));
						float _rs = ((int) (font.atlasSize * rs));
						float _dtv = ((int) (dtv * this.font.atlasSize));
						float _dbv = ((int) (dbv * this.font.atlasSize));
						ls = _ls / font.atlasSize;
						rs = _rs / font.atlasSize;
						dtv = _dtv / font.atlasSize;
						dbv = _dbv / font.atlasSize;

						leftMost = (int) (leftMost);
						startHPosition = (int) (startHPosition);
					}
					// adds the glyph quad, the texture is flipped vertically unless reversed

					if (reversed) {
						generatingMesh.addQuad(startHPosition, h, posZ, leftMost, v, ls, dbv, rs, dtv);
					} else {
						generatingMesh.addQuad(startHPosition, h, posZ, leftMost, v, ls, dtv, rs, dbv);
					}
					generatingMesh.setQuadColor(colors[colorIndex]);
					dex += READER;
					if (READER == 1) {
						leftCursor += glyphData.advance;
					}
				}
				// resets and moves shift left and number of characters required down
				start = start - lSize;
				numChars = numChars - lSize;
				if (numChars <= 0) {
					break;
				}
				// Each non-empty line takes the next colour; the last colour repeats for any
				// remaining lines.
				if (numel > 0 && colorIndex < colors.length - 1) {
					colorIndex++;
				}
			}
		}
		return maxWidth;
	}

	private void buildMesh() {
		// Reserves one quad per char, newlines included.
		this.mesh.reserve(text.length());
		this.layoutGlyphs(mesh, 0, 9999);
		this.mesh.finish();
		if (this.sharedBatch != null) {
			this.sharedBatch.addGuiMesh(this.mesh, null);
			this.mesh = null;
		}
	}

	/**
	 * Updates the block with a new string. If the string is identical to the previous and nothing is dirty, this will have no effect.
	 *
	 * @param newString
	 *            New text string to represent
	 */
	private boolean updateText(String newString) {
		boolean changed = false;
		// A null string never equals the text, so null always rebuilds, as "".
		if (!this.text.equals(newString) || this.dirty) {
			// If no text, use an empty string
			if (newString == null) {
				newString = "";
			}
			this.text = newString;
			this.lineCount = 1;
			for (int i = 0; i < newString.length(); i++) {
				if (newString.charAt(i) == '\n') {
					this.lineCount += 1;
				}
			}

			// Allocates enough space for the line data
			int lineDataSize = lineCount + 1;
			if ((this.lineStarts == null) || (this.lineStarts.length < lineDataSize)) {
				this.lineStarts = new int[lineDataSize];
				this.lineEnds = new int[lineDataSize];
			}

			// Calculates the data for each line
			lineStarts[0] = 0;
			for (int i = 0; i < lineCount; i++) {
				// Finds the next line feed in the string
				this.lineEnds[i] = newString.indexOf('\n', lineStarts[i]);

				// Sets the given line start to the previous line's end plus one
				lineStarts[i + 1] = lineEnds[i] + 1;
			}
			lineEnds[lineCount - 1] = newString.length();
			// The arrays only grow and may be longer than lineCount.
			if ((this.lineWidths == null) || (this.lineWidths.length < this.lineCount)) {
				lineWidths = new int[lineCount];
			}
			for (int i = 0; i < lineCount; i++) {
				lineWidths[i] = font.getTextWidth(newString, lineStarts[i], lineEnds[i]);
			}
			this.dirty = false;
			changed = true;
		}
		return changed;
	}

	public void showAll() {
		// draw clamps this to the vertex count, which ends the reveal at once.
		this.visibleCount = 99999;
	}

	/**
	 * Scale, box, position and alignment setters don't mark dirty, so they only take effect at the
	 * next rebuild.
	 */
	public void setTextScale(float scale) {
		this.textScale = scale;
		this.sizeScale = scale;
	}

	public void setBoxSize(float w, float h) {
		this.boxWidth = w;
		this.boxHeight = h;
	}

	public void setPosition(float x, float y, float z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	public void setColor(float r, float g, float b, float a) {
		// Exact float comparison; only a real change to colours[0] forces the next setText to
		// rebuild.
		if (!(this.colors[0].red == r && this.colors[0].green == g && this.colors[0].blue == b && this.colors[0].alpha == a)) {
			this.dirty = true;
		}
		this.colors[0].red = r;
		this.colors[0].green = g;
		this.colors[0].blue = b;
		this.colors[0].alpha = a;
	}

	public void setHAlign(HAlign align) {
		this.horizontalAlign = align;
	}

	public void setVAlign(VAlign align) {
		this.verticalAlign = align;
	}

	public void setText(String text) {
		try {
			if (this.updateText(text)) {
				this.buildMesh();
				// Restarts the reveal animation from the first character.
				this.visibleCount = 0;
			}
		} catch (Exception e) {
			new Logger("Text::setText_rebuildingMesh()", "Exception", e);
		}
	}

	public boolean draw(GL10 gl) {
		boolean displayAnimationInitialized = false;
		if (this.mesh != null) {
			if (this.mesh.buffer != null) {
				if (!font.ready) {
					font.atlas.prepare();
				}
				// Six vertices (two triangles) per character. Each draw reveals one more character
				// and returns true until all are shown.
				int numSize = this.text.length() * 2 * 3;
				if (visibleCount < numSize) {
					visibleCount = visibleCount + 3 * 2;
					displayAnimationInitialized = true;
				} else {
					visibleCount = numSize;
					displayAnimationInitialized = false;
				}
				if (visibleCount > numSize) {
					visibleCount = numSize;
				}
				// Text doesn't write depth, so it cannot hide what is drawn after it; depth writes
				// are restored afterwards.
				gl.glDepthMask(false);
				this.mesh.draw(gl, this.visibleCount);
				gl.glDepthMask(true);
			}
		}
		return displayAnimationInitialized;
	}
}
