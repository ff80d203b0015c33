/*
 * Caches VoxelModel instances by file name and hands out their data. Each request finds the model
 * with a case-insensitive linear search, loads and stores it on first use, and then asks it to
 * build vertex or position arrays.
 */
package com.pelmera.tools;

import android.content.Context;

import java.nio.FloatBuffer;
import java.util.Vector;

public class SproxelManager {
	
	private Vector models = new Vector();
	private LogOutput logger = null;
	private Context context = null;
	/**
	 * Passed to load() only when a model is first read, so setScale affects models loaded
	 * afterwards, not cached ones.
	 */
	private float scale = 1.0f;
	
	public SproxelManager(LogOutput logger, Context context){
		this.logger = logger;
		this.context = context;
	}
	
	public FloatBuffer getBuffer(String fileName){
		return findSproxel(fileName).getVertexBuffer();
	}
	
	public void setScale(float scale){
		this.scale = scale;
	}
	
	public VoxelModel findSproxel(String fileName){
        
        VoxelModel sproxelModel = null;

        for(int i=0 ; i<models.size() ; i++) {
            if (((VoxelModel)models.get(i)).fileName.equalsIgnoreCase(fileName)) { 
                sproxelModel = ((VoxelModel)models.get(i));
                break;
            }
        }
        
        //not loaded yet: load and cache it
        if (sproxelModel == null) {
        	VoxelModel vm = new VoxelModel();
    		vm.load(context, fileName, false, this.scale);
    		models.add(vm);
            sproxelModel = ((VoxelModel)models.lastElement());
    		// The count is taken after the add, so the first model logs as #1.
    		logger.log(3, "SproxelManager.findSproxel() loaded sproxel #" + models.size() + " from file" + fileName);
        }
        
        return sproxelModel;
	}

	public float[] getVertexData(String fileName, float positionx, float positiony, float positionz, int rotationMode, float xFlip, float yFlip, float zScale){
		return findSproxel(fileName).buildVertexData(positionx, positiony, positionz, rotationMode, xFlip, yFlip, zScale);
	}

	public float[] getPositions(String fileName, float positionx, float positiony, float positionz, int rotationMode, float xFlip, float yFlip, float zScale){
		return findSproxel(fileName).buildPositions(positionx, positiony, positionz, rotationMode, xFlip, yFlip, zScale);
	}
}
