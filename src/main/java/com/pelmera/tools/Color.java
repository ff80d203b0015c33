/*
 * Holds an RGBA color as four public floats and mixes colors linearly. Constructors clamp each
 * channel to 0..1, while set, the blends and direct field writes store values unchecked.
 */
package com.pelmera.tools;

public class Color {
	public Color() {
		red = 1f;
		green = 1f;
		blue = 1f;
		alpha = 1f;
	}

	public Color(float col, float col1, float col2) {
		red = clamp(col);
		green = clamp(col1);
		blue = clamp(col2);
		alpha = 1f;
	}

	public Color(float col, float col1, float col2, float col3) {
		red = clamp(col);
		green = clamp(col1);
		blue = clamp(col2);
		alpha = clamp(col3);
	}

	public float clamp(float in) {
		if (in > 1f) {
			return 1f;
		} else if (in < 0f) {
			return 0f;
		}
		return in;
	}

	public void set(Color dup) {
		red = dup.red;
		green = dup.green;
		blue = dup.blue;
		alpha = dup.alpha;
	}

	/**
	 * This is linear interpolation with diff clamped to 0..1. For example, red 0.2 blended toward
	 * 1.0 with diff 0.25 gives 0.2*0.75 + 1.0*0.25 = 0.4.
	 */
	public void blendTowards(Color to, float diff) {
		diff = clamp(diff);
		float way = 1.000000f - diff;
		red = (red * way) + (to.red * diff);
		green = (green * way) + (to.green * diff);
		blue = (blue * way) + (to.blue * diff);
		alpha = (alpha * way) + (to.alpha * diff);
	}

	/**
	 * col1 is copied before col2 is read, so passing this object as col2 leaves the result equal
	 * to col1.
	 */
	public void setBlend(Color col1, Color col2, float amount) {
		red = col1.red;
		green = col1.green;
		blue = col1.blue;
		alpha = col1.alpha;
		blendTowards(col2, amount);
	}

	public float red = 1f;
	public float green = 1f;
	public float blue = 1f;
	public float alpha = 1f;
}
