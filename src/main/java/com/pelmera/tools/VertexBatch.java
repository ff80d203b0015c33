/*
 * Holds point vertices and RGBA colors in native-order direct buffers and draws them as GL_POINTS.
 * allocateArrays sizes the arrays and the caller fills them. allocateBuffers then copies them into
 * the buffers that draw and drawNext use.
 */
package com.pelmera.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class VertexBatch {

	public int vertexCount = 0;
	private int drawCount = -1;

	public FloatBuffer vertexBuffer;

	protected FloatBuffer colorBuffer;

	protected float[] vertexData = null;
	protected float[] colorData = null;

	public int draw(GL10 gl, int newFixedCount) {
		drawCount = newFixedCount;
		// A negative or too-large count draws every vertex; capacity/3 is the vertex count because
		// each vertex has three floats.
		if ((drawCount < 0) || (drawCount > vertexBuffer.capacity()/3))
			// fixed draw the entire array...
			drawCount = vertexBuffer.capacity()/3;

		((Buffer) colorBuffer).position(0);
		((Buffer) vertexBuffer).position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		gl.glDrawArrays(GL10.GL_POINTS, 0, drawCount);

		return drawCount;
	}

	public int drawNext(GL10 gl, boolean skipOne) {
		// drawCount keeps the last count drawn, so repeated calls with skipOne grow it by one,
		// e.g. 3, 4, 5, until draw caps it at the total. It starts at -1, so a first call without
		// skipOne draws all vertices and a first call with it draws none.
		if (skipOne)
			drawCount++;
		return draw(gl, drawCount);
	}

	protected void allocateBuffers() {
		// Each float takes 4 bytes: 3 floats per vertex here, 4 per color below.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertexData);
		((Buffer) vertexBuffer).position(0);

		ByteBuffer cbb = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colorData);
		((Buffer) colorBuffer).position(0);
	}

	protected void allocateArrays(int rectCount) {
		vertexCount = rectCount;
		vertexData = new float[vertexCount * 3];
		colorData = new float[vertexCount * 4];
	}

}
