package com.pelmera.game;

import android.content.Context;

import com.pelmera.tools.Logger;
import com.pelmera.tools.Point;
import com.pelmera.tools.RandomUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;

public class LevelLogic {

	/**
	 * Logical game fields used for game implementations
	 */
	public TileState[][] cells; // the playfield
	final int sentinel = -1; // value of the 'X' fields of a level file
	public LevelStyle scene = null;
	public int width = 0; // width of playfield
	public int height = 0; // height of playfield
	private boolean solved = false;
	private boolean hasHiddenCells = false;
	private boolean needsSolveCheck = true;
	private boolean needsMoveCheck = true;
	private String levelName = null;
	private boolean isSchool = false;

	/**
	 * Reads the level file below the assets folder "level" and builds the cell
	 * grid and the level style. For school levels a random file of the given
	 * folder is used. @param levelfile Name and path of the level file or, for
	 * school levels, of its folder
	 */
	LevelLogic(Context context, String levelfile) {
		try {
			if (levelfile.contains("school")) {
				isSchool = true;
				// For school levels the folder name is kept, so getLevelName and levelHash name
				// the folder and not the randomly chosen file.
				this.levelName = levelfile;
				String[] fl = context.getAssets().list("level/" + levelfile);
				RandomUtil.setSeed(System.currentTimeMillis());
				levelfile = levelfile + "/" + fl[RandomUtil.randomInt(0, fl.length - 1)];
			} else {
				this.levelName = levelfile;
			}
			// create the level style
			scene = new LevelStyle(context, levelfile, isSchool);

			// Mode 2 is AssetManager.ACCESS_STREAMING.
			InputStream is = context.getAssets().open("level/" + levelfile, 2);
			BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
			String ln;
			// verify we have the right file type by checking first line 
			ln = br.readLine();
			if (!ln.equals("nuri")) {
				throw new Exception("Error: Trying to read 'nuri' from first line of file, but got: " + ln);
			}
			// now read in the size line
			ln = br.readLine();
			String[] tk;
			// The size line has the form "WxH", e.g. "5x4" gives width 5 and height 4; cells are
			// indexed [x][y].
			tk = ln.split("x");
			int lwidth = Integer.parseInt(tk[0]);
			int lheight = Integer.parseInt(tk[1]);
			cells = (TileState[][]) Array.newInstance(TileState.class, new int[] { lwidth, lheight });
			// The file lists rows from top to bottom, so the first row goes to y = height - 1 and
			// the last to y = 0.
			int posy = lheight - 1;
			int posx;
			// create the tiles.
			while ((ln = br.readLine()) != null) {
				// A file with more rows than the stated height is rejected here.
				if (posy < 0) {
					throw new Exception("Error: file does not end after last line of fields, or size " + lwidth + "*"
							+ lheight + "is specified wrong!");
				}
				for (posx = 0; posx < lwidth; posx++) {
					// Each character is one cell, so values are single digits 0 to 9 or 'X'; any
					// other character makes parseInt throw and ends loading.
					String f = ln.substring(posx, posx + 1);
					if (f.equalsIgnoreCase("X")) {
						cells[posx][posy] = new TileState(posx, posy, sentinel);
					} else {
						/*
						 * INTEGER valued fields turn into cells, filled with a
						 * particular value
						 */
						cells[posx][posy] = new TileState(posx, posy, Integer.parseInt(f));
					}
				}
				posy--;
			}
			br.close();
			// Width and height are set only after every row has parsed, so after a failed load
			// they stay 0 and the grid loops do nothing.
			width = lwidth;
			height = lheight;
			// This must run after width and height are set, because the transformation reads them.
			if (isSchool) {
				expandSchoolLevel();
			}
		} catch (Exception e_io) {
			// File loading failed, log it
			new Logger("LevelLogic::LevelLogic()", "Error reading level file at: level/" + levelfile + ". Exception",
					e_io);
		}
	}

