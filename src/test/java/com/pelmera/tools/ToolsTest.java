package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;

import com.pelmera.princess_demo.R;
import com.pelmera.stubs.GlStandIn;
import com.pelmera.stubs.MediaStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The engine's parts: capture, device info, logging, timing, camera, scrolling, playback, models, text, sound. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final GlStandIn gl = new GlStandIn();
	final List<String> logged = new ArrayList<String>();
	/**
	 * Records a message only when isLoggable allows it, then passes it on unchanged, so assertions
	 * see the same filtering the real output uses.
	 */
	final LogOutput log = new LogOutput("com.pelmera.test") {
		@Override
		public void log(int level, String message) {
			if (isLoggable(level))
				logged.add(message);
			super.log(level, message);
		}
	};

	/**
	 * Takes one connection and reads until the sender closes it, so the result is one whole
	 * capture.
	 */
	static byte[] receiveOne(ServerSocket server) throws Exception {
		try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	void capture(int quality) {
		// GL hands back RGBA bytes, bottom row first: here the first pixel is red
		GL10 redFirst = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
				((IntBuffer) args[6]).put(0, ByteBuffer.wrap(new byte[] { -1, 0, 0, -1 }).order(ByteOrder.nativeOrder()).getInt());
			return method.invoke(gl.gl, args);
		});
		// The capture runs on its own thread because it sends over a socket while the test thread
		// must accept and read it; a checked exception is rethrown so that it ends the thread.
		new Thread(() -> {
			try {
				ScreenshotOpenGLES.saveScreenshot(log, redFirst, 0, 0, 8, 4, quality);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	@Test
	public void framesGoAsPngOrJpegToTheCaptureHostFromTheSetting() throws Exception {
		// The capture code sends to this host, so the test fails early if the property points
		// elsewhere.
		assertEquals("127.0.0.1", System.getProperty("capture.host"));
		try (ServerSocket server = new ServerSocket(16001, 1, InetAddress.getByName("127.0.0.1"))) {
			// A quality of -1 asks for PNG and 80 asks for JPEG; a PNG begins with a byte and then
			// "PNG", and a JPEG begins with FF D8.
			capture(-1);
			byte[] png = receiveOne(server);
			assertEquals("PNG", new String(png, 1, 3));
			// GL rows come bottom first, so the first pixel read lands in row 3, the last of 4.
			assertEquals(android.graphics.Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 3)); // at the bottom left
			capture(80);
			byte[] jpeg = receiveOne(server);
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
		}
		assertEquals(2, gl.count("glReadPixels"));
		try {
			// A zero width must be refused with a message that names it.
			ScreenshotOpenGLES.saveScreenshot(log, gl.gl, 0, 0, 0, 4, -1);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("width:0"));
		}
	}

	@Test
	public void tcpMessagesAreLengthPrefixed() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TcpClient client = new TcpClient(log, 2);
			client.connect("127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				Field socket = TcpClient.class.getDeclaredField("socket");
				socket.setAccessible(true);
				assertEquals(5, ((Socket) socket.get(client)).getSoLinger()); // seconds: a close waits at most 5 s
				OutputStream out = peer.getOutputStream();
				// Each message is a length byte followed by that many bytes: 5 then "hello", and
				// then 0 for an empty message.
				out.write(new byte[] { 5, 'h', 'e', 'l', 'l', 'o', 0 });
				out.flush();
				assertEquals("hello", client.receiveMessage());
				assertEquals("", client.receiveMessage());
				client.disconnect();
			}
		}
		try {
			new TcpClient(log, 2).receiveMessage();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("not connected"));
		}
	}

	@Test
	public void deviceInfoAndClampedLimits() {
		PhoneAbilities phone = new PhoneAbilities(log, 2);
		// Until queryGlInfo has run there are no limits, and any value gives 0.
		assertEquals(0, phone.checkMinMaxValue(40, 0)); // no limits before the GL query
		phone.queryGlInfo(gl.gl, 480, 854, "");
		assertTrue(phone.getInfo(2, true).contains("GL Version: OpenGL ES-CM 1.1\n"));
		assertTrue(phone.getInfo(3, false).contains("Max Texture Size: 2048 "));
		assertTrue(phone.getInfo(1, true).startsWith("BOARD: "));
		assertEquals("", phone.getInfo(5, true));
		assertEquals(64, phone.checkMinMaxValue(100, 0));
		assertEquals(1, phone.checkMinMaxValue(0, 0));
		assertEquals(2048, phone.checkMinMaxValue(4096, 1));
		assertEquals(2, phone.checkMinMaxValue(1, 1));
		assertTrue(phone.isSupported(1) && phone.isSupported(4));
		assertEquals(480, phone.getMinDimension());
		PhoneAbilities slow = new PhoneAbilities(log, 2);
		// With the PixelFlinger renderer features 1 and 4 are off and the limit for id 0 falls to
		// 6.
		slow.queryGlInfo(gl.gl, 320, 480, "PixelFlinger");
		assertFalse(slow.isSupported(4));
		assertFalse(slow.isSupported(1));
		assertEquals(6, slow.checkMinMaxValue(20, 0));
		try {
			slow.isSupported(8);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("unknown id"));
		}
	}

	@Test
	public void loggingByLevelAndCategoryAndMailingStoredLines() {
		// Level 1 passes level 1 and drops level 2; the category "net" uses its own level, and
		// logCategory without a level still gets through.
		log.setLogLevel(1);
		log.log(2, "too detailed");
		log.log(1, "info");
		log.setCategoryLevel("net", 1);
		log.logCategory("net", 3, "detail");
		log.logCategory("net", "summary");
		assertEquals(List.of("info", "[net] summary"), logged);
		log.sendLogEmail(activity);
		// Before storing is switched on, sendLogEmail starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		log.storeLogLines_sendEmailWhenLeaving();
		log.log(0, "same");
		log.log(0, "same");
		// Two identical lines are stored once with a count, and a line above the level is not
		// stored.
		log.log(5, "not stored");
		log.sendLogEmail(activity);
		// The started intent wraps the mail, which sits in EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("debug-info for test", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("1 lines same (LOGGED 2 TIMES)\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopWatchReportsAveragesAndResets() {
		log.setLogLevel(1);
		StopWatch watch = new StopWatch();
		watch.record("draw (gl)", 3);
		watch.record("draw (gl)", 3);
		watch.record("load", 1);
		// Entries recorded under the same id are averaged, and the TOTAL line follows the line for
		// each id.
		watch.report(log, "frame", 0, false);
		assertTrue(logged.get(0).matches("StopWatch AVG [0-9.]+ms FOR 3 draw \\(gl\\) AT 2 times\\."));
		assertTrue(logged.get(2).startsWith("StopWatch TOTAL "));
		logged.clear();
		watch.record("draw (gl)", 3);
		// After the first report only the new entry is left; the short form cuts the name at the
		// space, giving "draw".
		watch.report(log, "frame", 0, true);
		assertTrue(logged.get(0).matches("StopWatch [0-9.]+: [0-9.]+ draw, "));
		assertTrue(watch.elapsedMillis() >= 0);
		// Both signs are cut toward zero, so -1.27 gives -1.2 and not -1.3.
		assertEquals(1.2, watch.roundTenth(1.27), 1e-9);
		assertEquals(-1.2, watch.roundTenth(-1.27), 1e-9);
	}

	@Test
	public void cameraEasesToItsTargetCells() {
		OrthoCamera camera = new OrthoCamera();
		camera.setView(0, 10, 0, 0);
		// The first update after setView already moves the view and marks the camera as moving.
		GlMatrix view = camera.update(gl.gl);
		assertTrue(camera.moving);
		assertEquals(7.5f + 7.1f, view.top, 0.001);
		assertEquals(-4, view.left, 0.001);
		// Sixty frames of easing are enough to reach cell (0,0), and once there moving is cleared.
		for (int i = 0; i < 60; i++)
			camera.update(gl.gl);
		assertTrue(camera.isAt(0, 0));
		assertFalse(camera.moving);
		camera.snapTo(1, 0);
		assertEquals(9, camera.getTarget().x, 0.001);
		camera.setTarget(0, -1.135f);
		assertEquals(-17.252f, camera.getTarget().y, 0.001);
		int loads = gl.count("glLoadIdentity");
		// The new view and the new scale add four glLoadIdentity calls between them.
		camera.setView(0, 5, 0, 5); // a new view at rest, then a new scale: each loads the projection
		camera.update(gl.gl);
		camera.setScale(10, 17.75f);
		camera.update(gl.gl);
		assertEquals(loads + 4, gl.count("glLoadIdentity"));
	}

	@Test
	public void scrollingFollowsItsTargetAndIsPulledBackInsideTheBounds() {
		ScrollPosition scroll = new ScrollPosition(log, -1, 1, 0, 0, 2, 0.5f, -1, 1, 0, 0, false);
		// Cleared so that the check below proves scrollBy sets the flag.
		scroll.changed = false;
		scroll.scrollBy(1, 1);
		assertTrue(scroll.changed);
		assertEquals(2, scroll.targetX, 0.001);
		assertEquals(0, scroll.targetY, 0.001);
		// The first step clamps the position to the bound of 1; the next step pulls the target
		// back to that bound, after which position and target agree.
		scroll.smoothAndClamp();
		assertEquals(1, scroll.posX, 0.001);
		scroll.smoothAndClamp();
		assertEquals(1, scroll.targetX, 0.001); // passed the edge: the target comes back
		assertTrue(scroll.isSettled());
	}

	@Test
	public void playbackHandsOutRecordedTouchesWhenDue() throws Exception {
		InputPlayback playback = new InputPlayback(activity, "level/bonus_easy.watch", 10, 960, 1708);
		// Frames come out only when the given time reaches their recorded time: none at 10.5, the
		// down touch at 10.6, nothing at 10.65 and kind 1 at 10.75.
		assertNull(playback.nextFrame(10.5f));
		PlaybackFrame down = playback.nextFrame(10.6f);
		assertEquals(420, down.x, 0.01);
		assertEquals(0, down.kind);
		assertNull(playback.nextFrame(10.65f));
		assertEquals(1, playback.nextFrame(10.75f).kind);
		assertFalse(playback.isFinished());
		// A missing recording counts as finished straight away instead of throwing.
		assertTrue(new InputPlayback(activity, "level/none.watch", 0, 480, 854).isFinished());
	}

	@Test
	public void voxelModelsAreNormalisedAndBadFilesRefused() {
		VoxelModel canary = new VoxelModel();
		canary.load(activity, "sproxel_herr_von_achenwall.cko", false, 1);
		assertEquals(36, canary.vertexCount);
		assertEquals(-0.45f, canary.vertexBuffer.get(0), 0.001);
		assertEquals(0.3f, canary.scale, 0.001);
		// drawNext returns the number of vertices drawn, here all 36.
		assertEquals(36, canary.drawNext(gl.gl, false));
		VoxelModel wrong = new VoxelModel();
		// A path that climbs out of the model folder is refused, and fileName stays null.
		wrong.load(activity, "../level/t1", false, 1);
		assertNull(wrong.fileName);
	}

	@Test
	public void textBoxesPageWrapAndRevealTheirText() {
		GlyphUploader textures = new GlyphUploader(activity, log, new PhoneAbilities(log, 2), 2);
		textures.loadTexture(gl.gl, R.drawable.texture_gui, true, true, true, 1);
		assertEquals(1, textures.getTexture(R.drawable.texture_gui));
		PhoneAbilities screen = new PhoneAbilities(log, 2);
		screen.queryGlInfo(gl.gl, 480, 854, "");
		FontAtlas font = new FontAtlas(screen, textures, 512, gl.gl, activity.getAssets(), "timescrl.ttf", 28, 28, FontSettings.Plain, 1, 0, 0, 0);
		assertTrue(font.getTextWidth("WWW", 0, 3) > font.getTextWidth("iii", 0, 3));
		assertTrue(font.getTextWidth("iii", 0, 3) > 0);
		GuiBase root = new GuiBase();
		GuiTextBox box = new GuiTextBox(log, screen, 512, font, true, null, root, 0, 0, 8, 1, 0.5f, 0.6f, false);
		root.addChild(box);
		// With a wrap width of 5, "two words" is stored as two rows of one line.
		box.setWrapWidth(5);
		box.addLine("one");
		box.addLine("two words");
		assertEquals("two\nwords", box.lines.elementAt(1));
		assertEquals(2, box.getLineCount());
		// The first call returns false; the second returns true and leaves the index at 0.
		assertFalse(box.nextLine());
		assertTrue(box.nextLine());
		assertEquals(0, box.getLineIndex());
		root.updateRect(0, 0, 8, 1);
		int draws = 0;
		// Each draw shows one more glyph, 6 indices per quad, and the loop ends after the 3
		// letters of "one".
		while (box.draw(gl.gl))
			assertEquals(6 * ++draws, gl.lastArgs.get("glDrawElements")[1]);
		assertEquals(3, draws);
		assertTrue(box.touchDown(0.5f, 0.5f));
		assertTrue(box.touchUp(0.5f, 0.5f));
		assertEquals(1, box.getLineIndex());
		box.touchDown(0.5f, 0.5f);
		assertFalse(box.touchUp(0.5f, 2f)); // released outside: no page turn
		assertEquals(1, box.getLineIndex());
	}

	@Test
	public void musicVolumesAndFadesBetweenSongs() throws Exception {
		MediaStandIn.install(activity);
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// The system music volume is set to 2/5 of its maximum, and the player volume keeps this
		// share.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 5, 0);
		MediaManager media = new MediaManager(activity);
		media.setLogger(log);
		media.playStreamedMusic("logo_theme.ogg", false, 1);
		assertTrue(media.musicPlayer.isPlaying());
		// A value of 2 still yields 0.4, and -1 yields 0.
		media.setMusicVolume(2);
		assertEquals(0.4f, shadowOf(media.musicPlayer).getLeftVolume(), 0.001); // the system's share stays in
		media.setMusicVolume(-1);
		assertEquals(0, shadowOf(media.musicPlayer).getLeftVolume(), 0.001);
		MediaStandIn.songs.clear();
		// Clears the record so the check below sees only the song started after the fade.
		media.playStreamedMusicFade("level_completed.ogg", false, 0.5f, 1);
		assertTrue(media.fading);
		// Waits at most 40 * 50 ms = 2 s for the next song to start.
		for (int i = 0; i < 40 && MediaStandIn.songs.isEmpty(); i++)
			Thread.sleep(50); // the new song starts when the old one has faded out
		assertFalse(media.fading);
		assertEquals(List.of("music/level_completed.ogg"), MediaStandIn.songs);
		assertTrue(media.playSound("gui_button.wav") > 0);
		assertEquals("sound/gui_button.wav", MediaStandIn.sounds.get(MediaStandIn.sounds.size() - 1));
	}

	@Test
	public void randomTextAndGridHelpers() {
		assertEquals("a bb\nccc\ndddd", RandomUtil.wrapText("a bb ccc dddd", 6));
		// A word longer than the width is broken every 3 characters, and an existing line break is
		// kept.
		assertEquals("abc\ndef\ngh\nx", RandomUtil.wrapText("abcdefgh\nx", 3));
		assertEquals("1:05", RandomUtil.formatTime(65, true));
		assertEquals("1:02:05", RandomUtil.formatTime(3725, true));
		// With false the hours stay inside the minutes: 3725 s gives 62:05.
		assertEquals("62:05", RandomUtil.formatTime(3725, false));
		for (int[] size : new int[][] { { 3, 2 }, { 3, 3 } })
			for (int mode = 0; mode < 4; mode++)
				for (int flips = 0; flips < 4; flips++) {
					HashSet<Integer> cells = new HashSet<Integer>();
					for (int x = 0; x < size[0]; x++)
						for (int y = 0; y < size[1]; y++) {
							// Every mode and flip combination must map the grid onto itself with
							// no two cells landing together; x * 10 + y is unique because y is
							// below 10.
							Point p = RandomUtil.transformPoint(new Point(x, y), mode, (flips & 1) != 0, (flips & 2) != 0, size[0], size[1]);
							assertTrue(p.x >= 0 && p.x < size[0] && p.y >= 0 && p.y < size[1]);
							cells.add(p.x * 10 + p.y);
						}
					assertEquals(size[0] * size[1], cells.size());
				}
		HashSet<Integer> seen = new HashSet<Integer>();
		// 400 draws should reach every value from 0 to 3, both ends included, and never 4.
		for (int i = 0; i < 400; i++)
			seen.add(RandomUtil.randomInt(0, 3));
		assertEquals(4, seen.size());
		assertFalse(seen.contains(4));
		assertTrue(RandomUtil.encode("pna[x]?>>>").matches("[A-Za-z0-9_-]+"));
	}

	@Test
	public void meshesHoldOnlyTheQuadsReserved() {
		GuiMesh mesh = new GuiMesh(log, new PhoneAbilities(log, 2));
		// Room is reserved for one quad, so the second addQuad must be refused.
		mesh.reserve(1);
		mesh.addQuad(0, 0, 0, 1, 1, 0, 0, 1, 1);
		mesh.setQuadColor(new Color(1, 0, 0, 1));
		try {
			mesh.addQuad(0, 0, 0, 1, 1, 0, 0, 1, 1);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("not enough Quads reserved"));
		}
		// Drawing before finish draws nothing, and afterwards it draws the one quad.
		assertEquals(0, mesh.draw(gl.gl)); // not built yet
		mesh.finish();
		assertEquals(1, mesh.draw(gl.gl));
		// Index 1 is the green channel of the first vertex, which is 0 for the red set above.
		assertEquals(0f, mesh.colors[1], 0);
		assertEquals(-0.001953125f, mesh.texCoords[0], 1e-9); // below 480 pixels the texels move
	}
}
