package com.pelmera.game;

import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the game and plays the commands of the file named by -Dplay, one per line:
 * frames N, wait MS, tap X Y, tap "TEXT", field X Y (map), cell X Y (board), drag X1 Y1 X2 Y2, second, tilt A B C,
 * key BACK|MENU|SEARCH|VOLUME_UP, pause, resume, show. Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		GameRun run = new GameRun();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			switch (w[0]) {
			case "frames": run.frames(Integer.parseInt(w[1])); break;
			case "tap":
				if (w[1].startsWith("\"")) run.tap(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
				else run.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				break;
			case "cell": float[] at = run.cell(Integer.parseInt(w[1]), Integer.parseInt(w[2])); run.tap(at[0], at[1]); break;
			case "field": at = run.field(Integer.parseInt(w[1]), Integer.parseInt(w[2])); run.tap(at[0], at[1]); break;
			case "drag": run.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])); break;
			case "wait": run.waitMillis(Long.parseLong(w[1])); break;
			case "second": run.second(); break;
			case "tilt": run.tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])); break;
			case "key": run.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1])); break;
			case "pause": run.pause(); break;
			case "resume": run.resume(); break;
			case "show": System.out.print(run.show()); break;
			default: throw new IllegalArgumentException("unknown command: " + line);
			}
		}
	}
}
