/*
 * Holds one sproxel field for the level geometry: its grid cell, the tag text, mode and scale
 * passed to the geometry builder, and the correct and deco flags; check matches on the cell alone.
 */
package com.pelmera.game;

public class FieldEntry
{
	// =================
	// *** MEMBERS ***
	// =================
	String	text		= null;
	int		mode		= 0;
	float	scaleX	= 1.0f;
	float	scaleY	= 1.0f;
	int		x;
	int		y;
	boolean	isCorrect;
	int		drawOrder;
	boolean	deco;

	FieldEntry(int x, int y, String text, int mode, float sizeX, float sizeY, boolean isCorrect, boolean deco)
	{
		this.x = x;
		this.y = y;
		this.text = text;
		this.mode = mode;
		this.scaleX = sizeX;
		this.scaleY = sizeY;
		this.isCorrect = isCorrect;
		drawOrder = -99;
		this.deco = deco;
	}

	boolean check(int x, int y)
	{
		return ((x == this.x) && (y == this.y));
	}
}
