/*
 * Fills a rectangle with one texture-atlas region repeated as a grid of quads, cuts the last
 * column and row at the right and top edges, and shades each row with a blend of a colour pair.
 * The constructor builds the grid into itself through buildQuads with batch false and then calls
 * finish on the mesh. When buildQuads is called with batch true, it skips the reserve call and
 * appends to the given GuiMesh.
 */
package com.pelmera.tools;

///@class GuiBackground


public class GuiBackground extends GuiMesh
{

	GuiBackground(LogOutput logOutput, PhoneAbilities phoneAbilities,
			float atlasSize, float left, float bottom,float width, float height,float depth,
			int uTiles, int vTiles, TextureRegion textureRegion, Segment colorSegment)
	{
		super(logOutput, phoneAbilities);
		boolean batch=false;//reserve a fresh batch
		
		//build the actual tile
		GuiBackground.buildQuads(batch,this, atlasSize, left,bottom, width,height, depth, uTiles,vTiles, textureRegion,colorSegment);
		
		//now freeze the batch
		this.finish();
		
	}
	
	public static void buildQuads(boolean batch, GuiMesh reusableBatch, float atlasSize,
			float left, float bottom, float width, float height, float depth,
			int uTiles, int vTiles, TextureRegion textureRegion, Segment colorSegment)
	{
		try
		{
			float texWidth=textureRegion.width;
			float texHeight=textureRegion.height;
			float basex=textureRegion.u / atlasSize;
			float basey=textureRegion.v / atlasSize;
			float atlasWidth=texWidth / atlasSize;
			float atlasHeight=texHeight / atlasSize;

			//size of one tile in quad units
			float uOffSet=texWidth*1.0f / uTiles * width;
			// Tile size grows with the box size, so the tile count depends only on uTiles and
			// texWidth. For example, texWidth 4, uTiles 10 and width 5 give uOffSet 2 and xTiles
			// (int)(2.5)+1 = 3.
			float vOffSet=texHeight*1.0f / vTiles * height;
			
			float right=left + width; float top=bottom + height;
			int xTiles=(int)(width / uOffSet) + 1;
			int yTiles=(int)(height / vOffSet) + 1;
	
			if(!batch)
			{
				reusableBatch.reserve(xTiles*yTiles*4);
			}
			
			//create top to bottom colors
			Color colorLower=new Color();
			Color colorUpper=new Color();
			
			//render each tile
			for(int u,v=0;v<yTiles;v++)
			{
				//colors of this row
				colorLower.setBlend(colorSegment.end,colorSegment.start,(float)v    / (float)(yTiles));
				colorUpper.setBlend(colorSegment.end,colorSegment.start,(float)(v+1)/ (float)(yTiles));
				float downY=bottom + v*vOffSet;
				float upY=downY + vOffSet;
				float uvTop=basey + atlasHeight;
				// A row that reaches past the top is cut to the top edge, and its upper v shrinks
				// by the same fraction, so the texture is cropped rather than squeezed.
				if(upY>top)
				{
					float yRatio=(top - downY) / vOffSet;
					uvTop=basey + atlasHeight*yRatio;
					upY=top;
				}
				for(u=0;u<xTiles;u++)
				{
					float leftX=left + u*uOffSet;
					float rightX=leftX + uOffSet;
					float uvRight=basex + atlasWidth;
					if(rightX>right)
					{
						// With the numbers above, the third tile starts at left+4, so xRatio is
						// (5-4)/2 = 0.5 and uvRight becomes basex plus half the region width.
						float xRatio=(right - leftX) / uOffSet;
						uvRight=basex + atlasWidth*xRatio;
						rightX=right;
					}	
					
					//tile quad with atlas uv, cut at the right/top edge
					float uv2=basex;
					float uv3=basey;
					reusableBatch.addQuad(leftX,downY,depth, rightX,upY, uv2,uv3, uvRight,uvTop);

					reusableBatch.setColors(colorLower,colorLower, colorUpper,colorUpper);
				}
			}
		}			
		catch(Exception exception)
		{
			new Logger("GuiBackground::GuiBackground()", "Exception",exception);
		}
	}
}//class[GuiBackground]
