package com.pelmera.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

//growable direct float buffer of vertices with a fixed stride

public class VertexBuffer {

	public int count = 0;
	private int stride = 0;
	private int capacity = 0;
	
	public FloatBuffer buffer = null;
	
	public VertexBuffer(int initCapacity, int stride) {
		this.stride = stride;
		grow(initCapacity);
	}

	public void clear(){
		count = 0;
	}
	
	/**
	 * Allocates a new direct native-order buffer for the enlarged capacity and copies the old
	 * contents over. count is unchanged.
	 */
	public void grow(int byAmount) {
		capacity += byAmount;
		ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(capacity * stride * 4);
		vertexBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer temp = vertexBuffer.asFloatBuffer();
		//move existing data to new
		if (buffer != null) {
			temp.position(0);
			buffer.position(0);
			temp.put(buffer);
		}
		buffer = temp;
		buffer.position(0);
	}
	
	public void append(FloatBuffer sourceBuffer) {
		//amount = amount of vertices
		int amount = sourceBuffer.capacity() / stride;
		// Growing by eight times the incoming amount reduces reallocations. Example: capacity 10,
		// count 10, append 3 gives capacity 34.
		if (count + amount > capacity) {
			grow(8*amount);
		}
		//append data
		sourceBuffer.position(0);
		buffer.position(count * stride);
		buffer.put(sourceBuffer);
		buffer.position(0); //reset position to 0
		
		count += amount;
	}
	
	public void append(float[] data) {
		//amount = amount of vertices
		int amount = data.length / stride;
		if (count + amount > capacity) {
			grow(8*amount);
		}
		//append data
		final int offset = count * stride;
		buffer.position(offset);
		buffer.put(data);
		buffer.position(0); //reset position to 0
		
		count += amount;
	}
	
	public int getSizeInBytes() {
		return count * stride * 4;
	}
}
