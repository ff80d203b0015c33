/*
 * One recorded input event: its absolute time, its scaled x and y, and its kind.
 */
package com.pelmera.tools;

public class PlaybackFrame {
	public PlaybackFrame(InputPlayback outerInstance) {
		this.owner=outerInstance;
	}
	//Attributes
	final InputPlayback owner;
	public float time;
	public float x;
	public float y;
	public int kind;
}
