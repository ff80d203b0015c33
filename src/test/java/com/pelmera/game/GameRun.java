package com.pelmera.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelmera.princess_demo.LauncherActivity;
import com.pelmera.stubs.GlStandIn;
import com.pelmera.stubs.MediaStandIn;
import com.pelmera.tools.GuiTextBox;
import com.pelmera.tools.Screen;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part: starts the launcher Activity, drives the renderer as the GL thread would
 * (through the GL stand-in), feeds touches and keys, and reads what the player sees and hears.
 */
public class GameRun {
	public static final int WIDTH = 480, HEIGHT = 854;
	public final ActivityController<LauncherActivity> controller;
	public final LauncherActivity activity;
	public final GameView view;
	public final GlStandIn gl = new GlStandIn();
	private Map<String, ?> prefsShown = new HashMap<String, Object>();
	private String toastShown = null;
	private int songsShown = 0, soundsShown = 0;
	private long time = 0;

	public GameRun() throws Exception {
		if (System.getProperty("log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		dalvik.system.CloseGuard.setEnabled(false);
		MediaStandIn.songs.clear();
		MediaStandIn.sounds.clear();
		MediaStandIn.install(RuntimeEnvironment.getApplication());
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		activity = controller.get();
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface();
	}

	/** The surface comes (back): created, sized, and a first frame. */
	public void surface() {
		view.onSurfaceCreated(gl.gl, null);
		view.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
		frames(1);
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			view.onDrawFrame(gl.gl);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Draws frames for ms milliseconds of real time, one every 20 ms, as the GL thread would. */
	public void waitMillis(long ms) throws InterruptedException {
		long next = System.currentTimeMillis(), end = next + ms;
		while (next < end) {
			view.onDrawFrame(gl.gl);
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			next += 20;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The orientation sensor reports these angles to its listeners, as the device would. */
	public void tilt(float a, float b, float c) {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { a, b, c }).setTimestamp(System.nanoTime()).build(), sensor);
		frames(1);
	}

	private void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time += 50, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int step = 1; step <= 4; step++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 4, y1 + (y2 - y1) * step / 4);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(1);
	}

	/** A second finger comes down (ACTION_POINTER_2_DOWN). */
	public void second() {
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), WIDTH / 2, HEIGHT / 2);
		frames(1);
	}

	/** A key goes to the game view first and, when it does not handle it, to the Activity. */
	public boolean key(int code) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
		boolean handled = view.onKeyDown(code, down);
		if (!handled && activity.onKeyDown(code, down))
			activity.onKeyUp(code, KeyEvent.changeFlags(up, up.getFlags() | KeyEvent.FLAG_TRACKING));
		ShadowLooper.idleMainLooper();
		frames(1);
		return handled;
	}

	public void pause() {
		controller.pause();
	}

	public void resume() {
		controller.resume();
		surface();
	}

	/** The text box on screen showing text, else the first one whose text contains it, or null. */
	public GuiTextBox box(String text) {
		GuiTextBox part = null;
		for (GuiTextBox box : onScreen()) {
			if (Screen.text(box).equals(text))
				return box;
			if (part == null && Screen.text(box).contains(text))
				part = box;
		}
		return part;
	}

	/** The visible text boxes that lie on the screen. */
	public java.util.List<GuiTextBox> onScreen() {
		java.util.List<GuiTextBox> shown = new java.util.ArrayList<GuiTextBox>();
		for (GuiTextBox box : Screen.boxes(view.guiRoot)) {
			int[] r = Screen.rect(box, WIDTH, HEIGHT);
			if (r[2] > 0 && r[0] < WIDTH && r[3] > 0 && r[1] < HEIGHT)
				shown.add(box);
		}
		return shown;
	}

	/** From the logo over the story page to the main screen, the camera settled. */
	public GameRun toMap() {
		frames(30);
		tap("Continue");
		frames(30);
		tap("Go on");
		frames(40);
		return this;
	}

	/** The next Activity started, unwrapped from a chooser; null when none. */
	public Intent nextIntent() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Intent inner = intent == null ? null : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return inner != null ? inner : intent;
	}

	/** Taps the middle of the visible box showing text. */
	public void tap(String text) {
		int[] r = Screen.rect(box(text), WIDTH, HEIGHT);
		tap((r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f);
	}

	/** The board, top row first: . open, W wood, G grass, x wrong, digits the numbers. */
	public String board() {
		LevelLogic b = view.levelView.board;
		StringBuilder out = new StringBuilder();
		for (int y = b.height - 1; y >= 0; y--) {
			for (int x = 0; x < b.width; x++) {
				TileState c = b.cells[x][y];
				out.append(!c.enabled ? 'x' : c.startState > 0 ? (char) ('0' + c.startState) : c.state == -99 ? '.' : c.state < 0 ? 'W' : 'G');
			}
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * The screen position of a board cell, for a tap, as GameLevel.fieldClick reads a touch back:
	 * a board over 8 x 12 in its 10 x 17.75 area, zoomed 1.25 and panned (the pan settled first).
	 */
	public float[] cell(int x, int y) {
		GameLevel level = view.levelView;
		for (int i = 0; i < 200 && level.isZoomed() && !Screen.settled(level); i++)
			frames(1);
		float w = level.isScalable() ? 10 : 8, h = level.isScalable() ? 17.75f : 14.2f, zoom = level.isZoomed() ? 1.25f : 1;
		float fx = (x + 0.5f + (w - level.board.width) / 2 + (zoom > 1 ? Screen.scrollX(level) : 0)) / w;
		float fy = (y + 0.5f + (h - level.board.height) / 2 + (zoom > 1 ? Screen.scrollY(level) : 0)) / h;
		return new float[] { (0.5f + (fx - 0.5f) * zoom) * WIDTH, (0.5f - (fy - 0.5f) * zoom - 0.028169015f) * HEIGHT };
	}

	/** The screen position of map field (x, y), counted from the bottom left, as the map is scrolled now. */
	public float[] field(int x, int y) throws Exception {
		java.io.BufferedReader map = new java.io.BufferedReader(new java.io.InputStreamReader(activity.getAssets().open(GameView.worldMapFile)));
		map.readLine();
		int width = Integer.parseInt(map.readLine().split("x")[0]);
		float fx = (x + 0.5f - (width - 8) / 2f + Screen.scrollX(view.mapView)) / 8;
		float fy = (y - view.mapView.getScrollOffset() + 0.5f + 3.1f) / 14.2f + 0.03521127f;
		return new float[] { fx * WIDTH, (1 - fy) * HEIGHT };
	}

	/** Puts wood on every open wood cell of the board. */
	public void solve() {
		LevelLogic b = view.levelView.board;
		for (int x = 0; x < b.width; x++)
			for (int y = 0; y < b.height; y++)
				if (b.cells[x][y].startState < 0 && b.cells[x][y].state == -99) {
					float[] at = cell(x, y);
					tap(at[0], at[1]);
				}
	}

	public static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GameView.prefsName, Activity.MODE_PRIVATE);
	}

	/** Opens the board of map field (x, y). */
	public void open(int x, int y) throws Exception {
		float[] at = field(x, y);
		tap(at[0], at[1]);
		frames(3);
	}

	/** Taps board cell (x, y). */
	public void cellTap(int x, int y) {
		float[] at = cell(x, y);
		tap(at[0], at[1]);
	}

	public String show() {
		StringBuilder out = new StringBuilder();
		com.pelmera.tools.Point3 t = view.cameraController.getTarget();
		out.append(String.format("camera: target (%.3f, %.3f)%s\n", t.x / 9, t.y / 15.2f, view.cameraController.moving ? " moving" : ""));
		for (GuiTextBox box : onScreen()) {
			int[] r = Screen.rect(box, WIDTH, HEIGHT);
			out.append(String.format("  [%d,%d %d,%d]%s %s\n", r[0], r[1], r[2], r[3], Screen.blinking(box) ? " blinking" : "", Screen.text(box).replace("\n", " | ")));
		}
		if (view.mapView != null && t.x == 0 && t.y == 0)
			out.append("map:\n").append(Screen.map(view.hudRenderer));
		if (view.levelView != null)
			out.append("board ").append(view.levelView.board.getLevelName()).append(view.levelView.isZoomed() ? " (zoomed)" : "").append(":\n").append(board());
		if (view.state == -3)
			out.append(String.format("3D: rotation %.1f %.1f %.1f\n", Screen.rotation(view)[0], Screen.rotation(view)[1], Screen.rotation(view)[2]));
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(toastShown))
			out.append("toast: ").append(toast.replace("\n", " | ")).append('\n');
		toastShown = toast;
		for (Intent shown; (shown = nextIntent()) != null;) {
			out.append("intent: ").append(shown.getAction()).append(' ').append(shown.getDataString() != null ? shown.getDataString() : "")
					.append(shown.hasExtra(Intent.EXTRA_SUBJECT) ? " subject: " + shown.getStringExtra(Intent.EXTRA_SUBJECT) : "").append('\n');
		}
		for (; songsShown < MediaStandIn.songs.size(); songsShown++)
			out.append("song: ").append(MediaStandIn.songs.get(songsShown)).append('\n');
		for (; soundsShown < MediaStandIn.sounds.size(); soundsShown++)
			out.append("sound: ").append(MediaStandIn.sounds.get(soundsShown)).append('\n');
		Map<String, ?> prefs = new HashMap<String, Object>(activity.getSharedPreferences(GameView.prefsName, Activity.MODE_PRIVATE).getAll());
		for (Map.Entry<String, ?> e : prefs.entrySet())
			if (!e.getValue().equals(prefsShown.get(e.getKey())))
				out.append("pref: ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		prefsShown = prefs;
		if (activity.isFinishing())
			out.append("the activity finished\n");
		return out.toString();
	}
}
