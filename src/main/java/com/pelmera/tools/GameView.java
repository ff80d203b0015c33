package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
====================================================
 GameView
 base class to display opengl content on the screen
====================================================
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	//instance data
	public static LogOutput logger=null;
	/**
	 * Static, so every new GameView overwrites this for all instances.
	 */
	public static boolean debugMode=false;
	protected int screenWidth,screenHeight;
	protected float rotationY,rotationX,rotationZ;
	protected boolean opaque=true;
	
	public Activity activity=null;

	public MediaManager mediaManager;
	public PhoneAbilities phoneAbilities;

	public GlyphUploader     textureLoader=null;
	
	protected ParticleManager particles=null;
	
	protected VoxelModel logoMesh=null;
	protected int logoVerticesLeft=-1;
	protected boolean logoMusicStarted=false;

	private FloatBuffer vertexBuffer=null;
	private FloatBuffer colorBuffer=null;
	
	public int state=0; /* states that this gameview knows of. derriving class can use any value for their custom states */
	
	
	//smoothed target tracking
	protected float[] targetDelta=new float[3];
	protected float[] smoothedTarget=new float[3];

	protected boolean resumed=false;
	protected int frameCount=0;
	
	protected boolean paused=false;	
	
	protected GuiMesh background=null;
	
	protected float logoDepth=0.0f;
	private long lastTime=0;
	protected boolean ready=false;
	
	/**
	 * Any exception is logged here, not rethrown, so fields assigned after the failing step stay
	 * null.
	 */
	public GameView(Activity activity,MediaManager mediaManager,LogOutput logOutput, boolean debug)
	{
		super(activity);
		GameView.debugMode=debug;
		
		try
		{
			// Set first because every later step logs through it.
			logger=logOutput;
			this.activity=activity;
			this.mediaManager=mediaManager;

			phoneAbilities=new PhoneAbilities(logger,2);

			//request an alpha channel when not opaque
			if(!opaque)
			{
				// RGBA 8888 with a 16-bit depth buffer and no stencil; GLSurfaceView only accepts
				// a config chooser before setRenderer.
				setEGLConfigChooser(8,8,8,8, 16,0);
			}
			setRenderer(this);
			requestFocus();
			setFocusableInTouchMode(true);

			// Times only the ParticleManager construction below.
			StopWatch time=new StopWatch();
			//load particle manager
			particles=new ParticleManager(this.activity,logger,phoneAbilities);
			logger.log(2,"performance: loading particlemanager library took "+time.elapsedMillis()+" ms.");
			time.reset();

			//set-up buffers for fade-color-cube
			initBuffers();
			
			//set-up scene manager
			textureLoader=new GlyphUploader(this.activity,logger,phoneAbilities,2);
		}
		catch(Exception exception)
		{
			new Logger("GameView::GameView()", "Exception",exception);
		}
	}
	//@p glErrorCode, the error code to be displayed in readable format
	//@return the error code as descriptive as possible	
	private static String glErrorName(int glErrorCode){
		String errorString="";
		switch(glErrorCode){
		case GL10.GL_NO_ERROR:  errorString=glErrorCode+" GL_NO_ERROR";break;
		case GL10.GL_INVALID_ENUM:  errorString=glErrorCode+" GL_INVALID_ENUM";break;
		case GL10.GL_INVALID_VALUE:errorString=glErrorCode+" GL_INVALID_VALUE";break;
		case GL10.GL_INVALID_OPERATION:errorString=glErrorCode+" GL_INVALID_OPERATION";break;
		case GL10.GL_STACK_OVERFLOW:errorString=glErrorCode+" GL_STACK_OVERFLOW";break;
		case GL10.GL_STACK_UNDERFLOW:errorString=glErrorCode+" GL_STACK_UNDERFLOW";break;
		case GL10.GL_OUT_OF_MEMORY:errorString=glErrorCode+" GL_OUT_OF_MEMORY";break;
		default:errorString=glErrorCode+" UNKNOWN error number!";break;			
		}
		return errorString;
	}
	//@p gl, the graphics lib pointer
	//@p op, string the provides additional info where/what op was performed
	public static void checkGlError(GL10 gl, String op)
	{
		int error = 0;
		// Throws on the first pending error; op is put in the message so the failing call can be
		// found.
		while ((error = gl.glGetError()) != GL10.GL_NO_ERROR)
		{
			throw new RuntimeException("OpenGL Error: " + glErrorName(error) + " at:" + op);
		}
	}
	/** @param start - the starting angle
	 * @param end - the angle that should be reached
	 * @param delta - the gradient how we approach the end state
	 * @return the final angle, considering the above mentioned parameters
	 */
	protected float lerpAngle(float start, float end, float delta)
	{
		float result=0.0f;
		if(Math.abs(start-end)<180.0f)
		{
			//normalinterpolation
			result=(1.0f-delta)*start+delta*end;
		}
		else
		{
			//wraparound interpolation
			if(start>end)
			{
				end+=360.0f;
			}
			else
			{
				start+=360.0f;
			}
			// Java's % keeps the sign, so negative inputs would give a negative result.
			result=((1.0f-delta)*start+delta*end)%360.0f;
		}
		return result;
	}
	protected int minOf(int number1,int number2){ return number2<=number1?number2:number1; };
	//@return the angle in a full circle is 0, e.g. 2PI is 0.0
	protected boolean isAngleZero(float angle)
	{
		// Only values within 0.001 of 0 or of +360 count; -360 does not.
		if(Math.abs(angle)<=0.001f || Math.abs(360.0f-angle)<=0.001f)
		{
			return true;
		}
		return false;
	}
	public void onTick(){};
	protected void loadLogo(float size,float positionFactor)
	{
		logoMesh=new VoxelModel();
		// Uniform scale of 6.9 times size, lifted on y by 2.2 times positionFactor.
		logoMesh.setTransform(size*6.9f,size*6.9f,size*6.9f, 0,2.2f*positionFactor,0);
		logoMesh.load(activity,"sproxel_pelmera_logo.cko",true,1.0f);
		// Copied after load, so the count is the loaded mesh's.
		logoVerticesLeft=logoMesh.vertexCount;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){ logger.log(1,"GameView.onActivityResult() was called. Did you forget to overwrite it!?"); };
	/** mark the logo music as started and, unless the music volume is 0, play it
	 * @param musicVolume the saved music volume step
	 * @param song the logo song
	 */
	protected void playLogoMusic(int musicVolume,String song)
	{
		logoMusicStarted=true;
		if(musicVolume>0)
		{
			mediaManager.playStreamedMusic(song,false,1.5f);
		}
	}
	public void openUrl(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	public void onSurfaceCreated(GL10 gl, EGLConfig config){}
	protected void drawFadeOverlay(GL10 gl)
	{
		// At full alpha the black quad would hide everything, so a full clear stands in for
		// drawing it.
		float alpha=1.0f;
		if(alpha>=1.0f)
		{
			//set correct depth values - nesessary if alpha 1.0f is not drawn 
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			return;
		}
		// Depth is cleared and the test turned off so the quad lands on top of the whole scene.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		gl.glDisable(GL10.GL_DEPTH_TEST);						
		if(alpha<0.0f){ alpha=0.0f; }
		int i;
		float[] colors=new float[16];
		for(i=0;i<4;i++)
		{
			colors[i*4+0]=0.0f;
			colors[i*4+1]=0.0f;
			colors[i*4+2]=0.0f;
			colors[i*4+3]=alpha;
		}
		// Rewound before the put and again before glColorPointer, because GL reads from the
		// buffer's current position.
		colorBuffer.position(0);
		colorBuffer.put(colors);
		colorBuffer.position(0);				
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);						
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		gl.glColorPointer(4,GL10.GL_FLOAT,0,colorBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, 4);
		// Restores the state other drawing code expects: texturing and depth test on, blending and
		// arrays off.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);						
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}
	/** @param ZAxis rotation angle around z axis
	 * @param y rotationangle around the y axis
	 * @param x rotationangle around the x axis
	 */
	public void setRotation(float ZAxis,float y,float x)
	{
		// Rotation only follows the input in state -3; each call closes 30% of the gap, with x
		// negated.
		if(state==-3)
		{
			rotationY=this.lerpAngle(rotationY,y,0.3f);
			rotationX=this.lerpAngle(rotationX,-x,0.3f);
			rotationZ=this.lerpAngle(rotationZ,ZAxis,0.3f);
		}
	}
	///@param xyz the current target position; the delta to its smoothed position is kept
	public void trackTarget(float x,float y,float z)
	{
		// Each call moves the smoothed point 15% toward the input. Example: smoothed 0, x 10 gives
		// 1.5 and a delta of 8.5.
		float smoothness=0.85f;

		smoothedTarget[0]=smoothedTarget[0]*smoothness+(1.0f-smoothness)*x;
		smoothedTarget[1]=smoothedTarget[1]*smoothness+(1.0f-smoothness)*y;
		smoothedTarget[2]=smoothedTarget[2]*smoothness+(1.0f-smoothness)*z;

		targetDelta[0]=x-smoothedTarget[0];
		targetDelta[1]=y-smoothedTarget[1];
		targetDelta[2]=z-smoothedTarget[2];
	}
	protected void createLogoParticles()
	{
		logger.log(2,"creating pfx from logo...");
		// Needs loadLogo first; vertices are packed x,y,z triples, and each vertex spawns two fire
		// and two rain particles.
		int i,size=logoMesh.vertexBuffer.capacity()/3;
		for(i=0;i<size;i++)
		{
			float x=logoMesh.vertexBuffer.get(i*3+0);
			// y is flipped for the particle system.
			float y=- logoMesh.vertexBuffer.get(i*3+1);
			float z=logoMesh.vertexBuffer.get(i*3+2);
			//logo effect fire
			particles.CreateParticleFromPosition("logo_effect_fire",x,y,z,logoDepth, 1,1,1,1, 0.05f,0);
			particles.CreateParticleFromPosition("logo_effect_fire",x,y,z,logoDepth, 1,1,1,1, 0.05f,0);
			//logo effect rain
			particles.CreateParticleFromPosition("logo_effect_rain",x,y,z,logoDepth, 1,1,1,1, 0.05f,0);
			particles.CreateParticleFromPosition("logo_effect_rain",x,y,z,logoDepth, 1,1,1,1, 0.05f,0);
		}
	}
	@Override //android.opengl.GLSurfaceView.Renderer
	public void onSurfaceChanged(GL10 gl, int width, int height){}
	protected void initBuffers()
	{
		// A 10 by 20 quad at z=0 in triangle-strip order: bottom-right, bottom-left, top-right,
		// top-left.
		float[] vertices={1*5,-2*5,0, -1*5,-2*5,0, 1*5,2*5,0, -1*5,2*5,0};
		// 12 floats times 4 bytes gives 48 bytes.
		int bytes=vertices.length*4;
		ByteBuffer vertexByteBuffer=ByteBuffer.allocateDirect(bytes);
		// Direct buffers in native byte order are what GL reads for vertex pointers.
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer=vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		//4 vertices with 4 float color components each
		ByteBuffer colorByteBuffer=ByteBuffer.allocateDirect(16*4);
		colorByteBuffer.order(ByteOrder.nativeOrder());
		// Left unfilled; drawFadeOverlay writes the colors every time it draws.
		colorBuffer=colorByteBuffer.asFloatBuffer();
	}
	@Override //android.opengl.GLSurfaceView.Renderer
	public void onDrawFrame(GL10 gl){}
	@Override //android.opengl.GLSurfaceView
	public void onResume()
	{
		super.onResume();
		resumed=true;
	}
	@Override //android.view.SurfaceHolder.Callback
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Logged before super tears the surface down.
		logger.log(1,"Leaving GameView... (GameView.surfaceDestroyed) ======================================= ");
		super.surfaceDestroyed(holder);
	}
}//class::GameView
