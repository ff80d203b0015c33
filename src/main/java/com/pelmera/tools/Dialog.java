package com.pelmera.tools;

import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Records touches as lines that InputPlayback replays: the delay since the previous touch, x and y
 * at the 480x854 recording size, and the action.
 */
public class Dialog {
	private final PrintWriter out;
	private final float scaleX, scaleY;
	private float lastTime = -1;
	private int frame = 0;

	public Dialog(String fileName, int screenWidth, int screenHeight) throws IOException {
		out = new PrintWriter(new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName + ".txt")));
		scaleX = 480.0f / screenWidth;
		scaleY = 854.0f / screenHeight;
	}

	public void onTouch(float time, MotionEvent event) {
		float delay = lastTime < 0 ? 0 : time - lastTime;
		lastTime = time;
		out.println("frame:" + frame++ + ", delay:" + delay + ", x:" + event.getX() * scaleX + ", y:" + event.getY() * scaleY + ", kind:" + event.getAction());
	}

	/** Ends the recording. */
	@Override
	public void finalize() {
		out.close();
	}
}
