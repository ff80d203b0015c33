/*
 * Plays each feature of the game end to end through GameRun. Every test builds a fresh GameRun,
 * which starts the launcher Activity and draws a first frame, and most then walk to the main map
 * with toMap. The tests tap, drag and send keys, then check the text boxes on screen, the camera
 * target, the saved preferences, the songs and sounds recorded by MediaStandIn, and the intents
 * started. Tests call done before building the GameRun, so the map starts with those levels
 * finished. Static state that outlives an Activity is put back by resetStatics after every test:
 * bought packs, billing availability, and GameMap's score code and scroll offset.
 */
package com.pelmera.game;

import android.content.Intent;
import android.view.KeyEvent;

import com.pelmera.stubs.BillingService;
import com.pelmera.stubs.MediaStandIn;
import com.pelmera.tools.Screen;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** One test for each job of the game, played on the running app as a player would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Tests compare the camera target's y with this value, within 0.01, to tell that the story or
	 * rules page is in view; a y of 0 means the main map.
	 */
	static final float CELL_Y = 15.2f; // camera units of one cell row

	/**
	 * Runs after each test. It restores static state that the next test's fresh Activity would
	 * otherwise inherit.
	 */
	@After
	public void resetStatics() throws Exception {
		// Both packs go back to unbought because purchasesAnswerUnpaidUntilATestMarksAPackBought
		// marks princess_levels1 bought. mainScreenShowsTheMapWithProgressAndScrolls relies on
		// both scroll buttons staying off.
		BillingService.setBought("princess_levels1", false);
		BillingService.setBought("princess_levels2", false);
		BillingService.setAvailable(true);
		// Both fields are private statics of GameMap, so they are reached by reflection. Passing a
		// null receiver to set works only because they are static.
		Field code = GameMap.class.getDeclaredField("lastScoreCode"), offset = GameMap.class.getDeclaredField("scrollOffset");
		code.setAccessible(true);
		offset.setAccessible(true);
		code.set(null, null);
		// The scroll offset goes back to 6. purchasesAnswerUnpaidUntilATestMarksAPackBought leaves
		// it at 0 after "To south".
		offset.set(null, 6);
	}

	/**
	 * Marks each key as finished with no mistakes and no hints. By the medal table in RulesTest, 0
	 * hints and 0 mistakes give medal 5. The edit uses commit, so the values are written before
	 * the next GameRun reads them.
	 */
	static void done(String... keys) {
		for (String key : keys)
			GameRun.prefs().edit().putBoolean("LevelDone_" + key, true).putInt("Mistakes_" + key, 0).putInt("Hints_" + key, 0).commit();
	}

	/**
	 * Reads the camera's target rather than its current position, so the value is final even while
	 * the camera is still moving. In these tests 0 is the main map, CELL_Y the story page, -2.28
	 * the menu row, -17.25 settings and -47.65 the purchase page.
	 */
	static float targetY(GameRun run) {
		return run.view.cameraController.getTarget().y;
	}

	@Test
	public void startShowsLogoVoxelsThenParticlesWithMusic() throws Exception {
		GameRun run = new GameRun();
		assertTrue(MediaStandIn.songs.contains("music/logo_theme.ogg"));
		run.frames(30);
		assertNotNull(run.box("Continue"));
		assertTrue(Screen.blinking(run.box("What is new")));
		int left = Screen.logoFramesLeft(run.view);
		assertTrue(left > 0 && left < 12);
		run.frames(1);
		assertEquals(left - 1, Screen.logoFramesLeft(run.view));
		run.frames(15);
		assertEquals(0, Screen.logoFramesLeft(run.view));
		assertTrue(Screen.particles(run.view).drawParticles(run.gl.gl) > 0);
		assertTrue(run.gl.count("glDrawElements") > 0);
	}

	/**
	 * Starts with no WhatsNewHasBeenShownForVersion preference, which is why "What is new" is
	 * offered.
	 */
	@Test
	public void storyPageAndWhatsNew() throws Exception {
		GameRun run = new GameRun();
		run.frames(30);
		run.tap("What is new");
		run.frames(30);
		assertEquals(CELL_Y, targetY(run), 0.01);
		assertNotNull(run.box("What is new:"));
		// The shown version is stored as "1". The second GameRun below starts with that preference
		// already set.
		assertEquals("1", GameRun.prefs().getString("WhatsNewHasBeenShownForVersion", null));
		run.tap("Send mail");
		// nextIntent unwraps the chooser, so the ACTION_SEND inside it is checked here.
		Intent mail = run.nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback on Princess Nuriko", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		run.tap("Go on");
		assertNotNull(run.box("Long ago a princess"));
		run.tap("Go on");
		run.frames(30);
		assertEquals(0, targetY(run), 0.01);
		assertTrue(Screen.particles(run.view).drawParticles(run.gl.gl) > 0); // the blossoms of leaving the page

		// A second GameRun in the same test sees the preferences the first one wrote. Its
		// "Continue" leads straight to the story page, which shows the story text.
		run = new GameRun();
		run.frames(30);
		run.tap("Continue");
		run.frames(30);
		assertEquals(CELL_Y, targetY(run), 0.01);
		assertNotNull(run.box("Long ago a princess"));
	}

	@Test
	public void mainScreenShowsTheMapWithProgressAndScrolls() throws Exception {
		done("t1");
		GameRun run = new GameRun().toMap();
		assertNotNull(run.box("Princess Nuriko"));
		assertNotNull(run.box("A garden of number puzzles"));
		assertNotNull(run.box("Select a level"));
		// blocked fields nothing, locked 0, tutorials their number, levels their difficulty, done ones a medal
		assertEquals("c\nE23456\na  0\n000\n\n\n7\n0\n", Screen.map(run.view.hudRenderer));
		// Neither scroll button is on while both packs are unbought, as resetStatics leaves them.
		// After princess_levels1 is bought, the south one turns on.
		assertFalse(run.view.scrollSouthButton.isEnabled());
		assertFalse(run.view.scrollNorthButton.isEnabled());
		float before = Screen.scrollX(run.view.mapView);
		// A 100-pixel drag to the left must move the map's scroll by more than one unit. Thirty
		// frames let the scroll come to rest before it is read.
		run.drag(300, 400, 200, 400);
		run.frames(30);
		float dragged = Screen.scrollX(run.view.mapView);
		assertTrue(dragged < before - 1);
		// A tap at x 470, 10 pixels from the right edge of the 480-wide screen, scrolls further in
		// the same direction as the drag.
		run.tap(470, 400);
		run.frames(30);
		float after = Screen.scrollX(run.view.mapView);
		assertTrue(after < dragged - 1);
		// field reads the current scroll, so it is called only after the scroll has settled.
		// Tapping a field saves that scroll as MapScrollTargetX, checked within 0.05.
		float[] at = run.field(5, 12);
		run.tap(at[0], at[1]);
		assertEquals(after, GameRun.prefs().getFloat("MapScrollTargetX", 99), 0.05);
	}

	/**
	 * Keeps only the characters listed in chars; for example, count("1.W\nGx.\n", "WG") is 2.
	 * chars is placed inside a regex bracket class, so characters with a meaning there would
	 * change what is counted.
	 */
	static int count(String board, String chars) {
		return board.replaceAll("[^" + chars + "]", "").length();
	}

	/**
	 * With t1 done, field (1, 11) opens base1, a 4 x 4 board. The test uses one hint and makes one
	 * mistake, then solves it, so the stored result is 1 hint and 1 mistake.
	 */
	@Test
	public void playALevelWithMistakeHintNoteModeAndCompletion() throws Exception {
		done("t1");
		GameRun run = new GameRun().toMap();
		run.open(1, 11);
		assertEquals("1.2.\n....\n3...\n....\n", run.board());
		run.tap("Hint");
		assertEquals(1, count(run.board(), "WG"));
		int gx = 0, gy = 0;
		// Of these two cells, the one the hint left open (state -99) is picked. The test expects
		// it to be grass, so wood placed on it marks one x.
		for (TileState c : new TileState[] { run.view.levelView.board.cells[2][2], run.view.levelView.board.cells[2][1] })
			if (c.state == -99) { gx = c.col; gy = c.row; }
		float[] at = run.cell(gx, gy);
		run.tap(at[0], at[1]);
		assertEquals(1, count(run.board(), "x"));
		assertTrue(run.box("wrong") != null || run.box("does not belong") != null);
		// Tapping the wrong cell again removes the wood, so the x count drops back to 0.
		run.tap(at[0], at[1]);
		assertEquals(0, count(run.board(), "x"));
		// The mode button's label shows the current mode. Tapping "Wood" switches to grass mode,
		// the label then reads "Grass", and the next tap sets that cell's state to 0.
		run.tap("Wood");
		assertNotNull(run.box("Grass"));
		run.tap(at[0], at[1]);
		assertEquals(run.view.levelView.board.cells[gx][gy].state, 0);
		// Switches back to wood mode before solve, because solve only taps cells and relies on the
		// mode to put wood.
		run.tap("Grass");
		run.solve();
		assertEquals(9, count(run.board(), "W"));
		assertNotNull(run.box("You used 1 hint"));
		assertTrue(MediaStandIn.songs.contains("music/level_completed.ogg"));
		assertTrue(GameRun.prefs().getBoolean("LevelDone_base1", false));
		// Hints 1 and mistakes 1 give medal 2, which is the "B" the map shows below. The same pair
		// appears in the medal table in RulesTest.
		assertEquals(1, GameRun.prefs().getInt("Hints_base1", -1));
		assertEquals(1, GameRun.prefs().getInt("Mistakes_base1", -1));
		// The 200 frames run past the completion display. A tap in the middle of the screen then
		// leaves the board, and 40 frames bring the map back.
		run.frames(200);
		run.tap(240, 400);
		run.frames(40);
		assertNull(run.view.levelView);
		// medal 2 for a hint and a mistake; the school field below is open now
		assertTrue(Screen.map(run.view.hudRenderer).startsWith("c\nE23456\nB  0\nb00\n"));
	}

	/**
	 * Field (1, 12) opens tutorial t1, a 3 x 3 board with wood tapped into cells (0, 1) and (1,
	 * 1).
	 */
	@Test
	public void leaveAndResumeALevelThenReset() throws Exception {
		GameRun run = new GameRun().toMap();
		run.open(1, 12);
		for (int[] c : new int[][] { { 0, 1 }, { 1, 1 } }) {
			float[] xy = run.cell(c[0], c[1]);
			run.tap(xy[0], xy[1]);
		}
		assertEquals("2..\nWW.\n1.1\n", run.board());
		run.key(KeyEvent.KEYCODE_BACK);
		run.frames(2);
		assertNull(run.view.levelView);
		// The stored key is the width, the height, then each cell's state row by row from the
		// bottom and left to right. Cells (0, 1) and (1, 1) are at positions 1 * 3 + 0 = 3 and 1 *
		// 3 + 1 = 4, the two -1 entries; the numbers are stored as -99 like the open cells.
		assertEquals("3,3,-99,-99,-99,-1,-1,-99,-99,-99,-99", GameRun.prefs().getString("stored_level_t1", null));
		// Leaving t1 with BACK shows the advert page (see toAdvertPage), and its "Continue"
		// returns to the map. Opening the field again restores the board from the stored key.
		run.tap("Continue");
		run.frames(30);
		run.open(1, 12);
		assertEquals("2..\nWW.\n1.1\n", run.board());
		// Reset removes both wood cells but keeps the numbers.
		run.tap("Reset");
		run.frames(3);
		assertEquals("2..\n...\n1.1\n", run.board());
	}

	@Test
	public void tutorialLessonShowsItsTexts() throws Exception {
		GameRun run = new GameRun().toMap();
		run.tap("Learn");
		run.frames(40);
		run.tap("Lesson 2");
		run.frames(5);
		assertEquals("t2", run.view.levelView.board.getLevelName());
		assertNotNull(run.box("Two islands never touch"));
	}

	/**
	 * "Watch easy" loads bonus_easy and replays recorded touches. The replay is awaited in real
	 * time, so the loop sleeps as well as drawing frames, bounded at 8000 ms.
	 */
	@Test
	public void learnDemoReplaysTouchesUntilATouch() throws Exception {
		GameRun run = new GameRun().toMap();
		run.tap("Learn");
		run.frames(40);
		run.tap("Watch easy");
		run.frames(2);
		assertEquals("bonus_easy", run.view.levelView.board.getLevelName());
		long end = System.currentTimeMillis() + 8000;
		while (!run.board().contains("W") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			run.frames(1);
		}
		assertTrue(run.board().contains("W"));
		// A touch stops the replay. The board must then stay the same through 1.5 s of real time
		// and three more frames.
		run.tap(240, 80);
		String board = run.board();
		Thread.sleep(1500);
		run.frames(3);
		assertEquals(board, run.board());
	}

	/**
	 * With t4 done, field (4, 11) opens a scalable board. second() toggles the zoom each time a
	 * second finger comes down.
	 */
	@Test
	public void largeBoardZoomsWithASecondFingerAndPans() throws Exception {
		done("t4");
		GameRun run = new GameRun().toMap();
		run.open(4, 11);
		assertTrue(run.view.levelView.isScalable());
		assertFalse(run.view.levelView.isZoomed());
		run.second();
		assertTrue(run.view.levelView.isZoomed());
		float before = Screen.scrollX(run.view.levelView);
		// A 300-pixel drag to the right while zoomed must pan the board by more than 0.5.
		run.drag(100, 400, 400, 400);
		run.frames(20);
		assertTrue(Screen.scrollX(run.view.levelView) > before + 0.5);
		// cell waits for the pan to settle and then maps the cell through the 1.25 zoom and the
		// current scroll.
		run.cellTap(4, 4); // through the zoom and the pan
		// board() lists the top row first. Index 4 is row 4 from the bottom only because this
		// board has 9 rows (9 - 1 - 4 = 4).
		assertEquals('W', run.board().split("\n")[4].charAt(4));
		run.second();
		assertFalse(run.view.levelView.isZoomed());
	}

	/**
	 * With t1 and base1 done, field (1, 10) opens the school board. It is 6 cells wide and must be
	 * solved five times in a row, with pendingTicks counting the rounds from 1 to 5.
	 */
	@Test
	public void schoolLevelRunsFiveTimedRounds() throws Exception {
		done("t1", "base1");
		GameRun run = new GameRun().toMap();
		float[] at = run.field(1, 10);
		run.tap(at[0], at[1]);
		for (int round = 1; round <= 5; round++) {
			run.frames(3);
			// The advert page sits at camera x -9 (see advertPageButtons), so a negative x target
			// means it is showing.
			if (run.view.cameraController.getTarget().x < 0) { // the demo's advert page comes between the rounds
				run.tap("Continue");
				run.frames(40);
			}
			assertEquals("school_4x4", run.view.levelView.board.getLevelName());
			assertEquals(6, run.view.levelView.board.width);
			assertEquals(round, run.view.levelView.stats.pendingTicks);
			if (round == 1) {
				// Only round 1 sleeps, so at least a second of play time is measured before the
				// best time is saved.
				Thread.sleep(1100); // the school clock runs while a board is played
				run.frames(1);
			}
			if (round == 5) { // slower than the best run: a grade, and the time as it is
				// With schoolTime set to 33, the last round's text reads "5 boards in 0:33.".
				run.view.levelView.stats.bestSchoolTime = 20;
				run.view.levelView.stats.schoolTime = 33;
			}
			run.solve();
			// The 300 frames run until the round's end text is on screen. The tap in the middle of
			// the screen then starts the next round, or in round 5 leaves the board.
			run.frames(300);
			assertNotNull(run.box(round < 5 ? "Board done!" : "5 boards in 0:33."));
			run.tap(240, 400);
		}
		run.frames(40);
		assertNull(run.view.levelView);
		assertEquals(5, GameRun.prefs().getInt("SPlays_school_4x4", 0));
		int best = GameRun.prefs().getInt("SBest_school_4x4", 0);
		// The best time comes from clock time measured during the test, so only its range is
		// checked.
		assertTrue(best >= 1 && best < 35999);
		assertTrue(run.view.mapView.getStatus().contains("School Plays: 5"));
	}

	@Test
	public void rulesPagesOnTheStoryPage() throws Exception {
		GameRun run = new GameRun().toMap();
		run.tap("Learn");
		run.frames(40);
		run.tap("Rules");
		run.frames(40);
		assertEquals(CELL_Y, targetY(run), 0.01);
		assertNotNull(run.box("Rules (1 of 5)"));
		run.tap("Go on");
		assertNotNull(run.box("Rules (2 of 5)"));
		// MENU turns the rules page just as "Go on" does, moving from page 2 to page 3.
		run.key(KeyEvent.KEYCODE_MENU);
		assertNotNull(run.box("Rules (3 of 5)"));
	}

	@Test
	public void settingsPage() throws Exception {
		done("t1");
		GameRun run = new GameRun().toMap();
		// On the map, MENU opens the settings page at camera y -17.25.
		run.key(KeyEvent.KEYCODE_MENU);
		run.frames(40);
		assertEquals(-17.25f, targetY(run), 0.01);
		run.tap("Music: high");
		assertNotNull(run.box("Music: off"));
		// Turning music off stores 0 as MusicVolume.
		assertEquals(0, GameRun.prefs().getInt("MusicVolume", -1));
		assertEquals("music/level_completed.ogg", MediaStandIn.songs.get(MediaStandIn.songs.size() - 1));
		run.tap("Sound: high");
		assertNotNull(run.box("Sound: off"));
		assertEquals(0, GameRun.prefs().getInt("SoundVolume", -1));
		run.tap("Patterns: on");
		assertFalse(GameRun.prefs().getBoolean("BackgroundPatternsVisible", true));
		assertFalse(Screen.blendEnabled(run.view.mainPanel));
		run.tap("Map decorations: on");
		assertFalse(GameRun.prefs().getBoolean("MapDecoVisible", true));
		assertFalse(GameView.mapDecoVisible);
		run.tap("Map medals: on");
		assertFalse(GameRun.prefs().getBoolean("MapMedalsVisible", true));
		run.tap("Show scores: auto");
		assertFalse(GameRun.prefs().getBoolean("AutoShowSubmitScores", true));
		run.tap("Mistakes: tell at once");
		assertNotNull(run.box("Mistakes: tell later"));
		// Switching to "tell later" stores stateRunning, and the static defaultState changes to
		// match.
		assertEquals(GameView.stateRunning, GameRun.prefs().getInt("DifficultyMode", -1));
		assertEquals(GameView.stateRunning, GameView.defaultState);
		// The reset button's rectangle is looked up once and then tapped by position, so the later
		// taps do not depend on its label still showing that text. The first three taps leave t1
		// done; the fourth clears it and builds a new GameMap.
		int[] reset = Screen.rect(run.box("Reset all levels"), GameRun.WIDTH, GameRun.HEIGHT);
		GameMap map = run.view.mapView;
		for (int tap = 0; tap < 3; tap++)
			run.tap((reset[0] + reset[2]) / 2, (reset[1] + reset[3]) / 2);
		assertTrue(GameRun.prefs().getBoolean("LevelDone_t1", false));
		run.tap((reset[0] + reset[2]) / 2, (reset[1] + reset[3]) / 2);
		assertFalse(GameRun.prefs().getBoolean("LevelDone_t1", true));
		assertNotSame(map, run.view.mapView);
		run.key(KeyEvent.KEYCODE_MENU);
		run.frames(40);
		run.tap("Back");
		assertEquals(0, targetY(run), 0.01);
		// The taps above turned off these statics of GameView, and resetStatics does not restore
		// them, so the test sets them back for the tests that follow.
		GameView.mapDecoVisible = GameView.mapMedalsVisible = true;
	}

	@Test
	public void scoresPanelSubmitViewBackAndAutoShow() throws Exception {
		done("t1");
		GameRun run = new GameRun().toMap();
		// With t1 done, the scores panel reports 1 level completed.
		run.tap("Scores");
		assertNotNull(run.box("Levels completed: 1/"));
		run.tap("Submit scores");
		String url = run.nextIntent().getDataString();
		assertTrue(url.startsWith("http://www.studio.example/highscores/submit?game=pna&h="));
		// The h parameter is everything after "&h=". It must equal the code the map computes from
		// "1".
		assertEquals(run.view.mapView.updateScoreCode("1"), url.substring(url.indexOf("&h=") + 3));
		run.tap("View scores");
		assertEquals("http://www.studio.example/scores/", run.nextIntent().getDataString());
		run.tap("Back");
		assertNull(run.box("Submit scores"));
		// a newly solved level changes the score code: the panel opens by itself, the hint blinks
		run.open(2, 12);
		run.solve();
		run.frames(200);
		run.tap(240, 400);
		run.frames(3);
		assertTrue(run.view.scoresPanel.isEnabled());
		assertTrue(Screen.blinking(run.box("View scores")));
	}

	@Test
	public void aboutPageAndMenuRow() throws Exception {
		GameRun run = new GameRun().toMap();
		run.tap("Menu");
		run.frames(40);
		// "Menu" moves the camera to the menu row at y -2.28. "Back" from the About page returns
		// it to the map at 0.
		assertEquals(-2.28f, targetY(run), 0.01);
		run.tap("More games");
		assertEquals("market://search?q=pub:Example+Studio", run.nextIntent().getDataString());
		run.tap("About");
		run.frames(40);
		assertNotNull(run.box("Credits"));
		run.tap("Visit our home page");
		assertEquals("http://www.studio.example/", run.nextIntent().getDataString());
		run.tap("Back");
		run.frames(40);
		assertEquals(0, targetY(run), 0.01);
	}

	/** Leaves the first tutorial with BACK, which shows the advert page in the demo. */
	static GameRun toAdvertPage() throws Exception {
		GameRun run = new GameRun().toMap();
		run.open(1, 12);
		run.key(KeyEvent.KEYCODE_BACK);
		run.frames(40);
		return run;
	}

	/**
	 * With billing available but nothing bought, buying the south pack answers "not paid" both as
	 * a toast and as a text box on screen.
	 */
	@Test
	public void purchasesAnswerUnpaidUntilATestMarksAPackBought() throws Exception {
		GameRun run = toAdvertPage();
		run.tap("Buy levels");
		run.frames(40);
		assertEquals(-47.65f, targetY(run), 0.01);
		run.tap("Buy the south");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Southern gardens was not bought: not paid."));
		assertNotNull(run.box("not paid."));
		assertFalse(run.view.purchaseManager.isPurchased("princess_levels1"));
		assertFalse(run.view.scrollSouthButton.isEnabled());

		// The pack is marked bought, then the Activity is paused and resumed so the game sees the
		// purchase. resume also recreates the surface through GameRun.surface.
		BillingService.setBought("princess_levels1", true);
		run.pause();
		run.resume();
		run.frames(40);
		assertNotNull(run.box("Thank you for purchasing"));
		assertNull(run.box("Buy the south"));
		assertNotNull(run.box("Buy the north"));
		assertTrue(run.view.scrollSouthButton.isEnabled());
		// Tapping the south pack's picture returns to the map and makes the south scroll button
		// blink.
		run.tap(240, 126); // the south pack's picture
		run.frames(40);
		assertEquals(0, targetY(run), 0.01);
		assertTrue(Screen.blinking(run.view.scrollSouthButton));
		run.tap("To south");
		// "To south" sets the scroll offset to 0. resetStatics puts it back to 6 for the next
		// test.
		assertEquals(0, run.view.mapView.getScrollOffset());
	}

	@Test
	public void advertPageButtons() throws Exception {
		GameRun run = toAdvertPage();
		// The advert page is at camera x -9. "Continue" brings x back to 0.
		assertEquals(-9, run.view.cameraController.getTarget().x, 0.01);
		run.tap("Download");
		assertTrue(run.nextIntent().getDataString().startsWith("market://details?id=com.example."));
		run.tap(240, 240); // the banner
		assertTrue(run.nextIntent().getDataString().startsWith("market://details?id=com.example."));
		run.tap("Buy full game");
		assertEquals("market://details?id=com.pelmera.princess", run.nextIntent().getDataString());
		run.tap("Continue");
		run.frames(40);
		assertEquals(0, run.view.cameraController.getTarget().x, 0.01);
	}

	@Test
	public void outroAfterTheLastBaseLevel() throws Exception {
		// With these four levels done, field (1, 13) is the last central level left. Solving it
		// shows the closing story page with particles.
		done("t1", "base1", "base2", "garden_large");
		GameRun run = new GameRun().toMap();
		run.open(1, 13);
		run.solve();
		run.frames(200);
		run.tap(240, 400);
		run.frames(40);
		assertEquals(CELL_Y, targetY(run), 0.01);
		assertNotNull(run.box("You finished every central"));
		assertTrue(Screen.particles(run.view).drawParticles(run.gl.gl) > 0);
		// Tapping the closing text opens the full game's store page.
		run.tap("You finished every central");
		assertEquals("market://details?id=com.pelmera.princess", run.nextIntent().getDataString());
	}

	@Test
	public void threeDModeFollowsTheSensorUntilATouch() throws Exception {
		GameRun run = new GameRun().toMap();
		// Tapping "3D" sets the view state to -3. A sensor reading of 30, 20 and 10 must give a
		// rotation of 9 around the third axis.
		run.tap("3D");
		assertEquals(-3, run.view.state);
		run.activity.onSensorChanged(android.hardware.SensorManager.SENSOR_ORIENTATION, new float[] { 30, 20, 10 });
		assertEquals(9, Screen.rotation(run.view)[2], 0.01);
		// Any touch leaves 3D mode, raising the state above -3 and playing the 3d_disabled sound.
		run.tap(240, 400);
		assertTrue(run.view.state > -3); // the touch left 3D mode
		assertTrue(MediaStandIn.sounds.contains("sound/3d_disabled.wav"));
	}

	@Test
	public void keys() throws Exception {
		GameRun run = new GameRun().toMap();
		// key sends the event to the game view first and to the Activity only when the view does
		// not handle it.
		run.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MediaStandIn.sounds.contains("sound/volume_changed.wav"));
		run.key(KeyEvent.KEYCODE_MENU);
		run.frames(40);
		run.key(KeyEvent.KEYCODE_BACK);
		run.frames(40);
		assertEquals(0, targetY(run), 0.01);
		// BACK on the map goes to the menu row at y -2.28 rather than closing the Activity.
		run.key(KeyEvent.KEYCODE_BACK);
		run.frames(40);
		assertEquals(-2.28f, targetY(run), 0.01);
		assertFalse(run.activity.isFinishing());
		// The logger is told to store its lines and send them when leaving. The line logged next
		// must appear in the EXTRA_TEXT of the intent that the final BACK starts, as the Activity
		// finishes.
		GameView.logger.storeLogLines_sendEmailWhenLeaving();
		GameView.logger.log(0, "a stored line");
		run.key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.nextIntent().getStringExtra(Intent.EXTRA_TEXT).contains("a stored line"));
		assertTrue(run.activity.isFinishing());
	}

	@Test
	public void soundAndMusicComeBackAfterPauseWithTheLevelStored() throws Exception {
		GameRun run = new GameRun().toMap();
		run.open(1, 12);
		run.cellTap(0, 1);
		assertTrue(MediaStandIn.sounds.contains("sound/field_placed.wav"));
		String song = "";
		// Waits at most 80 times 50 ms, which is 4 s, until the last song recorded is a level
		// song, one starting with music/n or music/m.
		for (int wait = 0; wait < 80 && !song.startsWith("music/n") && !song.startsWith("music/m"); wait++) {
			Thread.sleep(50); // the level's song fades in after the intro
			song = MediaStandIn.songs.get(MediaStandIn.songs.size() - 1);
		}
		assertTrue(song.startsWith("music/n") || song.startsWith("music/m"));
		run.pause();
		// Only cell (0, 1) holds wood, at position 1 * 3 + 0 = 3 of the stored states. The song
		// list is cleared before resuming, so the first song recorded afterwards must be the same
		// level song.
		assertEquals("3,3,-99,-99,-99,-1,-99,-99,-99,-99,-99", GameRun.prefs().getString("stored_level_t1", null));
		MediaStandIn.songs.clear();
		run.resume();
		assertEquals(song, MediaStandIn.songs.get(0));
		assertNotNull(run.box("Hint"));
	}
}
