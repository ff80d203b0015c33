/*
 * Pairs an asset path with the SoundPool id it was loaded as.
 */
package com.pelmera.tools;

class SoundEntry {
	final MediaManager owner;
	
	SoundEntry(MediaManager outerInstance, String newName, int newID) {
		this.owner=outerInstance;
		name=newName;
		ID=newID;
	}
	String name;
	int ID;
}
