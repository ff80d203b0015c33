/*
 * Builds tile meshes for the level grid and the map screen from one texture atlas. Each cell
 * becomes a unit quad, shifted by half the grid size so the grid is centred on the origin. Each
 * build resets quadCount, reserves room, adds its quads and then calls finish.
 */
package com.pelmera.game;

import com.pelmera.tools.Color;
import com.pelmera.tools.GuiMesh;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.PhoneAbilities;

public class GuiRenderer extends GuiMesh
{

	private Color	whiteColor	= new Color(1, 1, 1, 1);
	private Color	shadowColor	= new Color(0, 0, 0, 0.7f);

	public GuiRenderer(LogOutput logger, PhoneAbilities phoneCaps)
	{
		super(logger, phoneCaps);
		this.owner = logger;
	}

	void addTileQuad(float x, float y, float z, int state)
	{
		// state % 2 picks one of two atlas columns and state / 2 picks the row, each a 0.1171875
		// step; state 3 lands one step right of and one step below the base.
		float bubbleTex_Offset_X = 0.765625f + (state %2) * 0.1171875f;
		float bubbleTex_Offset_Y = (state / 2) * 0.1171875f;
		super.addQuad(x, y, z, x + 1, y + 1, bubbleTex_Offset_Y, bubbleTex_Offset_X + 0.1171875f,
				bubbleTex_Offset_Y + 0.1171875f, bubbleTex_Offset_X);
		super.setColors(whiteColor, whiteColor, whiteColor, whiteColor);
	}

	void addBorderQuad(float x, float y, float z, int index, Color col)
	{
		float s = 0.08203125f;
		float bubbleTex_Offset_X = 0.3046875f;
		// Index 5 uses the base row, and each lower index sits one s step further down. The quad
		// is inset to run from 0.45 to about 0.92 of the cell.
		float bubbleTex_Offset_Y = 0.33789062f + (float) ((5 - index)) * s;
		float shift = 0.08333333333f;
		super.addQuad(x + 0.45f, y + 0.45f, z, x + 1.0f - shift, y + 1.0f - shift, bubbleTex_Offset_Y,
				bubbleTex_Offset_X + s,
				bubbleTex_Offset_Y + s,
				bubbleTex_Offset_X);
		super.setQuadColor(col);
	}

	public void buildGrid(LevelLogic level)
	{
		int wid = level.width;
		int hei = level.height;
		int index = 0;
		reserve(wid * hei);
		float xt = ((float) wid / 2.0f);
		float yt = ((float) hei / 2.0f);
		quadCount = 0;
		for (int x = 0; x < wid; x++)
		{
			for (int y = 0; y < hei; y++)
			{
				index = level.cells[x][y].startState;
				// Negative start states draw with tile 0.
				if (index <= 0)
				{
					index = 0;
				}
				addTileQuad(x - xt, y - yt, -0.2f, index);
			}
		}
		finish();
	}

	public void buildMapGui(MapLogic map, boolean isActive, int minX, int maxX, int minY, int maxY, int quadCountX,
			int quadCountY, int offsetX)
	{
		try
		{
			int index = 0;
			// Two quads per cell are reserved, since a done cell adds both a shadow quad and a
			// main border quad.
			reserve(quadCountX * quadCountY * 2);
			float xt = (float) quadCountX / 2.0f;
			float yt = (float) quadCountY / 2.0f;
			float yOffs = 0.07f;
			int tx = 0;
			int ty = 0;
			quadCount = 0;
			for (int x = minX; x < maxX; x++)
			{
				for (int y = minY; y < maxY; y++)
				{
					index = 0;
					tx = x - minX;
					ty = (y - minY) - offsetX;
					if (map.grid[x][y].done == false)
					{
						if (map.grid[x][y].visible)
						{
							// Hidden cells keep tile 0. A visible negative difficulty maps to its
							// absolute value and a non-negative one is shifted past 12, so -3
							// gives tile 3 and 2 gives tile 14; blocked cells add no quad at all.
							index = map.grid[x][y].difficulty;
							if (index < 0)
							{
								index = Math.abs(index);
							}
							else
							{
								index = 12 + index;
							}
						}
						if (map.grid[x][y].blocked == false)
						{
							addTileQuad(tx - xt, ty - yt, -0.15f, index);
						}
					}
					else if (isActive == true)
					{
						index = map.grid[x][y].getMedal();
						// The shadow copy sits 0.04 right and 0.07 down, at a lower depth than the
						// white copy; done cells get nothing when isActive is false.
						addBorderQuad((tx - xt) + 0.04f, (ty - yt) - yOffs, 0.275f, index, shadowColor);
						addBorderQuad(tx - xt, ty - yt, 0.325f, index, whiteColor);
					}
				}
			}
			finish();
		}
		catch (Exception e)
		{
			new Logger("GuiRenderer.createMapGui", "Error with addQuad.", e);
		}
	}

}
