/*
 * Checks the game's rules directly on its model classes: LevelLogic play results, deductions and
 * school boards, MapLogic reading the world map, MapField medals and school times, and LevelStyle
 * model choice. setUp installs a fresh LogOutput as GameView's static logger and builds the
 * SproxelManager and PhoneAbilities objects. geometry() combines these into a LevelGeometryManager
 * sized to each board, which play and applyDeductions take as an argument. Only the last test
 * starts the Activity, through GameRun, to check what a pause stores.
 */
package com.pelmera.game;

import android.content.Context;

import com.pelmera.tools.LogOutput;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.SproxelManager;
import com.pelmera.tools.SproxelSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The rules the jobs rest on: boards, deductions, the world map, medals, styles and saved levels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	final LogOutput log = new LogOutput("com.pelmera.test");
	SproxelManager models;
	PhoneAbilities caps;

	@Before
	public void setUp() {
		// GameView.logger is static, so it is set before any model that uses it is built.
		GameView.logger = log;
		models = new SproxelManager(log, context);
		caps = new PhoneAbilities(log, 2);
	}

	/**
	 * Builds a new manager for each board, using that board's width and height.
	 */
	LevelGeometryManager geometry(LevelLogic board) {
		return new LevelGeometryManager(board.width, board.height, log, caps, models);
	}

	@Test
	public void playResultsAndBothWaysToSolve() {
		LevelLogic board = new LevelLogic(context, "t1"); // 20X / XXX / 1X1
		LevelGeometryManager map = geometry(board);
		assertEquals(3, board.width);
		assertEquals(0, board.play(0, 2, false, map)); // a number is not played in wood mode
		assertEquals(2, board.play(2, 2, false, map)); // wood on wood
		assertEquals(1, board.play(1, 2, false, map)); // wood on grass: a mistake
		// Moves are still left while the mistaken wood stands. Once it is removed and the only
		// correct wood is placed, none remain.
		assertTrue(board.hasMovesLeft());
		assertEquals(4, board.play(1, 2, false, map)); // tapped again: removed
		assertFalse(board.hasMovesLeft());
		assertEquals(3, board.play(2, 2, false, map)); // still correct, stays
		assertFalse(board.isSolved());
		assertEquals(2, board.play(1, 2, true, map)); // grass in note mode; every grass cell placed solves
		assertTrue(board.isSolved());

		LevelLogic wood = new LevelLogic(context, "t1");
		LevelGeometryManager woodMap = geometry(wood);
		for (int[] c : new int[][] { { 2, 2 }, { 0, 1 }, { 1, 1 }, { 2, 1 } })
			wood.play(c[0], c[1], false, woodMap);
		assertFalse(wood.isSolved());
		wood.play(1, 0, false, woodMap); // the last wood cell
		assertTrue(wood.isSolved());
		// The key is the width and height, then the states row by row from the bottom, left to
		// right. Wood at (1, 0), (0, 1), (1, 1), (2, 1) and (2, 2) lands at positions 1, 3, 4, 5
		// and 8 as -1; the other cells, numbers included, read -99.
		assertEquals("3,3,-99,-1,-99,-1,-1,-1,-99,-99,-1", wood.getStateKey());
	}

	@Test
	public void deductionsRestoreTheIslandsOnceSolvedAndFixEnclosedWood() {
		LevelLogic board = new LevelLogic(context, "t1");
		LevelGeometryManager map = geometry(board);
		board.play(2, 2, false, map);
		// With only one wood cell placed, applyDeductions reports false. After all five are placed
		// it reports true, restores the grass and number states and fixes the enclosed wood cell.
		assertFalse(board.applyDeductions(map));
		for (int[] c : new int[][] { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 1, 0 } })
			board.play(c[0], c[1], false, map);
		assertTrue(board.applyDeductions(map));
		assertEquals(0, board.cells[1][2].state); // the grass cell restored
		assertEquals(2, board.cells[0][2].state); // the number restored
		assertTrue(board.cells[1][1].fixed);
	}

	@Test
	public void schoolBoardsAreTransformedInsideTheGridAndWidened() {
		// The school board is built eight times, and every build must keep the same rules: width
		// 6, each cell's col equal to its x, four numbers, and no number in cell (0, 0).
		for (int i = 0; i < 8; i++) {
			LevelLogic board = new LevelLogic(context, "school_4x4");
			assertEquals("school_4x4", board.getLevelName());
			assertEquals(6, board.width);
			int numbers = 0;
			for (int x = 0; x < 6; x++)
				for (int y = 0; y < 4; y++) {
					assertEquals(x, board.cells[x][y].col);
					numbers += board.cells[x][y].startState > 0 ? 1 : 0;
				}
			assertEquals(4, numbers);
			assertEquals(0, board.cells[0][0].startState);
		}
	}

	@Test
	public void worldMapFileAndItsErrors() {
		JobsTest.done("t1");
		MapLogic map = new MapLogic(log, context, models, GameView.worldMapFile);
		assertEquals(17, map.width);
		assertEquals(20, map.height);
		assertEquals("t1", map.specialFields[0].levelKey);
		assertEquals("t7", map.specialFields[6].levelKey);
		assertEquals("bonus_easy", map.bonusFields[1].levelKey);
		assertEquals(2, map.bonusFields[2].difficulty); // 22: bonus field 2, difficulty 2
		assertTrue(map.grid[0][0].blocked);
		assertTrue(map.grid[1][11].visible); // below the done tutorial
		assertFalse(map.grid[1][6].visible);
		assertEquals(4, map.unlockedSchoolCount); // the base levels, variant 1
		assertEquals("sproxel_wood_10x10_dark.cko", map.grid[1][6].mapFileName);
		// t1, done with no hints or mistakes, counts as one of 18 levels completed and as one gold
		// medal. resetProgress then clears its LevelDone preference.
		assertTrue(map.getSummaryText().startsWith("Levels completed: 1/18\nGold: 1 Silver: 0"));
		map.resetProgress(context);
		assertFalse(GameRun.prefs().getBoolean("LevelDone_t1", true));

		// A file that is not a map leaves grid null and unlockedCount at 99999.
		MapLogic wrong = new MapLogic(log, context, models, "level/t1"); // not a map: "nuri"
		assertNull(wrong.grid);
		assertEquals(99999, wrong.unlockedCount);
	}

	@Test
	public void medalsTicksAndSchoolTimes() {
		MapField field = new MapField(null, "?");
		// Each row is hints, mistakes and the expected medal: 0 and 0 give 5, 0 and 1 give 4, 1
		// and 0 give 3, 1 and 1 give 2, and 0 and 4 give 1.
		int[][] cases = { { 0, 0, 5 }, { 0, 1, 4 }, { 1, 0, 3 }, { 1, 1, 2 }, { 0, 4, 1 } };
		for (int[] c : cases) {
			field.hints = c[0];
			field.mistakes = c[1];
			assertEquals(c[2], field.getMedal());
		}
		for (int i = 1; i <= 5; i++)
			field.tick();
		assertTrue(field.isTickFull());
		field.addTime(42.7f);
		field.bestSchoolTime = 50;
		field.totalSchoolTime = 0;
		// With a best of 50, the 42.7 s run is a record. It becomes 42, the whole seconds with the
		// fraction dropped, and the run counts as 5 school plays.
		assertTrue(field.recordSchoolRun());
		assertEquals(42, field.bestSchoolTime);
		assertEquals(5, field.schoolPlays);
		assertEquals(40, field.getAverageSchoolTime());
		// A tick after the run starts the count again at 1 pending tick, and recordSchoolRun then
		// returns false.
		field.tick();
		assertEquals(1, field.pendingTicks);
		assertFalse(field.recordSchoolRun());
	}

	@Test
	public void levelStylesPickGroundAndDecorationModels() {
		LevelStyle small = new LevelStyle(context, "t1", false);
		// The ground model depends on the cell coordinates and flags passed in; the large garden
		// style uses sand wood models.
		SproxelSettings ground = small.getGroundSproxel(0, 0, true, true, false);
		assertEquals("sproxel_grass_10x10_inner.cko", ground.tag);
		assertEquals("sproxel_wood_10x10_light.cko", small.getGroundSproxel(1, 1, false, true, false).tag);
		assertTrue(small.getDecoSproxel(1, 1).tag.startsWith("sproxel_wood_deco_"));
		assertTrue(small.getDecoSproxel(0, 0).tag.startsWith("sproxel_grass_deco_"));
		LevelStyle large = new LevelStyle(context, "garden_large", false);
		assertEquals("sproxel_wood_sand_8x8.cko", large.getGroundSproxel(1, 0, false, true, false).tag);
		try {
			// Decoration for cell (3, 0) is out of the style's range, and the RuntimeException's
			// message must say so.
			small.getDecoSproxel(3, 0);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("out of range"));
		}
	}

	@Test
	public void schoolLevelsAreNotStoredOnPause() throws Exception {
		JobsTest.done("t1", "base1");
		GameRun run = new GameRun().toMap();
		run.open(1, 10);
		run.cellTap(1, 1);
		run.pause();
		assertFalse(GameRun.prefs().contains("stored_level_school_4x4"));
		assertTrue(GameRun.prefs().contains("MapScrollTargetX"));
	}
}