	/*
	 * Executed at school levels only. Transposes the coordinates of all field
	 * elements of the grid according to the given transformation 'mode' and
	 * the mirror flags.
	 */
	private void transformGrid(int mode, boolean flipX, boolean flipY) {
		int w = this.width;
		int h = this.height;
		// The result goes into a fresh array so no source cell is overwritten while the grid is
		// still being read.
		TileState[][] field = (TileState[][]) Array.newInstance(TileState.class, new int[] { w, h });

		int posx, posy;
		int tposx, tposy;
		Point t;
		for (posx = 0; posx < this.width; posx++) {
			for (posy = 0; posy < this.height; posy++) {
				t = RandomUtil.transformPoint(new Point(posx, posy), mode, flipX, flipY, w, h);
				tposx = t.x;
				tposy = t.y;
				field[tposx][tposy] = new TileState(tposx, tposy, cells[posx][posy]);
			}
		}
		cells = field;
	}

	/**
	 * use this whenever a field is selected. Returned result: 0 = nothing
	 * done, 1 or 2 = cell was restored or removed, 3 = cell was not removed
	 * because it is still in use, 4 = cell was removed and reset
	 */
	public int play(int lposx, int lposy, boolean podestActive, LevelGeometryManager map) {
		int res = 0;
		if (cells[lposx][lposy].state == -99) {
			// border fields are only restored
			if (podestActive || cells[lposx][lposy].startState <= 0) {
				// Restore this one
				cells[lposx][lposy].restore(podestActive);
				if (cells[lposx][lposy].enabled)
					res = 2;
				else
					res = 1;
			}
		} else if (cells[lposx][lposy].fixed && GameView.defaultState < GameView.stateRunning) {
			// a fixed field must not be touched before the running state
		} else if (cells[lposx][lposy].isActive(podestActive)) {
			/*
			 * If it is active then reset it...
			 */
			if (cells[lposx][lposy].enabled && GameView.defaultState < GameView.stateRunning) {
				// ... unless it is still in use
				res = 3;
			} else {
				map.removeField(lposx, lposy);
				cells[lposx][lposy].reset();
				res = 4;
			}
		} else if (cells[lposx][lposy].enabled && GameView.defaultState < GameView.stateRunning) {
			// the cell is still in use, it is NOT removed
			res = 3;
		} else {
			/*
			 * ... else restore the cell and remove it from the map
			 */
			cells[lposx][lposy].restore(podestActive);
			
			map.removeField(lposx, lposy);
			res = 2;
		}
		// Only results that change the grid clear the cached solve and move checks; 0 and 3 leave
		// them untouched.
		if (res == 1 || res == 2 || res == 4) {
			needsSolveCheck = true;
			needsMoveCheck = true;
		}
		return res;
	}

	/*
	 * Adds the ground of a particular field to the given map geometry.
	 */
	public void notifyCell(LevelGeometryManager map, int posx, int posy, boolean podestActive) {
		// E.g. with podestActive false, a cell with startState -1 gives start = true.
		boolean start = (podestActive == (cells[posx][posy].startState >= 0));
		map.addField(posx, posy, start, scene.getGroundSproxel(posx, posy, podestActive, start, false));
	}

	/**
	 * Returns true if the level counts as solved. The result is cached until
	 * the next change of the grid.
	 */
	public boolean isSolved() {
		int countOpenEmptySpots;
		int posx, posy;
		if (needsSolveCheck) {
			solved = true;
			for (posx = 0; solved && posx < width; posx++) {
				for (posy = 0; solved && posy < height; posy++) {
					// First pass: if no cell with state -99 has a negative start state, the level
					// counts as solved. The solved flag in the loop conditions ends the scan
					// early.
					if (cells[posx][posy].state == -99 && cells[posx][posy].startState < 0)
						solved = false;
				}
			}
			if (!solved) {
				solved = true;
				countOpenEmptySpots = 0;
				for (posx = 0; solved && posx < width; posx++) {
					for (posy = 0; solved && posy < height; posy++) {
						if (cells[posx][posy].state == -99 && cells[posx][posy].startState == 0)
							solved = false;
						else if (cells[posx][posy].state == 0 && cells[posx][posy].startState == 0)
							countOpenEmptySpots++;
					}
				}
				// Second pass: solved needs no state -99 cell with startState 0 and at least one
				// cell with state 0 and startState 0.
				if (countOpenEmptySpots == 0)
					solved = false;
			}

			needsSolveCheck = false;
		}
		return solved;
	}

