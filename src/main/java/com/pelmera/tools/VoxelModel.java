/*
 * Loads a voxel model from a text asset under sproxel/ and builds placed copies of it. load checks
 * the header and reads one colored voxel per line into the inherited vertexData and colorData
 * arrays. It then recentres and rescales the positions, optionally swaps Y and Z, applies the
 * setTransform values and calls allocateBuffers. buildVertexData and buildPositions later read
 * vertexBuffer and colorBuffer and return new arrays with positions offset, flipped and optionally
 * X/Y swapped.
 */
package com.pelmera.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;

public class VoxelModel extends VertexBatch {

	public String fileName = null;
	public float scale = 1f;
	
	private boolean hasTransform = false;
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float offsetZ = 0f;
	private float scaleX = 1f;
	private float scaleY = 1f;
	private float scaleZ = 1f;
	
	/**
	 * Must be called before load, since load applies the transform while normalising and the build
	 * methods do not apply it.
	 */
	public void setTransform(float scaleX, float scaleY, float scaleZ, float offsetX, float offsetY, float offsetZ){
		hasTransform = true;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleZ = scaleZ;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
	}
	
	public void load(Context context, String fileName, boolean swapYZ, float scale){
		try (InputStream is = context.getAssets().open("sproxel/" + fileName, 2);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is),4096)) {
			
			//read header
			String lineStr = reader.readLine();
			// matches needs the whole line to equal CubeKingdom; a missing line gives null here
			// and the exception lands in the catch below.
			if (!lineStr.matches("CubeKingdom")) throw new Exception("Error: Trying to read 'CubeKingdom' from first line of file, but got: " + lineStr);
			lineStr = reader.readLine();
			String[] lineTokens = lineStr.split(" ");
			
			// The second line's first token must be 1; the third line holds the voxel count that
			// sizes the arrays.
			if (!lineTokens[0].equals("1")) {throw new Exception(".cko File must contain colored voxel defintions! Read aborted");}
			lineStr = reader.readLine();
	        int count = Integer.parseInt(lineStr);
	        
			//read voxels
			allocateArrays(count);

	        float minX = 99999.9f;
	        float minY = 99999.9f;
	        float minZ = 99999.9f;
	        float maxX = -99999.9f;
	        float maxY = -99999.9f;
	        float maxZ = -99999.9f;
	        int i=0;
	        for (i = 0; i < count; i++)
			{
				lineStr = reader.readLine();
				if (lineStr == null) {throw new Exception(".cko File has less entries (" + i + ") than header claims (" + count + ")! Read aborted");}
				lineTokens = lineStr.split(" ");
				// Tokens are x, z, y and an AARRGGBB hex colour; only x and y are multiplied by
				// scale. For example, FF00FF00 gives alpha 1, red 0, green 1, blue 0.
				float x = (float)Integer.parseInt(lineTokens[0]) * scale;
				float z = (float)Integer.parseInt(lineTokens[1]);
				float y = (float)Integer.parseInt(lineTokens[2]) * scale;
				int alpha = Integer.parseInt(lineTokens[3].substring(0,2), 16);
				int red = Integer.parseInt(lineTokens[3].substring(2,4), 16);
				int green = Integer.parseInt(lineTokens[3].substring(4,6), 16);
				int blue = Integer.parseInt(lineTokens[3].substring(6,8), 16);
		        
				minX = x < minX ? x : minX;
		        minY = y < minY ? y : minY;
		        minZ = z < minZ ? z : minZ;
		        maxX = x > maxX ? x : maxX;
		        maxY = y > maxY ? y : maxY;
		        maxZ = z > maxZ ? z : maxZ;
		        
		        vertexData[i*3+0] = x;
		        vertexData[i*3+1] = y;
		        vertexData[i*3+2] = z;
		        
		        colorData[i*4+0] = red / (float)0xFF;
		        colorData[i*4+1] = green / (float)0xFF;
		        colorData[i*4+2] = blue / (float)0xFF;
		        colorData[i*4+3] = alpha / (float)0xFF;
				
			}
	        
	        // rescale and recenter the model
	        float xSize = 1+Math.abs(maxX - minX);
	        float ySize = 1+Math.abs(maxY - minY);
	        // The larger horizontal extent, at least 10, divides every axis, keeping proportions;
	        // this.scale records depth over that size.
	        float size = ySize > xSize ? ySize : xSize;
     
	        if (size < 10f) size = 10f;
	        this.scale = (maxZ - minZ) / size;
	        for (int j = 0; j < i; j++)
	        {
	        	// Shift so the minimum is 0, add half a voxel, divide, then centre. With x from 0
	        	// to 19 and y from 0 to 9, size is 20, so x=0 maps to -0.475 and x=19 to 0.475.
	        	vertexData[j*3+0] -= minX;
		        vertexData[j*3+0] += 0.5f;
		        vertexData[j*3+0] /= size;
		        vertexData[j*3+0] -= 0.5f;
		        
		        vertexData[j*3+1] -= minY;
		        vertexData[j*3+1] += 0.5f;
		        vertexData[j*3+1] /= size;
		        vertexData[j*3+1] -= 0.5f;
		        
		        // Depth is only shifted and divided, so it starts at 0 and is not centred.
		        vertexData[j*3+2] -= minZ;
		        vertexData[j*3+2] /= size;
		        
		        //swap the Y and Z axes
		        if (swapYZ) {
		        	float tmp = vertexData[j*3+1];
		        	vertexData[j*3+1] = vertexData[j*3+2];
		        	vertexData[j*3+2] = tmp;
		        }
		        
		        if (hasTransform) {
		        	vertexData[j*3+0] = offsetX + scaleX * vertexData[j*3+0];
		        	vertexData[j*3+1] = offsetY + scaleY * vertexData[j*3+1];
		        	vertexData[j*3+2] = offsetZ + scaleZ * vertexData[j*3+2];
		        	
		        }
	        }
	        allocateBuffers();

	        // Set only after a complete read, so a model whose load failed keeps a null fileName.
	        this.fileName = fileName;
		}
		catch (Exception ex)
		{
			// Any failure, including a parse error or a short file, goes to a new Logger instead
			// of reaching the caller.
			new Logger("Sproxel::Sproxel()", "Error reading CubeKingdom file: " + fileName + ". Exception:", ex);
		}
	}

	/**
	 * Returns 7 floats per vertex: the position moved to x, y, z, then RGBA. Flips at or below
	 * UNSET_VALUE are picked at random, and zScale scales z.
	 */
	float[] buildVertexData(float x, float y, float z, int mode, float xFlip, float yFlip, float zScale) {
		//xyz stays xyz, if rotoation is same as initial
		
		//flip/rotate x,y
		float sx = 1.0f,
			  sy = -1.0f,
			  sz = zScale;
		
		//swap x and y for MODE_SWAP, or with 50% chance for MODE_MIRROR
		int indexX = 0;
		int indexY = 1;
		// One draw decides the swap for the whole call, so every vertex of a copy is swapped
		// alike.
		if (mode == SproxelSettings.MODE_SWAP || (mode == SproxelSettings.MODE_MIRROR && RandomUtil.nextFloat()<0.5f)) {
			indexX = 1;
			indexY = 0;
		}
		
		//use given flips, otherwise pick a random one
        if (xFlip<=SproxelSettings.UNSET_VALUE) {
        	if (RandomUtil.nextFloat()<0.5f) sx = -1.0f;
        	else sx = 1.0f;
        }
        else
        	sx = xFlip;
        
        if (yFlip<=SproxelSettings.UNSET_VALUE) {
        	// sy starts at -1 and becomes 1 when the draw is 0.5 or more, a 50/50 choice like sx.
        	if (!(RandomUtil.nextFloat()<0.5f)) sy = 1.0f;
        }
        else
        	sy = yFlip;

		//7 floats per vertex: position xyz and color
		float[] vertexData = new float[vertexBuffer.capacity() + colorBuffer.capacity()];
		for (int i=0 ; i<vertexCount ; i++) {
			final int h = i*3;
			final int v = i*7;
			// With MODE_SWAP, a stored (0.2, 0.3, 0.1), x=y=5, z=0, flips 1 and -1 and zScale 2,
			// this vertex becomes (5.3, 4.8, 0.2).
			final float vertexX = x + vertexBuffer.get(h+indexX) * sx;
			final float vertexY = y + vertexBuffer.get(h+indexY) * sy;
			final float vertexZ = z + vertexBuffer.get(h+2) * sz;
	        vertexData[v + 0] = vertexX;
	        vertexData[v + 1] = vertexY;
	        vertexData[v + 2] = vertexZ;
	        
	        final int offsetColor = i*4;
	        vertexData[v + 3] = colorBuffer.get(offsetColor + 0);
	        vertexData[v + 4] = colorBuffer.get(offsetColor + 1);
	        vertexData[v + 5] = colorBuffer.get(offsetColor + 2);
	        vertexData[v + 6] = colorBuffer.get(offsetColor + 3);
		}
		
		return vertexData;
	}
	
	//returns the color buffer, reset to position 0
	FloatBuffer getVertexBuffer() {
		colorBuffer.position(0);
		return colorBuffer;
	}

	/**
	 * Follows the same swap and flip rules as buildVertexData, but returns only three position
	 * floats per vertex, with no colour.
	 */
	float[] buildPositions(float x, float y, float z, int mode, float xFlip, float yFlip, float zScale) {
		
		//xyz stays xyz if rotoation is same as initial
		
		int indexX = 0;
		int indexY = 1;
		
		final float sz = zScale;
		float sx;
		float sy;
		
		if (mode == SproxelSettings.MODE_SWAP || (mode == SproxelSettings.MODE_MIRROR && RandomUtil.nextFloat()<0.5f)) {
			indexX = 1;
			indexY = 0;
		}
		
		//if no flip is given, set a random one
        if (xFlip>SproxelSettings.UNSET_VALUE)
        	sx = xFlip;
        else {
        	sx = 1f;
        	if (RandomUtil.nextFloat()<0.5f) sx = -1f;
        }
        
        
        if (yFlip>SproxelSettings.UNSET_VALUE)
        	sy = yFlip;
        else {
        	sy = 1f;
        	if (RandomUtil.nextFloat()<0.5f) sy = -1f;
        }

		float[] vertexData = new float[vertexBuffer.capacity()]; //no size for colors!
		// Steps one vertex (3 floats) at a time, so i is also the output offset.
		for (int i=0 ; i<vertexBuffer.capacity() ; i+=3) {
	        vertexData[i + 0] = x + vertexBuffer.get(i+indexX) * sx;
	        vertexData[i + 1] = y + vertexBuffer.get(i+indexY) * sy;
	        vertexData[i + 2] = z + vertexBuffer.get(i+2) * sz;
		}
		
		return vertexData;
	}

}
