/*
 * Merges GUI meshes into one growing GuiMesh: every add builds a fresh single-texture mesh,
 * reserves room for the previous batch plus the new mesh, copies in the old batch if there is one
 * and then the new mesh, and finishes it, so draw renders the whole batch from that one mesh.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class GuiMeshBatch {
	private LogOutput logger=null;
	private PhoneAbilities settings						=null;
	
	private GuiMesh current=null;
	private GuiMesh previous=null;
	
	private int numMeshes=0;
	private int numMeshesToDraw=0;
	
	public GuiMeshBatch(LogOutput logger, PhoneAbilities settings) {
		this.logger=logger;
		this.settings=settings;
	}
	
	/** Add a GUI-mesh to the current batch. */
	public void addGuiMesh(GuiMesh newMesh, Point3 pos) {
		logger.log(1, "GuiMeshBatch.addGuiMesh called for mesh #:"+numMeshes);
		
		
		if (this.current!=null) {
			this.previous=this.current;
			this.current=new GuiMesh(logger, settings);
			this.current.setTextureCount(1);
			// getQuadCount returns reserved capacity, not quads written, so a batch reserved for
			// 10 quads plus a mesh reserved for 5 gets 15.
			this.current.reserve(previous.getQuadCount()+newMesh.getQuadCount());			
			
			if (numMeshes>0)
				this.current.addMesh(this.previous, null, null);
			
			this.current.addMesh(newMesh, pos, null);
			
			
			this.numMeshes++;
		} else {
			this.numMeshes=0;
			this.numMeshes++;
			// Only the first mesh gets its z set, to 1, and this writes into the caller's pos, if any.
			if (pos!=null) pos.z=this.numMeshes;
			this.current=new GuiMesh(logger, settings);
			this.current.setTextureCount(1);
			this.current.reserve(newMesh.getQuadCount());
			this.current.addMesh(newMesh, pos, null);
		}
		
		this.current.finish();
	}
	
	public int draw(GL10 gl) {
		if (this.numMeshes>0) {
			this.numMeshesToDraw=this.current.draw(gl);
		}
		// With no mesh added yet, the last count drawn is returned, which starts at 0.
		return this.numMeshesToDraw;
	}
	
	public void flush() {
		this.current.flush();
	}
	
}