	/*
	 * Returns true if the field (posx, posy) and its four neighbours are all
	 * blocked for the given podest.
	 */
	boolean isSurrounded(int px, int py, boolean pd) {
		return (isBlocked(px, py, pd) 
			&& isBlocked(px - 1, py, pd) 
			&& isBlocked(px, py - 1, pd) 
			&& isBlocked(px + 1, py, pd) 
			&& isBlocked(px, py + 1, pd));
	}

	/**
	 * Applies these rules to the field graphics: 1) If the level is solved and
	 * no moves are left, restore all border fields which can be restored 2)
	 * then fix all fields which are not fixed yet 3) Fix all unused fields
	 * which are surrounded by blocked fields. Returns true if anything changed.
	 */
	public boolean applyDeductions(LevelGeometryManager map) {
		boolean changed = false;
		int posx, posy;
		boolean podest;
		if (isSolved()) {
			// don't do this if there are moves left
			if (!hasMovesLeft()) {
				map.setFastSpeed();
				for (posx = 0; posx < width; posx++) {
					for (posy = 0; posy < height; posy++) {
						// 1) restore the border fields
						if (cells[posx][posy].state == -99) {
							if (cells[posx][posy].startState >= 0) {
								// Restore this one and add its ground
								cells[posx][posy].restore(podest = true);
								map.addField(posx, posy, podest, scene.getGroundSproxel(posx, posy, podest, podest, false));
								changed = true;
							} else {
								// Arguments are evaluated left to right, so addField gets true
								// while the ground sproxel is asked for with podest false. podest
								// ends up true.
								map.addField(posx, posy, podest = true, scene.getGroundSproxel(posx, posy, podest = false, podest = true, false));
							}
						}
						// 2) fix all fields which are not fixed yet
						if (!cells[posx][posy].fixed) {
							cells[posx][posy].fixed = true;
							if (cells[posx][posy].startState >= 0) {
								// this is a used field, select the fixed edge
								map.addField(posx, posy, podest = true, scene.getGroundSproxel(posx, posy, podest = true, podest = true, podest = true));
							}
							// select the fixed surface
							map.addField(posx, posy, scene.getDecoSproxel(posx, posy));
							changed = true;
						}
					}
				}
			}
		}
		// 3) Fix all fields which cannot be moved anymore.
		for (posx = 0; posx < width; posx++) {
			for (posy = 0; posy < height; posy++) {
				if (!cells[posx][posy].fixed && cells[posx][posy].startState <= 0) {
					// The outer test already requires startState <= 0, so this branch is reached
					// only for negative start states, with podest false.
					if (!(podest = cells[posx][posy].startState >= 0)) {
						// With podest false, neighbours whose start state is 0 or more also count
						// as blocked.
						if (isSurrounded(posx, posy, podest = false)) {
							cells[posx][posy].fixed = true;
							map.addField(posx, posy, scene.getDecoSproxel(posx, posy));
							changed = true;
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Marks the field borders of school levels in the map geometry.
	 **/
	public void markSchoolEdges(LevelGeometryManager map) {
		int posy;
		if (isSchool) {
			for (posy = 0; posy < height; posy++) {
				map.addField(0, posy, scene.getDecoSproxel(0, posy));
				cells[0][posy].restore(true);
				map.addField(width - 1, posy, scene.getDecoSproxel(width - 1, posy));
				cells[width - 1][posy].restore(true);
			}
			// The draw count is synced once, after all deco fields of both border columns are
			// added.
			map.syncDrawCount();
		}
	}

	/**
	 * Returns true if a cell that is not enabled can be found in the grid.
	 **/
	public boolean hasMovesLeft() {
		int posx, posy;
		if (needsMoveCheck) {
			hasHiddenCells = false;
			// The scan stops at the first cell that is not enabled. The result stays cached until
			// play changes the grid.
			for (posx = 0; !hasHiddenCells && posx < width; posx++) {
				for (posy = 0; !hasHiddenCells && posy < height; posy++) {
					if (!cells[posx][posy].enabled) {
						hasHiddenCells = true;
					}
				}
			}
			needsMoveCheck = false;
		}
		return hasHiddenCells;
	}

	/**
	 * Returns true if the logical field given by its integer coordinates is not
	 * available for a move onto this spot. If playerActivated is false, fields
	 * with a start state of 0 or more are blocked as well.
	 **/
	boolean isBlocked(int lposx, int lposy, boolean playerActivated) {
		// outside field grid is considered 'blocked'
		if (lposx < 0 || lposy < 0 || lposx >= this.width || lposy >= this.height)
			return true;
		if (!playerActivated && cells[lposx][lposy].startState >= 0)
			return true;
		if (cells[lposx][lposy].state != -99 && cells[lposx][lposy].enabled)
			// every cell already in the game cannot be used as a new spot
			return true;
		return false;
	}

	/*
	 * For a school level, this method randomly transforms the grid, expands
	 * its width by one column on the left and right side, fills these columns
	 * with empty cells and sets the appropriate border graphics in the level
	 * style.
	 */
	public void expandSchoolLevel() {
		int mode = RandomUtil.randomInt(0, 3);
		boolean mirrorX = RandomUtil.randomBoolean();
		boolean mirrorY = RandomUtil.randomBoolean();
		// The grid and the style get the same mode and mirror flags so they stay aligned. This
		// must happen before width grows, since transformGrid uses the current width.
		transformGrid(mode, mirrorX, mirrorY);
		scene.transformGrid(mode, mirrorX, mirrorY);

		int posx, posy;
		width += 2;
		// field[][] grid is extended on both sides
		TileState[][] field = (TileState[][]) Array.newInstance(TileState.class, new int[] { width, height });
		for (posy = 0; posy < height; posy++) {
			// Old column x moves to x + 1. E.g. width 4 becomes 6, and old columns 0..3 land in
			// 1..4.
			for (posx = width - 2; posx >= 1; posx--) {
				field[posx][posy] = new TileState(posx, posy, cells[posx - 1][posy]); // note that there will
															// be two spare,
															// empty fields left
															// and right
			}
		}
		cells = field;
		// the level style is extended as well
		scene.extendWidth();
		// decide what kind of fields to use for the border
		boolean use4x4style = height == 4;
		for (posy = 0; posy < height; posy++) {
			cells[0][posy] = new TileState(0, posy, 0);
			cells[width - 1][posy] = new TileState(width - 1, posy, 0);
			// so now select appropriate sproxel templates
			scene.setSproxel(0, posy, true, "sg", "sproxel_school_4x4_garden.cko");
			scene.setSproxel(width - 1, posy, false, "sf",
					(use4x4style) ? "sproxel_school_4x4_fence.cko" : "sproxel_school_5x5_fence.cko");
		}
		if (use4x4style) {
			// 4x4 style border
			scene.setSproxel(0, height / 2 - 1, true, "sr", "sproxel_school_4x4_right.cko");
			scene.setSproxel(0, height / 2, true, "sl", "sproxel_school_4x4_left.cko");
			scene.setSproxel(width - 1, height / 2 - 1, false, "st", "sproxel_school_4x4_gate.cko");
		} else {
			// 5x5 style border
			scene.setSproxel(0, height / 2 - 1, true, "sr", "sproxel_school_5x5_right.cko");
			scene.setSproxel(0, height / 2, true, "sm", "sproxel_school_5x5_middle.cko");
			scene.setSproxel(0, height / 2 + 1, true, "sl", "sproxel_school_5x5_left.cko");
			scene.setSproxel(width - 1, height / 2, false, "st", "sproxel_school_5x5_gate.cko");
		}
	}

	public boolean isSchool() {
		return this.isSchool;
	}

	public int levelHash() {
		return this.levelName.hashCode();
	}

	public String getLevelName() {
		return this.levelName;
	}

	/**
	 * Rows go from y = 0 upward, each from x = 0. E.g. a 2x1 grid with states 0 and -99 gives
	 * "2,1,0,-99".
	 */
	public String getStateKey() {
		String s = new StringBuilder().append(width).append(",").append(height).toString();
		for (int posy = 0; posy < height; posy++) {
			for (int posx = 0; posx < width; posx++) {
				s = new StringBuilder().append(s).append(",").append(cells[posx][posy].state).toString();
			}
		}
		return s;
	}
}
