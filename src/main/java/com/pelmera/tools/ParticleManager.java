/*
 * The Java side of a native particle library. A static block loads the library and checks that it
 * reports the expected version. Effect files are read as text and handed to native code, and
 * drawParticles has native code fill a direct buffer of points, which it draws with OpenGL ES
 * vertex and color arrays. All native instance methods are synchronized on the manager, so calls
 * into the library from different threads run one at a time.
 */
package com.pelmera.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleManager{
	static {
		try {
			String libName="dripFXjni";
			System.loadLibrary(libName);			

			int version=GetLibraryVersion();
			// A version mismatch is thrown into the catch below, so it is only logged and the
			// class still loads.
			if (version != 201405031)
				throw new Exception("Trying to load, but versions are not matching. Found in library: "+version+", Expected in java: "+201405031);			
		} catch (Exception e) {
			new Logger("ParticleManager", "Exception loading Library '"+"dripFXjni"+"':", e);
		}
	}
	
	
	
	
	private Context context=null;
	private FloatBuffer vertexBuffer	=null;
	/**
	 * maxParticles sizes the particle buffers, e.g. 1500 * 28 = 42000 bytes of vertex data.
	 */
	public final int maxParticles=1500;			
	private FloatBuffer renderBuffer		=null;
	private ShortBuffer indexBuffer		=null;
	private ShortBuffer quadIndexBuffer	=null;
	private FloatBuffer uvBuffer			=null;
	private LogOutput logger				=null;
	private float elapsed=0f;
	private PhoneAbilities settings=null;
	
	public ParticleManager(Context newContext, LogOutput log, PhoneAbilities newSettings) {
		context=newContext;
		logger=log;
		settings=newSettings;
		
		//28 bytes (7 floats) per vertex: position xyz and color rgba
		ByteBuffer vbb=ByteBuffer.allocateDirect(maxParticles*28);
        // Direct buffers in native byte order let OpenGL and the native library read the floats in
        // place.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer=vbb.asFloatBuffer();	
        
        // This holds 6 vertices of 6 floats per particle, so 1500 * 36 * 4 = 216000 bytes.
        ByteBuffer vbb3=ByteBuffer.allocateDirect(maxParticles*6*6*4);
        vbb3.order(ByteOrder.nativeOrder());
        renderBuffer=vbb3.asFloatBuffer();
        
        // Six 2-byte indices per particle, 18000 bytes in all.
        ByteBuffer ibb=ByteBuffer.allocateDirect(maxParticles*2*6);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer=ibb.asShortBuffer();
        
        // The next two buffers are sized from 99 instead: 396 shorts here and 693 floats for
        // uvBuffer.
        ByteBuffer ibb2=ByteBuffer.allocateDirect(99*2*4);
        ibb2.order(ByteOrder.nativeOrder());
        quadIndexBuffer=ibb2.asShortBuffer();
        
        ByteBuffer vbb2=ByteBuffer.allocateDirect(99*7*4);
        vbb2.order(ByteOrder.nativeOrder());
        uvBuffer=vbb2.asFloatBuffer();
	}
	
	
	
	/** Loads a particle effect file from a raw resource and returns the effect id, or -1. */
	public int loadEffectFromResource(int fileResourceID) throws IOException {
		InputStream inputStream=context.getResources().openRawResource(fileResourceID);
		String debugFileName=context.getResources().getString(fileResourceID);
		return loadEffectFile(inputStream, debugFileName);
	}
	
	
	/** Loads a particle effect file from a stream and returns the effect id, or -1. */
	public int loadEffectFile(InputStream inputStream, String filename) throws IOException {
		int loadEffectFileId=-1;
		
		// When isSupported(7) is false, the stream is closed and -1 is returned without reading.
		if (settings.isSupported(7)==false) {
			inputStream.close();
			return loadEffectFileId; 
		}
		
		logger.log(2, "ParticleManager.LoadEffectFileFromRes() atempting to load file: "+filename);		

		final int bufferSize=4096;
		StringBuilder fileContents=new StringBuilder();	
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		BufferedReader reader=new BufferedReader(inputStreamReader, bufferSize);
		// Lines are rejoined with \n, and reading stops after the line that takes the text past
		// 5000 characters, so longer files are cut short.
		while (true) {
			String strLine=reader.readLine();
			if (strLine==null)
				break;			
			fileContents.append(strLine).append("\n");
			
			int maxLength=5000;
			if (fileContents.length()>maxLength) {
				break;
			}
		}
		inputStream.close();
			
		String fileText=fileContents.toString();
		logger.log(4, "ParticleManager.LoadEffectFileFromRes() loading file content:\n"+fileText);
		
		loadEffectFileId=LoadEffectFile( fileText, filename );
		logger.log(2, "ParticleManager.LoadEffectFileFromRes() effect load result in id: "+loadEffectFileId);

		
		return loadEffectFileId;
	}
	
	
	public synchronized int drawParticles( GL10 gl ) {
		// Native code writes 7-float records into vertexBuffer and returns how many it wrote.
		int renderableParticlesCount 	= 	GetRenderableParticlesAsNonSizedPointSprites(vertexBuffer);		
		if (renderableParticlesCount > 0) {
			int bufferOffset=0, strideBytes=28;
			// glVertexPointer and glColorPointer read from the buffer's current position, so
			// positions start at float 0 and colors at float 3 of each 28-byte record.
			vertexBuffer.position(bufferOffset);
			gl.glVertexPointer		(
					3,
					gl.GL_FLOAT, 
					strideBytes, 
					vertexBuffer
				);      
			
			//color starts after the 3 position floats
			bufferOffset=3;
			vertexBuffer.position(bufferOffset);
			gl.glColorPointer		(
					4,
					gl.GL_FLOAT, 
					strideBytes, 
					vertexBuffer
				);      
			
			// Draws one point per record, starting at record 0.
			gl.glDrawArrays(gl.GL_POINTS, 
					0,
					renderableParticlesCount
					);
			PhoneAbilities.checkGlError(gl, "ParticleManager.drawNonSizedPointSprites() gl.glDrawArrays. renderableParticlesCount: "+renderableParticlesCount);
		}
		return renderableParticlesCount;
	}
	
	
	
	private synchronized native int LoadEffectFile(String fileText, String fileName);
	
	
	public synchronized native int 	CreateParticleFromPosition(
			  String		particleType
			, float			positionX
			, float			positionY
			, float			positionZ
			, float			velocityX			
			, float			velocityY
			, float			velocityZ			
			, float			colorR
			, float			colorG
			, float			colorB
			, float			colorA
			);
	
	
	public synchronized native int	GetRenderableParticlesAsNonSizedPointSprites(
			FloatBuffer			vbo				//The output buffer
			);
	
	
	public synchronized native int 	StartLoadedEffect(
			  String			keyName
			, float				positionX
			, float				positionY
			, float				positionZ
			, float				velocityX
			, float				velocityY
			, float				velocityZ
			, float				cameraDirectionX
			, float				cameraDirectionY
			, float				cameraDirectionZ
			, float				startLocationWeight
			, float				particleSizeMultiplier
			, float				emitEveryNCalls
			);
	
	
	public synchronized native int 	StartLoadedEffectMoving(
			  String			keyName
			, float				positionX
			, float				positionY
			, float				positionZ
			, float				velocityX
			, float				velocityY
			, float				velocityZ
			, float				cameraDirectionX
			, float				cameraDirectionY
			, float				cameraDirectionZ
			, float				startLocationWeight
			, float				particleSizeMultiplier
			, float				emitEveryNCalls
			, float				customOrignX
			, float				customOrignY
			, float				customOrignZ
			);
	
	
	public synchronized native int 	SetEffectEmitZone(
			  int			particleEffectID
			, float			minX
			, float			maxX
			, float			minY
			, float			maxY
			, float			minZ
			, float			maxZ
			);
	
	
	public synchronized native int UpdateEffects(float secondsPassed) ;
	
	
	//LIBRARY VERSION:
	private synchronized static native int GetLibraryVersion();
}
