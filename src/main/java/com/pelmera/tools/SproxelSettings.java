/*
 * Plain holder of per-model settings: a mode matching the MODE_ values VoxelModel checks, scale
 * factors, and UNSET_VALUE marking flips to be chosen at random.
 */
package com.pelmera.tools;

public class SproxelSettings {
	public static int MODE_NONE = 0;
	public static int MODE_SWAP = 1;
	public static int MODE_MIRROR = 2;

	public static float UNSET_VALUE = -9999f;
	
	public SproxelSettings(String name){
		this.name = name;
		scaleX = 1f;
		scaleY = 1f;
		mode = MODE_NONE;
	}
	
	public String name;
	public String fileName = null;
	public String texturePath = null;
	public String tag = null;

	public float scaleX = 1f;
	public float scaleY = 1f;
	
	public int mode = MODE_NONE;
}
