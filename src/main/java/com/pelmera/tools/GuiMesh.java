package com.pelmera.tools;

public class GuiMesh extends BasicMesh {

	
	
	
	public GuiMesh(LogOutput logger, PhoneAbilities settings) {
		super(logger, settings);
		
	}
	
	
	
	
	
	
	/**
	 * Appends one axis-aligned quad at depth z with (x1,y1) and (x2,y2) as opposite corners: 4
	 * vertices and 6 indices.
	 */
	public void addQuad(float x1, float y1, float z, float x2, float y2, float u1, float v1,float u2, float v2) {
		this.dirty=true;
		
		// Below 480 px on the shorter side, every UV moves by 0.125/64 = 0.001953125 in both axes.
		if (this.settings.getMinDimension()<480) {
			//on small screens the texture coordinates are moved by a fraction of a texel
			float half=0.125f/64f;
			
			u1+=-half;
			u2+=-half;
			
			v1+=-half;
			v2+=-half;
		}
		
		
		// Needs room for 4 more vertices. With maxVertices 8 the call fits at vertexCount 4 and
		// throws at 5.
		if ((vertexCount)>maxVertices-4)
			throw sneakyThrow(new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): "+(maxVertices/4)));
		
		
		//Vertices triangle 1
		int iTL=vertexCount; //index-top-left
		vertices[vertexCount*3+0]=x1; //the-x-coordinate of this vertex
		vertices[vertexCount*3+1]=y1;
		vertices[vertexCount*3+2]=z;
		texCoords[vertexCount*2+0]=u1;
		texCoords[vertexCount*2+1]=v1;
		vertexCount++;
		
		vertices[vertexCount*3+0]=x2;
		vertices[vertexCount*3+1]=y1;
		vertices[vertexCount*3+2]=z;
		texCoords[vertexCount*2+0]=u2;
		texCoords[vertexCount*2+1]=v1;
		vertexCount++;
		
		vertices[vertexCount*3+0]=x1;
		vertices[vertexCount*3+1]=y2;
		vertices[vertexCount*3+2]=z;
		texCoords[vertexCount*2+0]=u1;
		texCoords[vertexCount*2+1]=v2;
		vertexCount++;
		
		vertices[vertexCount*3+0]=x2;
		vertices[vertexCount*3+1]=y2;
		vertices[vertexCount*3+2]=z;
		texCoords[vertexCount*2+0]=u2;
		texCoords[vertexCount*2+1]=v2;
		vertexCount++;
		
		//two triangles, six indices
		indices[indexCount]=(short) (iTL+0); 		indexCount++;
		indices[indexCount]=(short) (iTL+1); 		indexCount++;
		indices[indexCount]=(short) (iTL+2); 		indexCount++;
		
		indices[indexCount]=(short) (iTL+2); 		indexCount++;
		indices[indexCount]=(short) (iTL+1); 		indexCount++;
		indices[indexCount]=(short) (iTL+3); 		indexCount++;
	}
	
	
	/**
	 * Capacity in quads as reserved, not the number of quads added.
	 */
	public int getQuadCount() {
		return this.maxVertices/4;
	}
	
	
	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
