package com.pelmera.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Quad storage for the GUI: reserve room for N quads, add them (GuiMesh.addQuad), colour the last
 * one, then finish() builds the direct buffers that draw() hands to GL as indexed triangles.
 */
public class BasicMesh {
	protected LogOutput owner;
	protected PhoneAbilities settings;
	protected boolean dirty = false;
	protected int vertexCount = 0, maxVertices = 0, indexCount = 0, quadCount = 0;
	protected int textureCount = 1;
	protected float[] vertices, texCoords, colors;
	protected short[] indices;
	/** The built vertex buffer; null until finish() ran. */
	FloatBuffer buffer = null;
	private FloatBuffer texBuffer, colorBuffer;
	private ShortBuffer indexBuffer;

	public BasicMesh(LogOutput owner, PhoneAbilities settings) {
		this.owner = owner;
		this.settings = settings;
	}

	/** Makes room for the given number of quads and starts filling from the first one. */
	public void reserve(int quads) {
		maxVertices = 4 * quads;
		vertices = new float[maxVertices * 3];
		texCoords = new float[maxVertices * 2];
		colors = new float[maxVertices * 4];
		java.util.Arrays.fill(colors, 1.0f);
		indices = new short[quads * 6];
		vertexCount = indexCount = quadCount = 0;
	}

	public void setTextureCount(int count) {
		textureCount = count;
	}

	/** Corner colours of the quad added last, in addQuad's vertex order. */
	public void setColors(Color c1, Color c2, Color c3, Color c4) {
		Color[] corners = { c1, c2, c3, c4 };
		for (int i = 0; i < 4; i++) {
			int at = (vertexCount - 4 + i) * 4;
			colors[at] = corners[i].red;
			colors[at + 1] = corners[i].green;
			colors[at + 2] = corners[i].blue;
			colors[at + 3] = corners[i].alpha;
		}
		dirty = true;
	}

	public void setQuadColor(Color color) {
		setColors(color, color, color, color);
	}

	/**
	 * Copies all quads of other behind the ones already added, moved by offset when given. The
	 * callers pass no third argument; it is not used.
	 */
	public void addMesh(GuiMesh other, Point3 offset, Object unused) {
		for (int v = 0; v < other.vertexCount; v++, vertexCount++) {
			for (int i = 0; i < 3; i++)
				vertices[vertexCount * 3 + i] = other.vertices[v * 3 + i] + (offset == null ? 0 : i == 0 ? offset.x : i == 1 ? offset.y : offset.z);
			System.arraycopy(other.texCoords, v * 2, texCoords, vertexCount * 2, 2);
			System.arraycopy(other.colors, v * 4, colors, vertexCount * 4, 4);
		}
		int base = vertexCount - other.vertexCount;
		for (int i = 0; i < other.indexCount; i++)
			indices[indexCount++] = (short) (other.indices[i] + base);
		dirty = true;
	}

	/** Builds the draw buffers from the quads added so far. */
	public void finish() {
		buffer = toBuffer(vertices, vertexCount * 3);
		texBuffer = toBuffer(texCoords, vertexCount * 2);
		colorBuffer = toBuffer(colors, vertexCount * 4);
		indexBuffer = ByteBuffer.allocateDirect(Math.max(indexCount, 1) * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices, 0, indexCount).position(0);
		dirty = false;
	}

	private static FloatBuffer toBuffer(float[] data, int length) {
		FloatBuffer floats = ByteBuffer.allocateDirect(Math.max(length, 1) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		floats.put(data, 0, length).position(0);
		return floats;
	}

	/** Rebuilds the draw buffers, e.g. after the GL surface was created anew. */
	public void flush() {
		if (vertices != null)
			finish();
	}

	public int draw(GL10 gl) {
		return draw(gl, indexCount);
	}

	/** Draws the first count indices (6 per quad) and returns the quads drawn. */
	public int draw(GL10 gl, int count) {
		if (buffer == null)
			return 0;
		count = Math.min(count, indexCount);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
		if (textureCount > 0)
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		return count / 6;
	}

	public void release() {
		buffer = texBuffer = colorBuffer = null;
		indexBuffer = null;
		vertices = texCoords = colors = null;
		indices = null;
		maxVertices = vertexCount = indexCount = 0;
	}
}
