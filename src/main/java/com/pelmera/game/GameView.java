/*
 * Runs the game's OpenGL surface: it builds a tree of GUI panels placed at different spots of one
 * world, moves an orthographic camera between them, and switches between a world map and a single
 * puzzle level. Each frame, onDrawFrame first uses shared flags to decide whether to leave a level
 * for the map or open the map's selected level, then draws point-sprite content, the HUD and GUI,
 * and particles, but only while something is changing. Touches and keys become screen fractions
 * and go to the GUI tree first, then to the map or level; a recorded replay can feed touches down
 * the same path. Purchases go through the purchase manager built in the constructor, and both
 * purchase callbacks refresh the related buttons. onSurfaceCreated must run before input is
 * accepted, because it creates the font, builds the GUI and sets ready.
 */
package com.pelmera.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.pelmera.MainActivity;
import com.pelmera.princess_demo.R;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GameView extends com.pelmera.tools.GameView implements com.pelmera.ActivityCallback
{	
	/**
	 * Passed unchanged to the purchase manager in the constructor.
	 */
	private static final int MAX_LEVELS = com.pelmera.tools.PhoneAbilities.getDeviceHash()+1;
	
	/**
	 * Static and public. It is set in setupGui, and refreshLevelHeader redraws it to show which
	 * placement mode the level is in.
	 */
	public static com.pelmera.tools.GuiTextBox placementButton = null;	

	/**
	 * showAdBanner crops a 1024 by 512 region at vertical offset 0 or 512 from one of these two
	 * textures, which gives four banner choices.
	 */
	private static final int[] advertImages = new int[] {
		R.drawable.advertisement_screen_1, 
		R.drawable.advertisement_screen_2};

	/**
	 * This flag, mapMedalsVisible and the background-pattern flag are read from preferences in the
	 * constructor, each defaulting to true.
	 */
	public static boolean mapDecoVisible = true;
	public static boolean mapMedalsVisible = true;
	public static String worldMapFile = "worldmapf.txt";
	
	/**
	 * Preferences file used for every SharedPreferences read and write in this class, including
	 * saved levels and music volume.
	 */
	public static String prefsName = "com.pelmera.princess";
	
	/**
	 * Static row position that setupGui lowers between constructor calls while it fills the
	 * settings and advert panels.
	 */
	static float layoutY = 0;
	public static int stateIdle = 0;
	public static int stateRunning = 1;
	public static int stateDone = 2;
	public static int defaultState = stateIdle;
	/**
	 * Set only by the constructor for demo builds. It picks the package name in
	 * getManifestVersionCode and allows the ad banner in enterMap.
	 */
	public static boolean demoMode = false;
	/**
	 * Pixel position of the previous handled event, used to turn ACTION_MOVE into deltas.
	 */
	private float lastTouchX;
	private float lastTouchY;
	com.pelmera.tools.GuiMeshBatch backgroundLayer = null;		
	GuiRenderer hudRenderer = null;
	GameLevel levelView = null;
	GameMap mapView = null;	
	public com.pelmera.tools.SproxelManager sproxelManager = null;		
	/**
	 * Billing helper built in the constructor. It stays null if anything in that constructor's try
	 * block throws first.
	 */
	MainActivity purchaseManager = null;
	   
	/**
	 * Becomes true at the end of setupGui. updatePurchasedItems does nothing until then.
	 */
	private boolean guiBuilt = false;
	com.pelmera.tools.GuiBase guiRoot = null;	
	float rowSpacing = 0.1f;
	private com.pelmera.tools.GuiTextBox levelTitleButton = null;
	private com.pelmera.tools.GuiTextBox viewScoresButton = null;
	com.pelmera.tools.GuiGroup scoresPanel = null;
	com.pelmera.tools.GuiGroup storyPanel = null;
	com.pelmera.tools.GuiGroup mainPanel = null;	
	private com.pelmera.tools.GuiGroup mainSubPanel = null; 
	com.pelmera.tools.GuiGroup mapPanel = null;
	com.pelmera.tools.GuiGroup settingsPanel = null;
	com.pelmera.tools.GuiGroup aboutPanel = null;
	com.pelmera.tools.GuiGroup learnPanel = null;
	com.pelmera.tools.GuiGroup purchasePanel = null;
	com.pelmera.tools.GuiGroup advertPanel = null; 
	
	private com.pelmera.tools.GuiTextBox adBannerButton = null;
	private com.pelmera.tools.GuiTextBox selectLevelButton = null;
	com.pelmera.tools.GuiTextBox scrollNorthButton = null;
	com.pelmera.tools.GuiTextBox scrollSouthButton = null;
	private com.pelmera.tools.GuiTextBox storyButton = null;
	com.pelmera.tools.GuiTextBox sendMailButton = null;
	private com.pelmera.tools.GuiTextBox solveButton = null;
	private com.pelmera.tools.GuiTextBox resetButton = null;
	private com.pelmera.tools.GuiTextBox startButton = null;		
	com.pelmera.tools.GuiTextBox moreLevelsButton = null;
	private com.pelmera.tools.GuiTextBox buyMoreButton = null;
	private com.pelmera.tools.GuiTextBox purchaseStatusButton = null;
	private com.pelmera.tools.GuiTextBox purchaseSouthButton = null;
	private com.pelmera.tools.GuiTextBox purchaseNorthButton = null;
	com.pelmera.tools.RotatingPointEffect outroButton = null;
	private CanarySpeaker rulesTextTop = null;
	private CanarySpeaker rulesTextBottom = null;
	public com.pelmera.tools.GuiTextBox titleButton = null;	
	private int adIndex = 0;
	
	float scrollMinY = 2.1f;
	float scrollStartY = rowSpacing; 
	float scrollMaxY = 1.85f;	
	com.pelmera.tools.OrthoCamera cameraController = new com.pelmera.tools.OrthoCamera();
	com.pelmera.tools.FontAtlas fontRenderer = null;

	/**
	 * Point size in pixels for sprites and particles, recomputed from the screen size in
	 * onSurfaceChanged.
	 */
	private int pointSpriteSize = 7; 

	/**
	 * Grows by 0.45 on each drawn frame while a finished level wobbles. It is reset to 0 on every
	 * map or level switch.
	 */
	private float wobbleAngle = 0;
	
	/**
	 * First tap after a level is done. onDrawFrame leaves the level once this is set and the level
	 * reports shouldExit.
	 */
	private boolean tapPending = false;
	/**
	 * Second tap after a level is done. It forces a return to the map on the next frame whatever
	 * shouldExit says.
	 */
	private boolean secondTapPending = false;
	boolean backgroundPatternsVisible = true;
	boolean autoShowSubmitScores = true;
	/**
	 * When set, onDrawFrame runs enterMap and then clears it. While set it also blocks the outro.
	 */
	boolean restartRequested = false;
	
	int hintCounter = 0;
	/**
	 * Set by requestBlossomSpawn and consumed on the next drawn frame by spawnBlossoms.
	 */
	private boolean blossomRequested = false;
	
	/**
	 * Time of the last frame in milliseconds. Frame deltas and the fixed 33 ms capture step are
	 * measured from it.
	 */
	private long lastFrameTime = System.currentTimeMillis();
	/**
	 * Exponential moving average of frames per second, logged every 15 seconds.
	 */
	private float averageFps = 0;
	private long lastFpsLogTime = 0;
	private boolean onMap = true;

	/**
	 * Countdown used by tickIdle: frames keep drawing while it is negative. Starting at -2 gives
	 * one drawn frame before idling, unless a redraw is requested.
	 */
	private int idleFrames = -2;
	/**
	 * True while either rules text still animates. It is computed in one drawn frame and read by
	 * the next frame's redraw decision.
	 */
	private boolean animating = true;
	/**
	 * String-array id shown in rulesTextTop, or -1 for no tutorial text.
	 */
	private int tutorialTextsId = -1;
			
	/**
	 * Starts at 0 so the first getNextRulesText call shows page 1.
	 */
	int rulesPage = 0;
	int pageIndex = 0;
	/**
	 * Becomes 1 the first time the outro starts, so enterMap never restarts it.
	 */
	int outroState = 0;
	/**
	 * Particle count from the last drawn frame, reported only in the FPS log.
	 */
	private int particlesDrawn = -1;

	/**
	 * Rotation targets in quarter turns for the state easing in onDrawFrame. These three fields
	 * are private and never reassigned here, so every target is 0.
	 */
	private int targetRotY = 0;
	private int targetRotX = 0;
	private int targetRotZ = 0;
	/**
	 * True while a learn demo replay was started. A touch, or a key inside a level, then cancels
	 * the replay.
	 */
	private boolean tutorialTextShown = false;
	/**
	 * Replay of recorded touches. onDrawFrame feeds its frames into handleTouch until it finishes.
	 */
	private com.pelmera.tools.InputPlayback levelPreview = null;
	private com.pelmera.tools.Dialog helpDialog = null;
	/**
	 * When true, each frame is saved as a screenshot and time advances by a fixed 33 ms.
	 */
	private boolean captureFrame = false;
	/**
	 * True from a press until the touch turns into a pan, edge scroll or zoom. Only releases with
	 * it still set count as field clicks.
	 */
	private boolean touchActive = false;
	/**
	 * Level stats kept by saveLevelState so that restoreLevel can reopen that same level.
	 */
	private MapField pendingLevel = null;

	/**
	 * Sets up billing, the camera, particle effects, saved display settings and the first map.
	 * Everything after the demo check sits in one try block, so a failure leaves the later fields
	 * null and is only logged.
	 */
	public GameView(Activity parent, com.pelmera.tools.MediaManager mediaManager, com.pelmera.tools.LogOutput logOutput, boolean demoBuild) 
	{
		super(parent, mediaManager, logOutput, demoBuild);
		String billingData = "0])[=RNPGL;o6TWa(]Fu$%0(4qZvIxGW2KE%J>JEXF(d,X8aOO,VOa4LQLT`BHKSJV#WZLPGSV&z?f@Q2VZcIN8L;'HAH/=;0U6l@$,[6JI^9y+(Xd'rYy>\\F,%T)R/F'U4JAZ4hZLT#OD/V(X-);iXV9ENSX?)5>p4F&i=:7B8I7k#KEWQrRSNx'Y$zTg/GS!=03\")^*%7\\=r7 BF4_&G,:1,;6MN, *2R9Z&4MZ#G:RYJtW)A[Ic,Q$9$;*U'K3u.f'yVk=pQmZq)^R#I$V?&i4i.'LW-('#IKFX0&$>Bx0&/[EQDd-DCIIV406o@o,FZ^Sk&$6gQ#JK4WRySz=G3!LBO68ZLnO'?N':5!8*UG%]K`XkSM4YShG99W;J@)6\\8&Tg5(5_ItQ,1uY<5w8.+e(rX4>IPM/l;.OB,a0L#V+N2$XD+e(r>+@2QGH\";A;SW WX7?V)&p:n)IIZP%7c&c?_TUF]#>8r>*Gx.-Es1w3b5i/`Dy7y,`CK5XLZ+jGjWKKv+U#t)KUl,\"$oH3>%:rGw'iNH&v@w's)u%7,e=CQ#,aGKEz*P5OIG0y@a7r'P.t9HC`,u=c#G1bCd>Y,VWQNVTzI(*RQk4VGX>0.0IsYN-Z)jAU??9SZvCu>_OL+M*t5$;)Iv-\\TG%c'sS:<)Iw3jT[9tMzWvZv>i7`CH$!+]9R0i.Z<zE<X#Ee2N#I#E8TOPGMB%0&<uF*:fD&:#6b0N2kU-0w+)ME='Z$'@)b/p*HZ1WN.,=VL62_'u=iCe<fI[VM(LM`.QIT";
		String title = "Princess Nuriko";
		// Demo builds get their own billing string and title, turn debugMode off and set the
		// static demoMode flag.
		if(demoBuild)
		{
			billingData = "0])[=RNPGL;o6TWa(]Fu$%0(4qZvIxGb2=E!J=JQXQ(c,N8TOD,FOb4VQ\\T_BMKSJV#TZXP]SG&l?X@R2QZcIN8O;vH6H0=E0b6w@4,Z6@IN9z+.XV'nY >\\F,%T)R/F'U4JAZ4hZLT#OD/V(X-);iXa97NOX>)A> 4E&_=-77897l#UEgQqRXNx'Y$wTs/]Sm=\"3o)_* 7\\=r7#B:4T&H,D19;AM^,z*(R)Z'4SZpG6R[JtW)A[Ic,Q$9$;*U'K3u.f'yVk=pQmZq)iRpI V>&u4t.&LM-v'sI;FY00$NBw0+/[EQDa-PC_IG4\"6a@p,AZ^Sk&'6[QsJL4aR+S*=W3 L8O&8[LtOt?J'<5!8*UG%]K`XkSM4YShG99W;J@)6\\8&Tg535QIpQ+1&YG5v8$+X(gX$>JPW/!;-OG,a0L#S+Z2:X5+W(d>,@-QGH\";D;GWpWY7IV6& :#)HIPPp7d&i?QTQF_#>8r>*Gx.-Es1w3b5i/`Dy7y,`CK5XLZ+uG\\WGKu+a#$)JUb,p$dH#>&:!G,'hNM&v@w'p)&%M,V=5Qp,bGFEz*P5RI;0n@b7!'].$9XC_,k=S#H1hCV>U,XWQNVTzI(*RQk4VGX>0.0IsYN-Z)jAU??9^ZhCq>^OX+X*s5u;wIk-LTH%m'(S9<.Iw3jTX9%M5WgZh>[7aCC$!+]9U0].O< EFX0Ep2^#H#;8DOQGSBr0\"<wF*:fD&:#6b0N2kU-0w+)ME='Z$'@)b/p*SZ#WJ.+=bLA2^'k=\\CZ<VI\\VW(\\M_.VIT";
			title = "Princess Nuriko Demo";
			debugMode = false;
			demoMode = true;
		}
		// Any exception here is only logged, so purchaseManager, sproxelManager and mapView can stay
		// null.
		try
		{
		  // Product ids for the two level packs. The same strings are checked through isPurchased
		  // throughout this class.
		  String[] paidLevels = new String[] { "princess_levels1", "princess_levels2" };
		  String[] payloadMap = new String[] {  };

          purchaseManager = new MainActivity(
      		  parent,
    		  this,
    		  logger,
    		  billingData,
    		  paidLevels, 
    		  payloadMap,
    		  MAX_LEVELS,
    		  title);
		  // A world view 8 units wide and 14.2 tall, the same size as each GUI panel and as the
		  // map and level built below.
		  cameraController.setScale(8, 14.2f);  		  
		  cameraController.setView(0, 42.6f, 0, 30.4f);
	
		  // Effects are loaded here once. Later code starts them by name, for example
		  // cherry_blossoms in spawnBlossoms and effect_outro in startOutroEffect.
		  particles.loadEffectFromResource(R.drawable.effect_cherry_blossoms);
		  particles.loadEffectFromResource(R.drawable.logo_effect_fire);
		  particles.loadEffectFromResource(R.drawable.logo_effect_rain);
		  particles.loadEffectFromResource(R.drawable.effect_outro);
		  
		  SharedPreferences settings = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		  // Music volume defaults to 1 when no preference is saved. onDrawFrame repeats this call
		  // if logo music has not started.
		  playLogoMusic(settings.getInt("MusicVolume", 1), getResources().getString(R.string.music_logo_sound) );						
		  hudRenderer = new GuiRenderer(logger, phoneAbilities);
		  backgroundPatternsVisible = settings.getBoolean("BackgroundPatternsVisible", true);
		  mapDecoVisible = settings.getBoolean("MapDecoVisible", true);
		  mapMedalsVisible = settings.getBoolean("MapMedalsVisible", true);
		  autoShowSubmitScores = settings.getBoolean("AutoShowSubmitScores", true);				  
		  sproxelManager = new com.pelmera.tools.SproxelManager(logger, activity);
		  // The final null means the map opens with no previously played level chosen.
		  mapView = new GameMap(logger, phoneAbilities, activity, hudRenderer, mediaManager, sproxelManager, worldMapFile, 8,  14.2f, null);	  
		}
		catch(Exception ex)
		{
		  new com.pelmera.tools.Logger("GameView::GameView()", "Exception", ex);
		}
	}

	/**
	 * Starts a recorded touch replay of the given bonus level. onDrawFrame feeds it into
	 * handleTouch, and it does nothing until the constructor has created mapView.
	 */
	void startLearnDemo(int level)
	{	
		if(mapView != null)	
		{		
			// Moves the camera back to the origin, where the map and level are drawn, so the
			// replayed touches land on the field.
			cameraController.snapTo(0, 0);	
			String levelName = mapView.selectBonusLevel(level)+".watch";
			// The replay file is "level/" plus the bonus level name plus ".watch". It is timed
			// against logoDepth and the current screen size.
			levelPreview = new com.pelmera.tools.InputPlayback(activity, "level/"+levelName, logoDepth, this.screenWidth, this.screenHeight);
			// Marks the replay as a tutorial, so the next real touch, or key in a level, stops it.
			tutorialTextShown = true;
		}
	}

	/**
	 * Shared by real touches and replayed ones. Positions arrive in pixels with y pointing down
	 * and are turned into screen fractions before they reach the GUI, map or level.
	 */
	private boolean handleTouch(float touchX, float touchY, int action)
	{
		try
		{			
		// In state -3 the first touch only moves the state to -2 and plays a sound; nothing else
		// sees the touch.
		if(state == -3)
		{					
		  state = -2;
		  mediaManager.playSound(getResources().getString(R.string.sound_3d_disabled));							  
		}
		else
		{						
			// Example: a touch at (540, 480) on a 1080 by 1920 screen becomes x = 0.5 and y = 1 -
			// 0.25 = 0.75, so y grows upward.
			float x = touchX / this.screenWidth;
			float y = 1.0f - touchY / this.screenHeight;
			
			//second pointer down
			if(action == MotionEvent.ACTION_POINTER_2_DOWN)
			{
				if(levelView != null && levelView.isScalable())
				  touchActive = levelView.toggleZoom();
			}
			else if(action == MotionEvent.ACTION_DOWN)
			{
				touchActive = true;
				boolean handled = false;							
				
				// The GUI tree sees the press first. If it takes it, edge panning is skipped.
				if(guiRoot != null)								
				  handled = this.guiRoot.touchDown(x, y);
									
				// Edge panning works only on the map, when the GUI did not take the press and
				// debug mode is off. Clearing touchActive keeps the release from also clicking a
				// field.
				if(mapView != null && !handled && !debugMode)
				{
				  //touching the left or right screen edge pans the map
				  if(x < 0.10f)
				  {
					mapView.scrollBy(0.35f, 0);										
				    touchActive = false;
				  }
				  else if(x > 0.90f)
				  {
				   mapView.scrollBy(-0.35f, 0);					
				   touchActive = false;
				  }
				}
			}
				
			// Moves shorter than 10 pixels, counted as |dx| + |dy|, are ignored, so small finger
			// jitter neither pans nor cancels a click.
			if (action == MotionEvent.ACTION_MOVE)
			{
				float dx = touchX - lastTouchX;
				float dy = touchY - lastTouchY;
				
				//misclick avoidance
				if( (Math.abs(dx)+ Math.abs(dy)) > 10)
				{
					if(mapView != null && !debugMode)
					{
					  // Horizontal only. For example, dragging 108 pixels on a 1080-pixel screen
					  // scrolls the map by 0.1, and vertical drag is dropped.
					  mapView.scrollBy(dx / screenWidth, 0);				
					  touchActive = false;
					}
					
					if(levelView != null && levelView.isScalable() && levelView.isZoomed())
					{
					  // dy is negated because screen pixels grow downward while world y grows
					  // upward.
					  levelView.scrollBy(dx / screenWidth, dy / screenHeight * -1.0f);
					  touchActive = false;
					}
				}
			}
			
			if (action == MotionEvent.ACTION_UP)
			{
				// Once a level is done, releases only count taps: the first sets tapPending and
				// any later one sets secondTapPending, and onDrawFrame acts on them.
				if(levelView != null && levelView.isDone())
				{
					if(!tapPending)
						tapPending = true;
					else
						secondTapPending = true;									
				}
				else if(guiRoot.touchUp(x, y))
				{
					// A release the GUI tree consumed only plays the button sound and reaches no
					// field.
					mediaManager.playSound(getResources().getString(R.string.sound_gui_button));					
				}
				else if(cameraController.getTarget().y == 0 && touchActive)
				{
					// Field clicks need the camera target on the origin row and a touch that did
					// not turn into a pan or zoom.
					if(mapView != null)
						mapView.fieldClick(x, y-0.03521127f);
					else if(levelView != null)
					{
						// Map and level each get their own small downward shift of y before hit
						// testing.
						levelView.fieldClick(x, y-0.028169015f);
						// If this click finished the level, the map panel is told to skip its
						// parent, as onKeyDown also does.
						if(levelView.isDone())
					       mapPanel.setSkipParent(true);
					}						
				}
				else if(Math.abs(cameraController.getTarget().y + 2.28f) < 0.1f && touchActive)
				{						
					// A plain tap while the camera target is within 0.1 of y = -2.28 brings the
					// camera back to the origin.
					cameraController.snapTo(0,0);											
				}
				
				// Every release ends the touch, whichever branch handled it.
				touchActive = false;
			}						
			
			// Stored for every action outside state -3, so the next move delta starts from this
			// event.
			lastTouchX = touchX;
			lastTouchY = touchY;
		}
		}
		catch (Exception ex)
		{
		  new com.pelmera.tools.Logger("GameView::onTouchEvent()", "Exception", ex);							  
		}
		// Always returns true, so every touch is consumed, including ones that threw and were only
		// logged.
		return true;
	}

	/**
	 * Keeps drawing for a while after the last change. A reset sets -20, then each call without a
	 * reset counts up, and the method returns true while the count is still negative. So one
	 * redraw request gives 20 drawn frames: -20 on the reset call, then -19 up to -1, and idling
	 * starts at 0.
	 */
	private boolean tickIdle(boolean reset)
	{
		if(reset)
			idleFrames = -20;
		else if(idleFrames < 0)
			idleFrames++;
		
		boolean idleTickShouldRun = false;
		if(idleFrames < 0)
			idleTickShouldRun = true;
		
		return idleTickShouldRun;
	}
	
	/**
	 * Refuses to buy when the manager reports an error or the product is already owned. Either
	 * case is shown in the status box and as a long toast.
	 */
	void handlePurchase(String sku)
	{
		String message = purchaseManager.getErrorMessage();
		if(message != null)
		{
			this.purchaseStatusButton.appendText(message+"\n");
			Toast.makeText(activity, message, Toast.LENGTH_LONG ).show();						
		}
		else if(purchaseManager.isPurchased(sku))
		{
			message = "No need to click buy again, you bought it already. Thanks!";
			this.purchaseStatusButton.appendText(message+"\n");
			Toast.makeText(activity,message, Toast.LENGTH_LONG ).show();						
		}
		else
		{
			// A false result from purchase leads to the "Starting purchase." message along with
			// the manager's log.
			if(!purchaseManager.purchase(activity, sku))
			{
				showPurchaseMessage("Starting purchase.");
			}	
		}
	}									

	/**
	 * Uploads every texture this class binds by resource id. onDrawFrame uses
	 * texture_splotch_no_alpha for sprites and particles and texture_gui for the GUI. The load
	 * time is logged at level 1.
	 */
	private void loadTextures(GL10 gl)
	{
		com.pelmera.tools.StopWatch watch = new com.pelmera.tools.StopWatch();
		boolean opaque = this.opaque;
		
		textureLoader.loadTexture(gl, R.drawable.texture_splotch_no_alpha, false, false, opaque, 1);		
		
		textureLoader.loadTexture(gl, advertImages[0], false, false, opaque, 1);
		textureLoader.loadTexture(gl, advertImages[1], false, false, opaque, 1);
		
		textureLoader.loadTexture(gl, R.drawable.texture_purchase, false, false, opaque, 1);
		textureLoader.loadTexture(gl, R.drawable.texture_gui, true, true, opaque, 1);	
		
		logger.log(1, "performance: loading textures took "+watch.elapsedMillis() ); 
	}
	
	/**
	 * Advances the level's school timer by this frame's time. It returns true only when that call
	 * reports the goal reached, and then rewrites the start button text with the exercise stats.
	 * With no level, or a finished one, it returns false.
	 */
	private boolean updateExercise(float millisPassed)
	{
		boolean exerciseGoalReached = false;
		if(levelView != null)
		{
			if(!levelView.isDone())
			{
				// advanceSchoolTime takes seconds. The text it builds shows the exercise as n/5
				// with the current, best and average times.
				exerciseGoalReached = levelView.advanceSchoolTime(millisPassed/1000f);
				if(exerciseGoalReached)
				{
					String msg = "Excercise: "+levelView.getExerciseNumber()+"/5";
					String time = com.pelmera.tools.RandomUtil.formatTime((int)levelView.stats.getSchoolTime(), true);
					msg = msg + "\n Time: "+time;
					String bestTime = com.pelmera.tools.RandomUtil.formatTime(levelView.stats.bestSchoolTime ,true);
					msg = msg + "\n Best: "+bestTime;
					String avg = com.pelmera.tools.RandomUtil.formatTime(levelView.stats.getAverageSchoolTime(),true);
					msg = msg + "\n Average: "+avg;
					startButton.setText(msg);
				}
			}
		}	
		return exerciseGoalReached;
	}
	
	/**
	 * Appends the purchase manager's log to the status box when that exists, then lets the manager
	 * show the message. Any exception is logged and dropped.
	 */
	private void showPurchaseMessage(String txt)
	{		
		try
		{
			logger.log(1, "showPurchaseMessages: "+txt);				
			if(purchaseManager != null)
			{	
				if(purchaseStatusButton != null)
					purchaseStatusButton.appendText(purchaseManager.getLog(true));
				purchaseManager.showMessages((Context) activity, txt);
			}
		}
		catch(Exception ex)
		{
			new com.pelmera.tools.Logger("GameViewPrincess", "showPurchaseMessages", ex);	
		}
	}
	
	/**
	 * Builds glyphs for letters, digits and common punctuation ahead of time and logs the time
	 * taken. It needs fontRenderer, which onSurfaceCreated creates first.
	 */
	private void precreateFont(GL10 gl)
	{
	    com.pelmera.tools.StopWatch watch = new com.pelmera.tools.StopWatch();
	    fontRenderer.preload(gl, " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,;.:!%()?");
        logger.log(1, "performance: precreate font glyphs took "+watch.elapsedMillis()); 		
	}

	/**
	 * Cycles through five rules pages and returns one page as text. Example: with rulesPage at 5
	 * the next call makes it 6, which wraps to 1, so tutorial_level1_texts is used.
	 */
	final String getNextRulesText()
	{
		rulesPage++;
		if(rulesPage > 5)
			rulesPage = 1;
		// Page 1 uses this default id because the switch has no case 1.
		int id = R.array.tutorial_level1_texts;
		
		switch(rulesPage)
		{
		case 2:
			id = R.array.tutorial_level2_texts;
			break;
		case 3:
			id = R.array.tutorial_level3_texts;
			break;
		case 4:
			id = R.array.tutorial_level4_texts;
			break;
		case 5:
			id = R.array.tutorial_level5_texts;
			break;
		case 6:
			id = R.array.tutorial_level6_texts;
			break;
		case 7:
			id = R.array.tutorial_level7_texts;
			break;
		}		
		String tempArr[];
		tempArr = getResources().getStringArray(id);
		// Header such as "Rules (3 of 5)". Only array entries starting with the section sign are
		// added, each as a bullet with the sign removed.
		String res = "Rules ("+rulesPage+" of 5)\n\n";
		for(int i=0; i < tempArr.length; i++)
		{
			//only lines marked as rules are listed
			if( tempArr[i].startsWith("\u00a7"))
			      res += "* "+tempArr[i].substring(1)+"\n\n";
		}
		
		// Only the last page gets the closing text appended.
		if(rulesPage==5)
			res += "\n\n"+getResources().getString(R.string.rules_last_text);
		
		return res;
	}

	/**
	 * Only sets a flag. onDrawFrame starts the effect on its next drawn frame.
	 */
	final void requestBlossomSpawn()
    {
    	blossomRequested  = true;
    }
	
	/**
	 * Clears the request first, so one request starts one effect.
	 */
	private void spawnBlossoms()
	{
	  blossomRequested = false;
	  // Math.random()*0.5 - 0.25 gives a jitter in [-0.25, 0.25). For example, 0.9 gives x = -3.20
	  // + 0.45 - 0.25 = -3.0.
	  float x = -3.20f + (float)Math.random()*0.5f - 0.25f;
	  float y = -5.68f + (float)Math.random()*0.5f - 0.25f;
	  particles.StartLoadedEffectMoving("cherry_blossoms", x, y, 0f, logoDepth, 1.75f, 0, 0, 1, 1, 1, 1, 0.05f, 0, -9999.9f, -9999.9f);
	}
	
	/**
	 * Starts the outro particles inside the outro button's box and logs the effect id returned by
	 * the particle system.
	 */
	final void startOutroEffect()
	{
	  com.pelmera.tools.Point3 zero = outroButton.getMinCorner();
	  com.pelmera.tools.Point3 end = outroButton.getMaxCorner();
	  // The start point is 2 units in from the button's min corner, with y negated into particle
	  // space.
	  int effectId = particles.StartLoadedEffect("effect_outro", zero.x+2f, (-zero.y)-2f, 0f, logoDepth, 1f, 1, 1, 1, 0.05f, 0, -9999.9f, -9999.9f);
	  // The emit zone spans the button width less 4, and 0.6 of its height. Example: min (0, 10)
	  // and max (8, 2) give a start at (2, -12) and a 4 by 4.8 zone.
	  particles.SetEffectEmitZone(effectId, 0, 0, 0, end.x-zero.x-4f, (zero.y-end.y)*0.6f, 0);
	  logger.log(2, "effect start result: "+effectId);	  
	}

	/**
	 * Builds the whole GUI tree. Each panel is an 8 by 14.2 group at its own world position, and
	 * the camera moves between them. It needs fontRenderer, and it calls updatePurchasedItems once
	 * everything exists.
	 */
	private void setupGui()
	{
		try
		{
		  // Passed to every panel and text box below. While it is null, reloadState and
		  // onDrawFrame skip flushing and drawing it.
		  backgroundLayer = null;	
		  guiRoot = new com.pelmera.tools.GuiBase();
		  guiRoot.setForceVisible(true);
		  
		  // Both rules text boxes start disabled. updateTutorialTexts and the level, which
		  // receives them in its constructor and through setViews, decide when they show.
		  rulesTextTop = new CanarySpeaker(false,
					mediaManager,
					activity,
					logger,
					phoneAbilities,
					512,
					0.2f,
					this.fontRenderer,
					false,
					backgroundLayer,
					guiRoot,
					-3.9f, 3.5f, 7.8f, 3.35f, 10.5f, 0.6f);	
		  
		  rulesTextTop.setEnabled(false);
		  guiRoot.addChild(rulesTextTop);

		  rulesTextBottom = new CanarySpeaker(true,
					mediaManager,
					activity,
					logger,
					phoneAbilities,
					512,
					0.2f,
					this.fontRenderer,
					false,
					backgroundLayer,
					guiRoot,
					-3.9f, 4.5f, 7.8f, 2.35f, 10.5f, 0.8f);	
		  
		  rulesTextBottom.setEnabled(false);
		  guiRoot.addChild(rulesTextBottom);
	
		  guiRoot.addChild(new ScrollLogoButton(this));
		  
		  guiRoot.addChild(new WhatsNewButton(this));
		  
		  // The story panel sits at y 8.1, directly above the main panel's top edge at -7.1 +
		  // 14.2.
		  storyPanel = new com.pelmera.tools.GuiGroup(logger, 
		    phoneAbilities,
		    512,
		    backgroundLayer,
		    guiRoot, 
		    -4,
		    8.1f,
		    8,
		    14.2f,
		    0.5f,
		    0.6f,
		    false);
		  
		  guiRoot.addChild(storyPanel);	
		  
		  sendMailButton = new SendMailButton(this, storyPanel, 0.1f, 0.1f, false);
		  storyPanel.addChild(sendMailButton);
		  
		  moreLevelsButton = new MoreLevelsButton(this);
		  storyPanel.addChild(moreLevelsButton);
		  
		  outroButton = new CreditsButton(this);	  
		  storyPanel.addChild(outroButton);
			  
		  storyButton = new ScrollStoryButton(this);
		  storyPanel.addChild(storyButton);
			  
		  ////////
		  //MAP SCREEN GUI
		  ////////
		  
		 mapPanel = new com.pelmera.tools.GuiGroup(logger, 
		  phoneAbilities,
		  512,
		  backgroundLayer,
		  guiRoot, 
		  -4f,
		  -7.1f,
		  8f,
		  14.2f,
		  0.5f,
		  0.6f,
		  false);
		 
		 // Holds the in-level buttons and starts disabled. updateButtonVisibility enables it only
		 // while a level is open.
		 mapPanel.setEnabled(false);
		 guiRoot.addChild(mapPanel);	
		 
		 mapPanel.addChild(new MapScrollButton(this));
		 
		 resetButton = new ResetButton(this);
		 mapPanel.addChild(resetButton);
		 
		 solveButton = new SolveButton(this);
		 mapPanel.addChild(solveButton);			 
		 
		 // Initial image region at x 0 of texture_gui. refreshLevelHeader switches it between x 0
		 // and x 87 by note mode.
		 placementButton = new PlacementButton(this);
		 placementButton.drawImage(0, 148f, 85f, 61f, true, new com.pelmera.tools.Color(1f, 1f, 1f, 1f));
		 mapPanel.addChild(placementButton);

		 startButton = new StartButton(this);
		 mapPanel.addChild(startButton);
		  
		  // Occupies the same rectangle as mapPanel. onMap decides which of the two is enabled.
		  mainPanel = new com.pelmera.tools.GuiGroup(logger, 
		    phoneAbilities,
		    512,
		    backgroundLayer,
		    guiRoot, 
		    -4,
		    -7.1f,
		    8,
		    14.2f,
		    0.5f,
		    0.6f,
		    false);
		  guiRoot.addChild(mainPanel);		  
	
		  // An 8 by 4.118 strip inside the main panel. onSurfaceChanged skins it at 0.29 of the
		  // screen height using the main panel's style index.
		  mainSubPanel = new com.pelmera.tools.GuiGroup(logger, 
		    phoneAbilities,
		    512,
		    backgroundLayer,
		    mainPanel, 
		    0,
		    -2.84f,
		    8,
		    4.118f,
		    0.5f,
		    1f,
		    false);
		  mainPanel.addChild(mainSubPanel);			  
		  /////////////////////////////////////////////
		  //TITLE
		  /////////////////////////////////////////////
		  titleButton = new TitleButton(this);		  			  
		  mainPanel.addChild(titleButton);			  
		  
		  float subTitleY = 12.049999f;
		  final float titleSize = 1f;
		  com.pelmera.tools.GuiTextBox subtitle1 = new com.pelmera.tools.GuiTextBox(logger, 
		    phoneAbilities,
		    512,
		    fontRenderer,
		    true,
		    backgroundLayer,
		    mainPanel, 
		    0.1f,
		    subTitleY,
		    7.65f,
		    titleSize,
		    0.5f,
		    1,
		    false);
		   subtitle1.addLine(getResources().getString(R.string.sub_title));
		   subtitle1.setInteractive(false);
		  mainPanel.addChild(subtitle1);
			  
		  // In debug mode the demo subtitle and a buy button replace the scroll north and south
		  // buttons, so those two are created only when debug mode is off.
		  if(debugMode)
		  {
			  com.pelmera.tools.GuiTextBox subtitle2 = new com.pelmera.tools.GuiTextBox(logger, 
			    phoneAbilities,
			    512,
			    fontRenderer,
			    true,
			    backgroundLayer,
			    mainPanel, 
			    0f,
			    11.1f,
			    8,
			    titleSize,
			    0.5f,
			    1,
			    false);
		   subtitle2.addLine(getResources().getString(R.string.sub_title_demo));
		   subtitle2.setInteractive(false);
		   mainPanel.addChild(subtitle2);
		   
			 mainPanel.addChild(new BuyButton(this)); 
		  }
		  else
		  {
			  scrollNorthButton = new ScrollNorthButton(this);
			  mainPanel.addChild(scrollNorthButton);
			  
			  scrollSouthButton = new ScrollSouthButton(this);
			  mainPanel.addChild(scrollSouthButton);			  
		  }

		  /////////////////////
		  //SELECT AREA control
		  /////////////////////
		  
		  float selectLevelY = 1.1f;
		  // In debug mode the label moves up to y 10.
		  if(debugMode)
			  selectLevelY = 10;
		  final float selectLevelSize = 1f;
		  selectLevelButton = new com.pelmera.tools.GuiTextBox(logger, 
		    phoneAbilities,
		    512,
		    fontRenderer,
		    true,
		    backgroundLayer,
		    mainPanel, 0, selectLevelY,
		    7.75f,
		    selectLevelSize,
		    0.5f,
		    1,
		    false);
		  
		  selectLevelButton.addLine(getResources().getString(R.string.button_label_select_level));
		  selectLevelButton.setInteractive(false);		  
		  mainPanel.addChild(selectLevelButton);
		  
		  // rowSpacing and the scroll values are changed between the following constructor calls,
		  // so their order matters.
		  rowSpacing = 0.1f;
		  
		  mainPanel.addChild(new MenuButton(this));
		  
		  scrollMinY = 2.1f;
		  scrollStartY = rowSpacing;
		  scrollMaxY = 2.0f;
		  
		  if(!debugMode)
		    mainPanel.addChild(new ShowScoresButton(this));
		  
		  mainPanel.addChild(new Button3D(this, 0.5f, -3.8f, 2.05f));
		  mapPanel.addChild(new Button3D(this, 10.5f, -3.2f, 1.45f));
		  mainPanel.addChild(new ScrollPageButton(this, 6.35f, rowSpacing, 1.55f, 1.0f, R.string.button_label_scroll_main_learn));
		  if(debugMode)
		    mainPanel.addChild(new ScrollPageButton(this, 0.4f, 3.2f, 7.2f, 1.2f, R.string.button_label_scroll_main_learn_demo));
		  
		  // Each step of 1.1 moves the next buttons down one row.
		  rowSpacing -= 1.1f;
		  if(!debugMode)
		  {
			  scrollMinY = 0.1f;
			  scrollStartY = rowSpacing;
			  scrollMaxY = 2.5f;
		  }
		  mainPanel.addChild(new ScrollMainSettingsButton(this));
		  if(!debugMode)
		  {
			  buyMoreButton = new BuyMoreButton(this);
			  mainPanel.addChild(buyMoreButton);
			  rowSpacing -= 1.1f;
		  }
		  mainPanel.addChild(new MenuButton(this));
		  mainPanel.addChild(new MoreGamesButton(this));
		  mainPanel.addChild(new ScrollCreditsButton(this));
		  
		  // The scores panel exists only outside debug mode. updateMapTitle needs
		  // levelTitleButton, so it is called only after that button exists.
		  if(!debugMode)
		  {
			  scoresPanel = new com.pelmera.tools.GuiGroup(logger, 
			    phoneAbilities,
				512,
				backgroundLayer,
				guiRoot, 
				-3.76f,
				-5.68f,
				7.52f,
				7.1f,
				10.5f,	
				0.90000004f,
				true);
			  guiRoot.addChild(scoresPanel);
			  scoresPanel.setEnabled(false);
			  levelTitleButton = new LevelTitleButton(this);
			  scoresPanel.addChild(levelTitleButton);
			  updateMapTitle();
			  viewScoresButton = new ViewScoresButton(this);
			  scoresPanel.addChild(viewScoresButton);
			  scoresPanel.addChild(new SubmitScoresButton(this));
			  scoresPanel.addChild(new ScoresBackButton(this));
		  }
				  
		//////////////////////////////
		//CREDITS
		/////////////////////////////
		settingsPanel = new com.pelmera.tools.GuiGroup(logger, phoneAbilities, 512, backgroundLayer, guiRoot, -4.00f, -24.3f, 8, 14.2f, 0.5f, 0.6f, false);
		// The settings panel sits at y -24.3, 17.2 below the main panel. The about and purchase
		// panels follow 15.2 apart at -39.5 and -54.7.
		guiRoot.addChild(settingsPanel);
		settingsPanel.addChild(new ScrollSettingsBottomButton(this));
		// Rows fall by 1.1 from 12: 10.9, 9.8, 8.7, 7.6, 6.5, then 4.9 for the auto-show row
		// outside debug mode. The difficulty row gets 0.1.
		layoutY = 12f;
		settingsPanel.addChild(new SoundVolumeButton(this));
		layoutY -= 1.1f;
		settingsPanel.addChild(new MusicSettingsButton(this));
		layoutY -= 1.1f;
		settingsPanel.addChild(new ResetLevelsButton(this));
		layoutY -= 1.1f;
		settingsPanel.addChild(new DisplayToggleButton(this, "BackgroundPatternsVisible", R.array.button_label_background_patterns));
		layoutY -= 1.1f;
		settingsPanel.addChild(new DisplayToggleButton(this, "MapDecoVisible", R.array.button_label_map_decorations));
		layoutY -= 1.1f;
		settingsPanel.addChild(new DisplayToggleButton(this, "MapMedalsVisible", R.array.button_label_map_medals));
		if(!debugMode)
		{
			layoutY -= 1.6f;
			settingsPanel.addChild(new AutoShowScoresButton(this));
		}
		
		layoutY = 0.1f;
		settingsPanel.addChild(new DifficultyButton(this));
		//////////////////////////////
	   //ABOUT
	   /////////////////////////////	  
	   
	   aboutPanel = new com.pelmera.tools.GuiGroup(logger, phoneAbilities, 512, backgroundLayer, guiRoot, -4f, -39.5f, 8, 14.2f, 0.5f, 0.6f, false);
	   // Credits and a link, reached by the camera at y -39.5.
	   guiRoot.addChild(aboutPanel);
	   
	   aboutPanel.addChild(new CreditsButton2(this));
	   aboutPanel.addChild(new ScrollSettingsButton(this));
	   aboutPanel.addChild(new CreditsLinkButton(this));
	   
	   //////////////////////////////////////////
		  //AD DOWNLOAD PAGE
		  ////////////////////////////////////
	   
	   advertPanel = new com.pelmera.tools.GuiGroup(logger, 
		    phoneAbilities,
		    512,
		    backgroundLayer,
		    guiRoot, 
		    -13,
		    -7.1f,
		    8,
		    14.2f,
		    0.5f,
		    0.6f,
		    false);
		  
		// Shares the main panel's y but sits at x -13, beside it. enterMap snaps the camera there
		// for demo players who own no pack.
		guiRoot.addChild(advertPanel);
		
		layoutY = 12.7f;
		 com.pelmera.tools.GuiTextBox advertTitle = new com.pelmera.tools.GuiTextBox(logger, 
		    phoneAbilities,
		    512,
		    fontRenderer,
		    true,
		    backgroundLayer,
		    advertPanel, 
		    0f,
		    layoutY,
		    7.75f,
		    selectLevelSize,
		    0.5f,
		    1,
		    false);
		  
		  advertTitle.addLine(getResources().getString(R.string.button_label_advertisement_about));
		  advertTitle.setInteractive(false);		  
		  advertPanel.addChild(advertTitle);
		  
		  // The advert rows step from 12.7 to 8.2, 7.0, 5.2, 4.1 and 2.7 between constructor
		  // calls.
		  layoutY -= 4.5f;
		  adBannerButton = new PlayButton(this);
		  advertPanel.addChild(adBannerButton);			  
		  
		  layoutY -= 1.2f;
		  advertPanel.addChild(new AdDownloadButton(this));
		  
		  layoutY -= 1.8f;
		  com.pelmera.tools.GuiTextBox removeTitle = new com.pelmera.tools.GuiTextBox(logger, 
				    phoneAbilities,
				    512,
				    fontRenderer,
				    true,
				    backgroundLayer,
				    advertPanel, 
				    0f,
				    layoutY,
				    7.75f,
				    selectLevelSize,
				    0.5f,
				    1,
				    false);
				  
				  removeTitle.addLine(getResources().getString(R.string.button_label_advertisement_remove));
				  removeTitle.setInteractive(false);		  
				  advertPanel.addChild(removeTitle);
		  layoutY -= 1.1f;		  		  
		  advertPanel.addChild(new BuyFullButton(this));
		  layoutY -= 1.4f;
		  advertPanel.addChild(new ContinueAdButton(this));
		  advertPanel.addChild(new BuyLevelsButton(this));
		 
		  //////////////////////////////
		  //LEARN
		  /////////////////////////////
		  learnPanel = new com.pelmera.tools.GuiGroup(logger, phoneAbilities, 512, backgroundLayer, guiRoot, 5f, -7.1f, 8, 14.2f, 0.5f, 0.6f, false);
			// Placed at x 5, to the right of the main panel, at the same height.
			guiRoot.addChild(learnPanel);
			
			com.pelmera.tools.GuiTextBox subtitle = new com.pelmera.tools.GuiTextBox(logger, 
					    phoneAbilities,
					    512,
					    fontRenderer,
					    true,
					    backgroundLayer,
					    learnPanel, 
					    0.0f,
					    13.099999f,
					    7.75f,
					    selectLevelSize,
					    0.5f,
					    1,
					    false);
					  subtitle.addLine(getResources().getString(R.string.button_label_learn_about));
					  subtitle.setInteractive(false);
					  learnPanel.addChild(subtitle);
					  
					  learnPanel.addChild(new LearnEasyButton(this));
					  
					  learnPanel.addChild(new LearnDifficultButton(this));
					  
					  // One button per index 0 to 5.
					  for(int i=0; i < 6; i++)
						  learnPanel.addChild(new LevelButton(this, i));
					  
					  learnPanel.addChild(new LearnScrollButton(this));
					  
					  learnPanel.addChild(new ScrollLearnButton(this));
							 
					  //////////////////////////////
					  //PURCHASE
					  /////////////////////////////
					  purchasePanel = new com.pelmera.tools.GuiGroup(logger, phoneAbilities, 512, backgroundLayer, guiRoot, -4, -54.699997f, 8, 14.2f, 0.5f, 0.6f, false);
					  // Last panel down at y -54.7. updatePurchaseState also aims the camera at y
					  // -3.135.
					  guiRoot.addChild(purchasePanel);
					  
					  // Each pack button is given the scroll button that becomes enabled once that
					  // pack is owned.
					  purchasePanel.addChild(new PurchaseButton(this, "princess_levels1", scrollSouthButton, 0, 1));
					  purchasePanel.addChild(new PurchaseButton(this, "princess_levels2", scrollNorthButton, 1, 2));
					  
					  // Action buttons for the two packs. updatePurchasedItems and
					  // updatePurchaseState turn them off once a pack is owned or billing is
					  // unavailable.
					  purchaseSouthButton = new ActionButton(this, "princess_levels1", R.string.button_label_purchase_southern,1);
					  purchaseNorthButton = new ActionButton(this, "princess_levels2", R.string.button_label_purchase_northern,2);
					  purchasePanel.addChild(purchaseSouthButton);
					  purchasePanel.addChild(purchaseNorthButton);
					  // Text-only log for purchase messages, wrapped at 32. Many methods here
					  // append to it.
					  purchaseStatusButton = new com.pelmera.tools.GuiTextBox(logger, 
				 			    phoneAbilities,
				 			    512,
				 			    fontRenderer,
				 			    false,
				 			    backgroundLayer,
				 			    purchasePanel,
				 			    0.2f, -0.14199999f, 7.6f, 6.39f,
				 			    0.5f,
				 			    1,
				 			    false);
					  purchaseStatusButton.setInteractive(false);
					  purchaseStatusButton.setWrapWidth(32);
					  purchasePanel.addChild(purchaseStatusButton);								
					  purchasePanel.addChild(new ScrollSettingsAltButton(this));
					  purchasePanel.addChild(new SendMailButton(this, purchasePanel, 0.1f, 0.1f, true));  
					  
		// Must be set before this call, or updatePurchasedItems would skip every button.
		guiBuilt = true;					 					  
		this.updatePurchasedItems();
		}
		catch (Exception ex)
		{
		  new com.pelmera.tools.Logger("GameView::setupGui()", "Exception", ex);
		}
	}	  
	   
	/**
	 * After a resume, refreshes every cached renderer and GUI state and gives the level its rules
	 * text boxes again. It always reapplies panel visibility and sets ready, which opens
	 * onTouchEvent.
	 */
	private void reloadState()
	{
		if(resumed)
		{
			updateScrollButtons();
			if(hudRenderer != null)
				hudRenderer.flush();
			if(mapView != null)
				mapView.refresh();
			if(guiRoot != null)
				guiRoot.markDirty();
			if(backgroundLayer != null)
				backgroundLayer.flush();
			updateButtonVisibility();
			
			this.updateTutorialTexts();
			if(levelView != null)
			  levelView.setViews(rulesTextTop, rulesTextBottom);
			if(mediaManager != null)
				mediaManager.onResume();

		}
	    // Runs even without a resume, so the first surface creation also applies the
	    // background-pattern setting.
	    updateVisibility();
		ready = true;
	}
	
	/**
	 * With an id set, refills rulesTextTop with every entry of that array, dropping only the
	 * section-sign markers that getNextRulesText filters on.
	 */
	private void updateTutorialTexts()
	{
		if(tutorialTextsId < 0)
			rulesTextTop.setEnabled(false);
		else
		{
			rulesTextTop.setEnabled(true);
			rulesTextTop.clearLines();
			String txts[] = getResources().getStringArray(tutorialTextsId);
			for(int i=0; i < txts.length; i++)
			{		
			  rulesTextTop.addLine(txts[i].replace("\u00a7", ""));
			}
		}
	}
	
	/**
	 * Switches from a level, or from nothing, to a new map. It acts only while mapView is null, so
	 * repeated calls while on the map do nothing.
	 */
	private void enterMap()
	{
		if(mapView == null)
		{				
			tutorialTextsId = -1;
			tutorialTextShown = false;				
			onMap = true;
			updateButtonVisibility();
			rulesTextTop.setEnabled(false);
			rulesTextBottom.setEnabled(false);
			
			//remember the level that was played so the map can select it
			MapField choice = null;
			boolean solved;
			boolean wasLaunched;
			if(levelView != null)
			{
				// cancelRequested marks a level that was left rather than finished. Only such a
				// level has its state saved here.
				wasLaunched = levelView.cancelRequested;
				choice = levelView.getActiveStats();
				solved = levelView.board.isSolved();
				
				if(wasLaunched)
					levelView.saveLevel(activity.getSharedPreferences(GameView.prefsName, Activity.MODE_PRIVATE));
			}
			else
			{
				solved = false;
				wasLaunched = false;
			}
			// Each switch gets a fresh HUD renderer, so nothing drawn for the level stays on the
			// map.
			levelView = null;
			hudRenderer = new GuiRenderer(logger, phoneAbilities);
			// choice lets the new map select the level just played, or nothing when no level
			// existed.
			mapView = new GameMap(logger, phoneAbilities, activity, hudRenderer, mediaManager, sproxelManager, worldMapFile, 8, 14.2f, choice);	  
			
			wobbleAngle = 0;
			tapPending = false;
			secondTapPending = false;
			hintCounter = 0;

			// A changed score code, compared against the manifest version string, opens the scores
			// panel and makes its view button blink, but only when auto-show is on.
			if(mapView.hasScoreCodeChanged(this.getManifestVersionCode()))
			{
				if(autoShowSubmitScores)
				{
					if(scoresPanel != null)
						scoresPanel.setEnabled(true);
					viewScoresButton.setBlinking(true);
				}
			}
			
			if(!debugMode)
			  updateMapTitle();
				
			// Demo players who own neither pack see a banner, and the camera moves to the advert
			// panel at x -1.
			if(demoMode)
			{
				if(!purchaseManager.isPurchased("princess_levels1") && !purchaseManager.isPurchased("princess_levels2"))
				{
				  this.showAdBanner();
				  cameraController.snapTo(-1, 0);
				}
			}
			
			// The outro needs all of these: the base map complete, no restart, a level just solved
			// and not left on purpose, and both purchase buttons disabled. It takes the camera
			// from the advert page.
			if(mapView.isBaseComplete() && !restartRequested && 
				choice == null && solved && !wasLaunched
				&& !scrollNorthButton.isEnabled()
			    && !scrollSouthButton.isEnabled()
			  )						
			{
				//only the first time
				if(outroState <= 0)
				{
					// Setting 1 here is what keeps the outro to one run.
					outroState = 1;
					this.outroButton.setInteractive(true);
					if(!debugMode)
					  this.outroButton.startAnimation(getResources().getString(R.string.outro_text));	  
					else
					  this.outroButton.startAnimation(getResources().getString(R.string.outro_text_demo));	
					// (0, 1) is the position where the menu key shows rules pages in the outro
					// text.
					cameraController.snapTo(0, 1);
					this.startOutroEffect();
				}
			}		

			// Once the base map is complete, the buy-more button blinks while either pack is
			// missing.
			if(mapView.isBaseComplete() && (!purchaseManager.isPurchased("princess_levels1") || !purchaseManager.isPurchased("princess_levels2")))
			  buyMoreButton.setBlinking(true);
			
		}
	}
	
	final void refreshLevelHeader()
	{
		   if(levelView != null)
		   {
			 if(placementButton != null)
			 {
				 if(!levelView.noteMode)
				 {
					 placementButton.drawImage(0, 148f, 85f, 54f, true, new com.pelmera.tools.Color(1f, 1f, 1f, 1f));
					 placementButton.lineIndex = 0;			 			
				 }
				 else
				 {				
					 placementButton.drawImage(87, 148f, 85f, 54f, true, new com.pelmera.tools.Color(1f, 1f, 1f, 1f));
					 placementButton.lineIndex = 1;
				 }
			 
				 placementButton.lineChanged = true;
				 placementButton.shownIndex = placementButton.lineIndex;
				 placementButton.markDirty();
			 }
		   }
	}
	
	/**
	 * Applies the background-pattern setting to the content panels as a blending flag.
	 */
	final void updateVisibility()
	{		
		// mapPanel and mainPanel are checked for null. The other panels are assumed to exist once
		// setupGui has run.
		if(mapPanel != null)				
		  mapPanel.setBlendEnabled(backgroundPatternsVisible);			  
		
		if(mainPanel != null)				
		{
			  mainPanel.setBlendEnabled(backgroundPatternsVisible);
			  mainSubPanel.setBlendEnabled(backgroundPatternsVisible);
		}
			  
		storyPanel.setBlendEnabled(backgroundPatternsVisible);
			  	
		settingsPanel.setBlendEnabled(backgroundPatternsVisible);
		  	  
		aboutPanel.setBlendEnabled(backgroundPatternsVisible);
			  	  
		learnPanel.setBlendEnabled(backgroundPatternsVisible);
	}				
		
	/**
	 * Needs levelTitleButton. setupGui creates it only outside debug mode, and enterMap calls this
	 * only outside debug mode.
	 */
	private void updateMapTitle()
	{
		if(mapView != null)
	    levelTitleButton.setText(mapView.getStatus());
	}
	
	/**
	 * Picks one of four banners from the clock. Example: adIndex 3 gives advertImages[1] at
	 * vertical offset 512, and adIndex 0 gives advertImages[0] at offset 0.
	 */
	private void showAdBanner()
	{
		adIndex = (int) (System.currentTimeMillis()%4);	
		adBannerButton.setTextureAndDraw(textureLoader, advertImages[adIndex/2], 0,  (adIndex%2)*512, 1024, 512, true, com.pelmera.tools.GuiGroup.NO_COLOR);
	}
	
	/**
	 * Uses the adIndex stored by showAdBanner, so the store page opened matches the banner on
	 * screen.
	 */
	final void openMarketLink()
	{
		switch(this.adIndex)
		{
		case 0:
			openUrl("market://details?id=com.example.artisan");
			break;
		case 1:
			openUrl("market://details?id=com.example.excit");
			break;
		case 2:
			openUrl("market://details?id=com.example.totems");
			break;
		case 3:
			openUrl("market://details?id=com.example.afternoontrip");
			break;
		}		
	}
	
	/**
	 * Moves the camera to the purchase view and sets the pack buttons from billing availability
	 * and ownership.
	 */
	final void updatePurchaseState()
	{
		  cameraController.setTarget(0, -3.135f);
		  if(purchaseManager.isBillingUnavailable())
		  {
			purchaseSouthButton.setInteractive(false);
			purchaseSouthButton.setEnabled(false);
			
			purchaseNorthButton.setInteractive(false);
			purchaseNorthButton.setEnabled(false);
			
			this.purchaseStatusButton.appendText("Buying levels on your device is not possible!\nGoogle In App Billing is not available. Try updating your Google Play Application and/or your Android OS.");			
			updatePurchasedItems();
		  }
		  else
		  {
			  if(!purchaseManager.isPurchased("princess_levels1"))
			  {
				purchaseSouthButton.setInteractive(true);
				purchaseSouthButton.setEnabled(true);				
			  }			
			  
			  if(!purchaseManager.isPurchased("princess_levels2"))
			  {
			    purchaseNorthButton.setInteractive(true);
				purchaseNorthButton.setEnabled(true);
			  }			
			  
			  //lets congratulate the player
			  if( (purchaseManager.isPurchased("princess_levels1") && purchaseManager.isPurchased("princess_levels2")) == false 
					  && mapView != null      		      
					  && mapView.isBaseComplete())
			  {
				  // Shown when the base map is complete but at least one pack is still missing.
				  this.purchaseStatusButton.appendText("Congratulations, you completed all central levels!\n");
           	  }			  
		  }	
	}
	
	/**
	 * Syncs the scroll and pack buttons with ownership. It is called after the GUI is built and
	 * after every purchase callback.
	 */
	private void updatePurchasedItems()
	{
	try
	{
	  // The purchase buttons exist only after setupGui. Before that this method does nothing, and
	  // setupGui calls it again at its end.
	  if(purchaseManager != null && guiBuilt)
	  {
		boolean pu1 = purchaseManager.isPurchased("princess_levels1");
		boolean pu2 = purchaseManager.isPurchased("princess_levels2");
		
		//everything is unlocked while info logging is on
		boolean unlockAll = logger.isLoggable(1);
		if(unlockAll)
		{
			pu2 = true;
			pu1 = true;
		}
		//select level label is only shown while something is still locked
		selectLevelButton.setEnabled(pu1 == false || pu2 == false);

		// Each scroll button is enabled only by its own pack, so owning one pack does not unlock
		// the other.
		scrollSouthButton.setEnabled(pu1);
		
	    scrollNorthButton.setEnabled(pu2);
	
		if(pu1)
		{
			purchaseSouthButton.setInteractive(false);
			purchaseSouthButton.setEnabled(false);
		}
		
		if(pu2)
		{				
			purchaseNorthButton.setInteractive(false);
			purchaseNorthButton.setEnabled(false);				
		}			
		
		// Appended on every call while either pack counts as owned, so each callback adds the line
		// again.
		if(pu1 || pu2)
        {
		this.purchaseStatusButton.appendText("Thank you for purchasing. If you experience any problems or have questions, send me an email!\n");
		}
	  }
	}
	catch(Exception ex)
	{
		new com.pelmera.tools.Logger("updatePurchasedItems", "", ex);
	}
	}
	
	/**
	 * Polls the purchase manager before the base tick. onDrawFrame calls this once per frame.
	 */
	@Override
	public void onTick()
	{
	  purchaseManager.update();
	  super.onTick();
	}
	
	/**
	 * Forwards the result to billing, then refreshes the buttons and status text. Without a
	 * purchase manager it only logs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{					
		logger.log(1, "GameViewPrinces.onActivityResult() was called...");
		
		if(purchaseManager != null)
		{
		  purchaseManager.onActivityResult(requestCode, resultCode, data);
		  updatePurchasedItems();
			showPurchaseMessage("End of PActivity.");			
		}			
		else
		{
		  new com.pelmera.tools.Logger("GameViewPrincess",
		      "onActivityResult() was called, but can't forward to PurchaseManager because its null!");
		}
	}

	/**
	 * Every purchase result, whatever its state, refreshes the buttons and appends the manager's
	 * log.
	 */
	@Override
	public void onPurchaseResult(int state, com.pelmera.PurchaseInfo[] purchases)
	{
	  updatePurchasedItems();
	  showPurchaseMessage("While PActivity.");
	}
	
	/**
	 * Enables the main panel on the map and the in-level panel otherwise. For a level, solve and
	 * reset stay active until the board is solved, and start becomes active only after that.
	 */
	public void updateButtonVisibility()
	{
	  if(mainPanel != null)
		mainPanel.setEnabled(onMap);	
		
	  if(mapPanel != null)
	  {
		mapPanel.setSkipParent(onMap);
		mapPanel.setEnabled(!onMap);	
		// Skins the level panel with the board's levelHash as the first seed, where
		// onSurfaceChanged passes random numbers.
		if(!onMap)
          mapPanel.drawSkinned(this.screenWidth, this.screenHeight, levelView.board.levelHash(),0,true);			

		if(levelView != null)
		{
		  if(solveButton != null)
		    solveButton.setEnabled(!levelView.board.isSolved());
		  if(resetButton != null)
	    	resetButton.setEnabled(!levelView.board.isSolved());
		  if(startButton != null)
	    	startButton.setEnabled(levelView.board.isSolved());
		}
	  }
	 }
		
	/**
	 * Flow: onDrawFrame sees cancelRequested and calls enterMap, which saves the level and builds
	 * a map. On the next frame restoreLevel reopens pendingLevel and blanks its stored_level_
	 * entry before loadLevel. It needs a current levelView.
	 */
	void saveLevelState()
	{
	  pendingLevel = levelView.stats;
	  levelView.cancelRequested = true;
	}
	
	/**
	 * Runs from onDrawFrame whenever there is a map and no level. It opens the pending level or
	 * the map's selected one, and does nothing when both are null.
	 */
	void restoreLevel()
	{
       MapField choice = mapView.getSelectedLevel();
		  
       //a stored level takes precedence, its replay gets cleared
       if(pendingLevel != null)
       {
         choice = pendingLevel;
         pendingLevel = null;
    	 SharedPreferences settings = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
         SharedPreferences.Editor ed = settings.edit();
         // Writing an empty string replaces the stored entry for this level's key before loadLevel
         // reads the preferences.
         ed.putString("stored_level_"+choice.levelKey, "");
         ed.commit();
       }	  
       
		// Opening a level drops the map and its HUD renderer. onDrawFrame then keeps calling the
		// level path until it is cancelled or exits.
		if(choice != null)
		{
			onMap = false;
			mapView = null;
			hudRenderer = new GuiRenderer(logger, phoneAbilities);												
			levelView = new GameLevel(logger, phoneAbilities, activity, hudRenderer, mediaManager, sproxelManager, rulesTextTop, rulesTextBottom, choice, 8, 14.2f, tutorialTextShown);
			levelView.loadLevel(activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE));

			updateButtonVisibility();
			// School levels show school texts only while pendingTicks is below 2.
			if(choice.isSchool() && choice.pendingTicks < 2)				
			{
			  tutorialTextsId = R.array.school_texts;
			}
			else if(choice.difficulty < 0)
		    {
			  // Negative difficulties -1 to -7 pick tutorials 1 to 7. For example, -3 picks
			  // tutorial_level3_texts, and any other negative value keeps the level 1 default.
			  int id=R.array.tutorial_level1_texts;

			  switch(choice.difficulty)
			  {
			  case -7:
				  id=R.array.tutorial_level7_texts;
				  break;
			  case -6:
				  id=R.array.tutorial_level6_texts;
				  break;
			  case -5:
				  id=R.array.tutorial_level5_texts;
				  break;
			  case -4:
				  id=R.array.tutorial_level4_texts;
				  break;
			  case -3:
				  id=R.array.tutorial_level3_texts;
				  break;
			  case -2:
				  id=R.array.tutorial_level2_texts;
				  break;
			  case -1:
				  id=R.array.tutorial_level1_texts;
				  break;	
			  }
			  
			  tutorialTextsId = id;			  
		    }		
			else
			{
			  tutorialTextsId = -1;
			}
			
			updateTutorialTexts();
			// The sentence sound plays only when a tutorial text was chosen.
			if(tutorialTextsId > -1)
				rulesTextTop.playSentenceSound();
						
			refreshLevelHeader();
			wobbleAngle = 0;						
			
			tapPending = false;
			secondTapPending = false;
		}		
	}
	
	/**
	 * Away from the origin, back snaps the camera home. At the origin it aims slightly below it: y
	 * -0.15, or -0.08 in debug mode.
	 */
	public void handleBack()
	{
		if(!cameraController.isAt(0, 0))
      	{
      		cameraController.snapTo(0, 0);      		
        }
		else if(!debugMode)
		{      	
      	  cameraController.setTarget(0, -0.15f);      	  	      			
		}		
		else
		{        		
		  cameraController.setTarget(0, -0.08f);
		}
	}
	
	public void updateScrollButtons()
	{
		if(mapView != null)
	    {			
		  if(mapView.getScrollOffset() == 0)
		  {
				scrollNorthButton.setLineIndex(1);
				scrollSouthButton.setLineIndex(0);				
		  }
		  else if(mapView.getScrollOffset() == 6)
		  {
				scrollNorthButton.setLineIndex(1);
				scrollSouthButton.setLineIndex(1);
		  }			
		  else
		  {
				scrollNorthButton.setLineIndex(0);
				scrollSouthButton.setLineIndex(1);
		  }
	    }
	}
	
	/**
	 * Returns the installed versionCode of the demo or full package as a string, or "ERR" if the
	 * lookup fails.
	 */
	public String getManifestVersionCode()
	{
       String versionNumber = "ERR";		   
	   try
	   {
	     String nameSpace = demoMode?"com.pelmera.princess_demo":"com.pelmera.princess";	 	   
		 versionNumber = Integer.toString(activity.getPackageManager().getPackageInfo(
			nameSpace, PackageManager.GET_META_DATA).versionCode).trim();    
		}
		catch(Exception ex)
		{
			new com.pelmera.tools.Logger("getManifestVersionCode()", 
				"ParentActivityAndContext.PackageManager.PackageInfo ", ex);
		}		
		return versionNumber;
	}

	/**
	 * One frame: advance the replay and clock, pick the map or level transition, decide whether
	 * anything changed, and draw sprites, HUD, GUI and particles only while tickIdle allows.
	 * Otherwise it sleeps for 250 ms. All exceptions are logged and the frame is dropped.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{			
	  try 
	  {
		// Billing is polled on every frame, drawn or idle.
		onTick();
		//replay recorded touches of a level preview
		if(levelPreview != null)
		{
			com.pelmera.tools.PlaybackFrame playbackEvent = levelPreview.nextFrame(logoDepth);
			if(playbackEvent != null)
				handleTouch(playbackEvent.x, playbackEvent.y, playbackEvent.kind);
			if(levelPreview.isFinished())
				levelPreview = null;
		}
		
		long now;
		// Captures save the finished frame and then step the clock by exactly 33 ms, whatever the
		// real time taken.
		if(captureFrame)
		{
			//captured frames advance with a fixed time step
			com.pelmera.tools.ScreenshotOpenGLES.saveScreenshot(logger, gl, 0, 0, getWidth(), getHeight(), 100);
			now = lastFrameTime + 33L;
		}
		else
		{
			now = System.currentTimeMillis();
		}
		
		// A zero or negative delta leaves the clock, FPS average and logDepth clock untouched.
		float millisPassed = now - lastFrameTime;
		if(millisPassed > 0)
		{
			// logoDepth is used as a running time in seconds for particles, replays and the help
			// dialog.
			logoDepth += millisPassed / 1000.0f;
			lastFrameTime = now;
			// Weighted 0.1 for the new frame. Example: a 20 ms frame is 50 fps, and an average of
			// 60 becomes 0.1*50 + 0.9*60 = 59.
			averageFps = 1000.0f / millisPassed * 0.1f + 0.9f * averageFps;
			// Logs at most once every 15 seconds, and only when level 1 logging is on.
			if(now - lastFpsLogTime > 15000L)
			{
				lastFpsLogTime = now;
				if(logger.isLoggable(1))
				{
					String msg = "average fps:" + averageFps + " particles drawn:" + particlesDrawn;
					if(levelView != null)
						msg += " visible vertices (level):" + levelView.getVisibleCount();
					else if(mapView != null)
						msg += " visible vertices (map):" + mapView.getVisibleCount();
					logger.log(1, msg);
				}
			}
		}
		
		// A map without a level may open a level. restoreLevel returns quietly when nothing is
		// selected.
		if(levelView == null && mapView != null)
		{
			restoreLevel();
		}
		else if(mapView == null && levelView == null || levelView.cancelRequested || levelView.shouldExit() && tapPending || secondTapPending || restartRequested)
		{
			// && binds tighter than ||, so this runs with no map and no level, or when the level
			// is cancelled, exits after a tap, got a second tap, or a restart was asked for. If
			// levelView were null here, mapView would be null too and the first term would
			// short-circuit.
			enterMap();
			restartRequested = false;
		}
		
		// The resume flag is consumed once here, forcing this frame to draw.
		boolean wasRestored = resumed;
		resumed = false;
		
		//redraw only while something is changing
		boolean redraw;
		// Because of short-circuiting, updateExercise, and so the school timer, runs only when no
		// resume, negative state or replay forced the redraw first.
		if(!wasRestored && state >= 0 && levelPreview == null && !updateExercise(millisPassed)
				&& !guiRoot.needsRedraw && !cameraController.moving && !animating)
			redraw = false;
		else
			redraw = true;
		
		// A result above 1 from the particle update keeps frames drawing; otherwise the particle
		// count is reset to 0.
		if(particles.UpdateEffects(logoDepth) > 1)
			redraw = true;
		else
			particlesDrawn = 0;
		
		if(onMap)
		{
			if(mapView != null)
				redraw = redraw || mapView.changed;
		}
		else if(levelView != null)
		{
			redraw = redraw || levelView.changed || levelView.isDone();
		}
		
		// A change resets the idle countdown, and frames go on drawing until it runs out.
		boolean shouldDraw = tickIdle(redraw);
		// Nothing draws while the map has a selected level that restoreLevel has not yet opened.
		if((mapView == null || mapView.getSelectedLevel() == null) && shouldDraw)
		{
			checkGlError(gl, "GameView.draw() before camera / new frame.");
			com.pelmera.tools.GlMatrix bounds = cameraController.update(gl);
			guiRoot.updateRect(bounds.left, bounds.bottom, bounds.right, bounds.top);
			drawFadeOverlay(gl);
			
			// A finished level wobbles: X swings by sin(angle/50)*25 - 57.5, between -82.5 and
			// -32.5 degrees, while Z turns with wobbleAngle. State -2 then eases the view back
			// once the level is no longer done.
			if(levelView != null && levelView.isDone())
			{
				//wobbling view while playing
				wobbleAngle += 0.45f;
				float wobbleX = (float)Math.sin(wobbleAngle / 50.0) * 25.0f - 57.5f;
				float wobbleZ = wobbleAngle;
				rotationX = lerpAngle(rotationX, wobbleX, 0.3f);
				rotationY = lerpAngle(rotationY, 0.0f, 0.3f);
				rotationZ = lerpAngle(rotationZ, wobbleZ, 0.3f);
				state = -2;
			}
			else if(state > -3 && state != 0)
			{
				// Negative states ease at 0.3 per frame and step up toward 0 once all angles are
				// zero. Positive states ease at 0.1 and step down. With all targets 0, this
				// settles the view back to no rotation.
				if(state < 0)
				{
					rotationX = lerpAngle(rotationX, 90.0f * targetRotY, 0.3f);
					rotationY = lerpAngle(rotationY, 90.0f * targetRotX, 0.3f);
					rotationZ = lerpAngle(rotationZ, 90.0f * targetRotZ, 0.3f);
					if(isAngleZero(rotationX) && isAngleZero(rotationY) && isAngleZero(rotationZ))
						state++;
				}
				else if(state > 0)
				{
					rotationX = lerpAngle(rotationX, 90.0f * targetRotY, 0.1f);
					rotationY = lerpAngle(rotationY, 90.0f * targetRotX, 0.1f);
					rotationZ = lerpAngle(rotationZ, 90.0f * targetRotZ, 0.1f);
					if(isAngleZero(rotationX) && isAngleZero(rotationY) && isAngleZero(rotationZ))
						state--;
				}
			}
			
			gl.glLoadIdentity();
			if(levelView != null)
				levelView.scaleView(gl);
			gl.glTranslatef(0.0f, 0.4f, 0.0f);
			gl.glRotatef(rotationX, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(rotationY, 0.0f, 1.0f, 0.0f);
			gl.glRotatef(rotationZ, 0.0f, 0.0f, 1.0f);
			
			// With capability 4 the sprites are blended with the splotch texture. Without it,
			// texturing is off for this pass and turned back on before the GUI.
			if(phoneAbilities.isSupported(4))
			{
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				textureLoader.bindTexture(gl, R.drawable.texture_splotch_no_alpha);
			}
			else
			{
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			
			//point sprites
			gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			gl.glPointSize(pointSpriteSize);
			gl.glTexEnvx(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, 1);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			
			if(levelView != null)
			{
				if(levelView.isScalable())
				{
					if(levelView.isZoomed())
						gl.glPointSize(pointSpriteSize * 1.25f);
					// 10 by 17.75 is 1.25 times the normal 8 by 14.2 view at the same aspect
					// ratio, matching the 1.25 point-size boost when zoomed. The normal projection
					// is restored after drawing.
					cameraController.applyProjection(gl, 10.0f, 17.75f);
				}
				// The level draws only while its panel is enabled.
				if(mapPanel.isEnabled())
					levelView.draw(gl);
				if(levelView.isScalable())
					cameraController.applyProjection(gl, 8.0f, 14.2f);
			}
			
			// The map draws only on the map screen, with the main panel shown and the camera in
			// the centre column.
			if(onMap && mainPanel != null && mainPanel.isEnabled() && mapView != null && cameraController.getTarget().x == 0.0f)
				mapView.draw(gl);
			
			// The logo builds up only while the camera sits at (0, 2): one more vertex per drawn
			// frame, with particles once all vertices are shown.
			boolean logoVisible = cameraController.isAt(0, 2);
			if(logoVisible && logoVerticesLeft > 0)
			{
				logoVerticesLeft--;
				// logoVerticesLeft counts down, so the drawn count runs from 1 up to vertexCount.
				// createLogoParticles runs once the counter reaches 0.
				logoMesh.draw(gl, logoMesh.vertexCount - logoVerticesLeft);
				if(!logoMusicStarted)
					playLogoMusic(activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE).getInt("MusicVolume", 1),
							getResources().getString(R.string.music_logo_sound));
				if(logoVerticesLeft <= 0)
					createLogoParticles();
			}
			
			if(blossomRequested)
				spawnBlossoms();
			
			// Resets the transform for the rules text sprites. Unlike the first pass, these get no
			// rotation.
			gl.glLoadIdentity();
			if(levelView != null)
				levelView.scaleView(gl);
			gl.glTranslatef(0.0f, 0.4f, 0.0f);
			
			// Recomputed on each drawn frame. The next frame's redraw decision reads it.
			animating = false;
			if(rulesTextTop != null)
				animating = rulesTextTop.drawRotatingSprite(gl, pointSpriteSize) || animating;
			if(rulesTextBottom != null)
				animating = rulesTextBottom.drawRotatingSprite(gl, pointSpriteSize) || animating;
			
			if(!phoneAbilities.isSupported(4))
				gl.glEnable(GL10.GL_TEXTURE_2D);
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDisable(GL11.GL_POINT_SPRITE_OES);
			
			//gui
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			textureLoader.bindTexture(gl, R.drawable.texture_gui);
			gl.glRotatef(rotationX, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(rotationY, 0.0f, 1.0f, 0.0f);
			gl.glRotatef(rotationZ, 0.0f, 0.0f, 1.0f);
			gl.glEnable(GL10.GL_BLEND);
			
			// The HUD is hidden once a level is done.
			if(hudRenderer != null && (levelView == null || !levelView.isDone()))
			{
				// The HUD follows the map's translation, and the level's while zoomed, using the
				// same temporary projection swap as the level drawing.
				if(mapView != null)
					mapView.applyTranslation(gl);
				if(levelView != null && levelView.isScalable())
				{
					cameraController.applyProjection(gl, 10.0f, 17.75f);
					if(levelView.isZoomed())
						levelView.applyTranslation(gl);
				}
				if(cameraController.getTarget().x == 0.0f)
					hudRenderer.draw(gl);
				if(levelView != null && levelView.isScalable())
					cameraController.applyProjection(gl, 8.0f, 14.2f);
			}
			
			// The GUI and background layer draw 9 units back, with none of the rotation applied.
			gl.glLoadIdentity();
			gl.glTranslatef(0.0f, 0.0f, -9.0f);
			if(backgroundLayer != null)
				backgroundLayer.draw(gl);
			if(guiRoot != null)
				guiRoot.draw(gl);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			//particles
			gl.glLoadIdentity();
			gl.glTranslatef(0.0f, 0.4f, 0.0f);
			gl.glRotatef(rotationX, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(rotationY, 0.0f, 1.0f, 0.0f);
			gl.glRotatef(rotationZ, 0.0f, 0.0f, 1.0f);
			textureLoader.bindTexture(gl, R.drawable.texture_splotch_no_alpha);
			gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			gl.glPointSize(pointSpriteSize);
			gl.glTexEnvx(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, 1);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			// The logo effects use additive blending only while the logo is visible. Normal
			// blending is restored right after.
			if(logoVisible)
			{
				//additive blending for the logo effects
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			}
			// Kept for the FPS log line.
			particlesDrawn = particles.drawParticles(gl);
			if(logoVisible)
			{
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glDisable(GL10.GL_BLEND);
			}
			gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
			gl.glDisable(GL10.GL_BLEND);
		}
		else
		{
			// Idle frames sleep 250 ms to save work; the next frame checks again.
			Thread.sleep(250L);
			logger.log(3, "currently no redraw needed!");
		}
	  } 
	  catch (Exception ex)
	  {
			new com.pelmera.tools.Logger("GameView::onDrawFrame()", "Exception", ex);
	  }
	}				
	
	/**
	 * In a level, keys go to the level. On the map, back and menu move the camera or show text and
	 * play the button sound. Volume keys always play their own sound.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{			
		boolean handled = false;
		boolean inLevel = false;

		try
		{
		  if(!onMap)
		  {
			if(levelView != null)
			{
			  handled = levelView.handleKey(keyCode);
			  
			  // A key that finished the level makes the map panel skip its parent, like a
			  // finishing field click.
			  if(levelView != null && levelView.isDone() && mapPanel != null)
    			  mapPanel.setSkipParent(true);
			  inLevel = true;
			}
			else
			  handled = false;
		  }
		  else
		  {
			if(mapView != null)
			{
			  // On the map, the result starts as the map's menu-key check. Back and menu can then
			  // override it.
			  handled = mapView.isMenuKey(keyCode);
			}		
			else
				handled = false;
			
			boolean clicked = false;
			switch(keyCode)
            {
			case KeyEvent.KEYCODE_BACK:								
				// At the origin, back acts like handleBack.
				if(cameraController.isAt(0, 0))
            	{
            		handleBack();
            		clicked = true;
            	}
				else if(cameraController.getTarget().x == 0.0f && !(Math.abs(cameraController.getTarget().y + 2.28f) > 0.1f))
				{
					//back on the main screen leaves the app
					if(helpDialog != null)
					{
						helpDialog.finalize();
						helpDialog = null;
					}
					// Reached when the camera target has x 0 and y within 0.1 of -2.28. Any help
					// dialog is closed before the log is mailed.
					logger.sendLogEmail(activity);
				}
            	else
            	{
            		// From any other view, back returns the camera to the origin.
            		cameraController.snapTo(0, 0);
            		clicked = true;
            	}				
			    break;
			case KeyEvent.KEYCODE_MENU:
				// At (0,1), menu shows the next rules page in the outro text. Elsewhere
				// menu moves the camera to y = -1.135.
				if(cameraController.isAt(0, 1))
				{
					// Each press advances getNextRulesText one page and replays it in the outro
					// text.
					outroButton.startAnimation(getNextRulesText());
				}					
				else
				{
					cameraController.setTarget(0, -1.135f);
				}
				clicked = true;
				break;
            }
			
			if(clicked)
			{
				handled = true;
				mediaManager.playSound(getResources().getString(R.string.sound_gui_button));
			}
		  }
		  
		  // Volume keys only get a sound here. Other keys in a level stop a running tutorial
		  // replay.
		  if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		  {
			  mediaManager.playSound(getResources().getString(R.string.sound_volume_changed));
		  }
		  else if(inLevel && tutorialTextShown && levelPreview != null)
		  {
			  levelPreview = null;
		  }
		  return handled;
		}
		catch(Exception ex)
		{
			new com.pelmera.tools.Logger("GameView::onKeyUp()", "Exception", ex);
		}
		
		// Reached only after an exception. It returns whatever was decided before the failure.
		return handled;
	}
    
	/**
	 * Saves the open level on pause. Map state is not saved here.
	 */
	@Override
	public void onPause() 
	{
	  if(levelView != null)		
	  	levelView.saveLevel(activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE));
	}	

	/**
	 * Records the new size, derives the point sprite size and reskins every panel with fresh
	 * random seeds. It needs setupGui to have built the panels.
	 */
	@Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
	{				
		try
		{				
			// A height of 0 becomes 1, which keeps the later divisions by screenHeight away from
			// zero.
			if (height == 0)
			{
				height = 1;
			}
	
			gl.glViewport(0, 0, width, height);
			screenWidth = width;
			screenHeight = height;
			
			logger.log(1, "onSurfaceChanged() width:"+screenWidth+", height:"+screenHeight);
			
			float smallerScreenSideSizePixels = minOf(screenWidth, screenHeight);
			// Scales with the smaller side. Example: 1080 gives 1080/8/60*7 = 15.75, which rounds
			// to 16.
			pointSpriteSize = Math.round(smallerScreenSideSizePixels / 8.0f / 60.0f * 7.0f);
			// The device may not support that size. Then the value from phoneAbilities is used and
			// the change is logged.
			int possibleSize = phoneAbilities.checkMinMaxValue(pointSpriteSize, 0);		
			
			if(possibleSize != pointSpriteSize)
			{
				logger.log(1, "POINTSPRITESIZE can't be intended:"+pointSpriteSize+" setting to possible:"+possibleSize+" smallerScreenSideSizePixels:"+smallerScreenSideSizePixels);
				pointSpriteSize = possibleSize;
			}
			else
			{
				logger.log(1, "POINTSPRITESIZE is now:"+pointSpriteSize+" smallerScreenSideSizePixels:"+smallerScreenSideSizePixels);
			}
			
			// Seeded from the clock, so the panel skins change on every size change.
			Random random = new Random(System.currentTimeMillis());
			storyPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			settingsPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			aboutPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			advertPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			learnPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			purchasePanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
			if(mainPanel != null)
			{
				mainPanel.drawSkinned(this.screenWidth, this.screenHeight, random.nextInt(), random.nextInt(), true);
				// The sub-panel reuses the main panel's style index, so the two match.
				mainSubPanel.drawSkinned(this.screenWidth, (int)(this.screenHeight*0.29f), mainPanel.getStyleIndex(), random.nextInt(), true);
			}
			
			cameraController.onResize(gl, width, height);		
		}
		catch(Exception ex)
		{
		  new com.pelmera.tools.Logger("GameView.onSurfaceChanged()", 
			" catched Exception:", ex); 
    	}
	}

	/**
	 * Sets up GL state, textures, font, GUI and logo in a fixed order, and refreshes billing.
	 * ready stays false until reloadState at the end, so touches during setup are dropped.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	  try
	  {
		ready = false;
	  
		// Capabilities are queried before anything that checks them, such as point size limits and
		// feature 4.
		phoneAbilities.queryGlInfo(gl, this.getWidth(), this.getHeight(), "");
	
		gl.glEnable(GL10.GL_TEXTURE_2D);
		loadTextures(gl);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);	
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);
	
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glColor4f(1, 1, 1, 1);
		gl.glClearColor(0, 0, 0, 0);
		//small screens get a bolder font
		int olderAndroid = 0;
		// Smaller screens get a bolder font. Example: a smaller side of 480 gives 1, and 320 gives
		// 2.
		int smallerSize = minOf(this.getWidth(), this.getHeight());
		if(smallerSize < 500)
			olderAndroid+=1;
		if(smallerSize <= 400)
			olderAndroid +=1;
		logger.log(2, "onSurfaceCreated() width:"+this.getWidth()+" height:"+this.getHeight()+" smallerside:"+smallerSize+" font fakebold:"+olderAndroid);
		fontRenderer = new com.pelmera.tools.FontAtlas(this.phoneAbilities, textureLoader, 512, gl, activity.getAssets(), "timescrl.ttf", 28, 28, com.pelmera.tools.FontSettings.Plain, this.textureLoader.getTexture(R.drawable.texture_gui), olderAndroid, 0, 0);
		
		// Billing is refreshed before setupGui, which ends in updatePurchasedItems.
		if(purchaseManager != null)
			purchaseManager.refresh();			

		// setupGui needs fontRenderer for its text boxes, so the font must be created first.
		// reloadState then sets ready, which lets touches through.
		setupGui();			
		precreateFont(gl);
		loadLogo(1, 14.2f);
		
		reloadState();
		
		checkGlError(gl, "GameView.onSurfaceCreated() reached end.");
	  } 
	  catch (Exception ex)
	  {
		new com.pelmera.tools.Logger("GameView::onSurfaceCreated()", "Exception", ex);
	  }
	}
	
	/**
	 * Drops touches until onSurfaceCreated has finished. A touch during a tutorial replay ends the
	 * replay, and any help dialog sees the event before handleTouch does.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!ready)
	      return true;
		
		// A real touch ends the tutorial replay for good, and tutorialTextShown is cleared with
		// it.
		if(tutorialTextShown && levelPreview != null)
		{
		  tutorialTextShown = false;
		  levelPreview = null;
		}
		
		if(helpDialog != null)
		{
		  helpDialog.onTouch(logoDepth, event);
		}
		
		return handleTouch(event.getX(), event.getY(), event.getAction());
	}

}
