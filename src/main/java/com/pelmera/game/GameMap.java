/*
 * Holds the scrollable level-selection map. It builds map logic from a level file, builds geometry
 * and a map GUI for a window of rows, and turns taps into grid cells to select a level. The row
 * offset, the visible-row count and the last score code are static, so all instances share them.
 * setScrollMode only records a new offset and flags a rebuild; draw applies it once the scroll has
 * settled. Callers read the chosen field back through getSelectedLevel.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.ScrollPosition;
import com.pelmera.tools.SproxelManager;

import javax.microedition.khronos.opengles.GL10;

public class GameMap extends ScrollPosition {
	
	/**
	 * First map row shown. setScrollMode sets it to 6, 12 or 0, and refreshView resets it to 0 for
	 * maps under 7 rows.
	 */
	private static int scrollOffset = 6;
	private static int visibleRows = 8;
	/**
	 * Set by updateScoreCode() and compared by hasScoreCodeChanged(); also static.
	 */
	private static String lastScoreCode = null;
	
	/**
	 * Replaced by the constructor's layoutX and layoutY; fieldClick uses both to turn window
	 * fractions into cell units.
	 */
	private float tileWidth = 4.0f;
	private float tileHeight = 7.0f;
	private MapField selectedLevel = null;
	/**
	 * Starts true so the constructor's refreshView builds the first view; setScrollMode sets it
	 * again.
	 */
	private boolean needsRefresh = true;

	private MapLogic levelMap = null;
	private LevelGeometryManager mapView = null;
	private SproxelManager sproxelManager = null;
	private GuiRenderer levelRenderer = null;
	private PhoneAbilities phoneAbilities = null;
	private MediaManager soundPlayer = null;
	private Context context = null;
	private LogOutput logger = null;
	
	GameMap(LogOutput logger, PhoneAbilities phoneAbilities, Context context, GuiRenderer levelRenderer, MediaManager soundPlayer, SproxelManager sproxelManager, String levelFile, float layoutX, float layoutY, MapField focusField) {
		super(logger, -4.5f, 4.5f, 4.5f, 2.5f, 7, 0.8f, -6, 6, 0, 0, false);
		this.logger = logger;
		this.context = context;
		this.phoneAbilities = phoneAbilities;
		this.soundPlayer = soundPlayer;
		this.levelRenderer = levelRenderer;
		this.sproxelManager = sproxelManager;
		// Restores the saved horizontal scroll target, with maxX as the default when nothing is
		// stored.
		targetX = this.context.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).getFloat("MapScrollTargetX", maxX);
		if (targetX == Float.NaN) {
			targetX = maxX;
			if (maxX == Float.NaN) {
				targetX = 4.5f;
			}
		}
		this.tileWidth = layoutX;
		this.tileHeight = layoutY;
		
		levelMap = new MapLogic(this.logger, this.context, this.sproxelManager, levelFile);
		
		refreshView();
		
		// A null focus field leaves selectedLevel null.
		if (focusField != null) {
			this.selectedLevel = focusField;
		}
	}

	
	private void refreshView() {
		if (!needsRefresh) {
			return;
		}
		// Cleared before building, so each request produces a single rebuild.
		needsRefresh = false;
		
		// Maps under 7 rows are shown whole from row 0; taller maps show 8 rows.
		if (levelMap.height < 7) {
			scrollOffset = 0;
			visibleRows = levelMap.height;
		} else visibleRows = 8;
		
		// The window covers all columns up to the map width, and rows scrollOffset to scrollOffset
		// plus visibleRows, clipped to the map height. Example: offset 6 on a 10-row map gives
		// rows 6 to 10, so sizeY is 4.
		int viewLeft = 0;
		int viewRight = 99;
		int viewBottom = scrollOffset;
		int viewTop = scrollOffset + visibleRows;
		if (viewBottom < 0) {
			viewBottom = 0;
		}
		if (viewRight > levelMap.width) {
			viewRight = levelMap.width;
		}
		if (viewTop > levelMap.height) {
			viewTop = levelMap.height;
		}

		int sizeX = viewRight - viewLeft;
		int sizeY = viewTop - viewBottom;
		// A new geometry manager is made on each rebuild, sized to the clipped window. The scene
		// and the GUI get the same bounds plus the vertical target.
		mapView = new LevelGeometryManager(sizeX, sizeY, logger, phoneAbilities, sproxelManager);
		levelMap.populateScene(mapView, GameView.mapDecoVisible, viewLeft, viewRight, viewBottom, viewTop, (int) targetY);
		levelRenderer.buildMapGui(levelMap, GameView.mapMedalsVisible, viewLeft, viewRight, viewBottom, viewTop, sizeX, sizeY, (int) targetY);
	}
	
	public int getScrollOffset() {
		return scrollOffset;
	}
	
	
	public String updateScoreCode(String manifestVersion) {
		lastScoreCode = levelMap.buildScoreCode(manifestVersion);
		return lastScoreCode;
	}

	void fieldClick(float windowX, float windowY) {
		// Scales window fractions to cell units, then centres them by subtracting half the spare
		// width and half the spare rows. Example: tileWidth 4, windowX 0.5 and map width 2 give 2
		// - 1 = 1. posX is then subtracted and the row offset added.
		float percentX = tileWidth * windowX;
		float percentY = tileHeight * windowY;
		
		float cursorX = percentX - (tileWidth - levelMap.width) / 2f;
		float cursorY = percentY - (tileHeight - visibleRows) / 2f;
		int mx = (int) (cursorX - posX);
		int my = (int) (cursorY) + scrollOffset;
		
		logger.log(1, "GameMap.fieldClick() mx:" + mx + ", my:" + my);
		enterLevel(mx, my);
	}

	/**
	 * Choice 0 gives offset 6 with target 0, and choice 1 gives offset 12 with target -6. Any
	 * other value gives offset 0 with target 6.
	 */
	public void setScrollMode(int choice) {
		if (choice == 0) {
			targetY = 0;
			scrollOffset = 6;
		} else if (choice == 1) {
			targetY = -6;
			scrollOffset = 12;
		} else {
			targetY = 6;
			scrollOffset = 0;
		}
		needsRefresh = true;
	}
	
	void enterLevel(int mx, int my) {
		// Taps outside the grid are ignored with no sound; blocked or hidden cells only play the
		// refusal sound.
		if (mx < 0 || my < 0 || mx >= levelMap.width || my >= levelMap.height) {
			return;
		}
		if (levelMap.grid[mx][my].blocked || !levelMap.grid[mx][my].visible) {
			soundPlayer.playSound(context.getResources().getString(R.string.sound_map_level_notEntering));
			return;
		}
		selectedLevel = levelMap.grid[mx][my];
		selectedLevel.resetTicks();

		// remember the scroll position only while it lies inside the valid range
		if (targetX >= minX && targetX <= maxX) {
			SharedPreferences.Editor editor = context.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).edit();
			editor.putFloat("MapScrollTargetX", targetX);
			editor.commit();
		}

		soundPlayer.playSound(context.getResources().getString(R.string.sound_map_level_entering));
	}
	
	void draw(GL10 gl) {
		applyTranslation(gl);

		// The geometry's draw result becomes the changed flag. A pending rebuild waits until the
		// scroll motion has settled.
		changed = mapView.draw(gl);

		smoothAndClamp();
		
		if (isSettled()) {
			refreshView();
		}
	}

	/**
	 * Marks the current geometry dirty without rebuilding the row window.
	 */
	public void refresh() {
		mapView.markDirty();
	}

	boolean isMenuKey(int keyCode) {
		return ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU));
	}


	/**
	 * Returns false until updateScoreCode() has run once. Otherwise it recomputes the code, which also
	 * replaces lastScoreCode.
	 */
	public boolean hasScoreCodeChanged(String manifestVersion) {
		boolean isChanged = false;

		if (lastScoreCode != null) {
			// Keeps the old code, because updateScoreCode() overwrites lastScoreCode.
			String oldLastScoreCode = lastScoreCode;
			String newLastScoreCode = updateScoreCode(manifestVersion);
			if (newLastScoreCode.compareTo(oldLastScoreCode) != 0) {
				isChanged = true;
			}
		}

		return isChanged;
	}

	MapField getSelectedLevel() {
		return selectedLevel;
	}

	void playTutorialLevel(int usedTutorial) {
		// An out-of-range tutorial number leaves the current selection unchanged.
		if (usedTutorial >= 0 && usedTutorial < levelMap.specialFields.length) {
			selectedLevel = levelMap.specialFields[usedTutorial];
		} else {
			new Logger("GameMap.playTutorialLevel()", "given Tutorial #" + usedTutorial + " is not in range 0," + (levelMap.specialFields.length - 1));
		}
	}

	public int getVisibleCount() {
		return mapView.getVisibleCount();
	}

	String selectBonusLevel(int useTreasureLevel) {
		// useTreasureLevel must be a valid index into bonusFields; the method returns the level
		// key of the chosen field.
		selectedLevel = levelMap.bonusFields[useTreasureLevel];
		return selectedLevel.levelKey;
	}

	public void resetProgress() {
		levelMap.resetProgress(context);
	}


	public boolean isBaseComplete() {
		logger.log(2, "uncompleted levels (base only): " + levelMap.unlockedSchoolCount);
		// The base set counts as complete once unlockedSchoolCount reaches zero.
		return (levelMap.unlockedSchoolCount == 0);
	}

	
	public int getRequiredMedals() {
		// CreditsButton shows this count of imperfect levels as the medals still needed.
		return levelMap.countImperfectLevels();
	}

	public String getStatus() {
		return levelMap.getSummaryText();
	}
}
