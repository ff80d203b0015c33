package com.pelmera.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.util.Random;

/** Static helpers around one shared random source, text and e-mail. */
public class RandomUtil {
	private static final Random random = new Random();

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	/** A whole number from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static boolean randomBoolean() {
		return random.nextBoolean();
	}

	public static float nextFloat() {
		return random.nextFloat();
	}

	public static float randomRange(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Breaks every line of text at spaces so no segment is longer than maxChars; a longer word is
	 * cut.
	 */
	public static String wrapText(String text, int maxChars) {
		StringBuilder out = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0)
				out.append('\n');
			int length = 0;
			for (String word : lines[l].split(" ")) {
				if (length > 0 && length + 1 + word.length() > maxChars) {
					out.append('\n');
					length = 0;
				} else if (length > 0) {
					out.append(' ');
					length++;
				}
				for (; word.length() > maxChars; word = word.substring(maxChars))
					out.append(word, 0, maxChars).append('\n');
				out.append(word);
				length += word.length();
			}
		}
		return out.toString();
	}

	/** m:ss, or h:mm:ss from an hour on when withHours is set. */
	public static String formatTime(int seconds, boolean withHours) {
		int minutes = seconds / 60;
		if (withHours && minutes >= 60)
			return String.format("%d:%02d:%02d", minutes / 60, minutes % 60, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/** A URL-safe text form of the code, for a query parameter. */
	public static String encode(String code) {
		return Base64.encodeToString(code.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Maps a cell of a w x h grid by a rotation mode (bit 0: transpose, square grids only; bit 1:
	 * half turn) and the mirror flags; every cell stays inside the grid.
	 */
	public static Point transformPoint(Point p, int mode, boolean flipX, boolean flipY, int w, int h) {
		int x = p.x, y = p.y;
		if ((mode & 1) != 0 && w == h) {
			x = p.y;
			y = p.x;
		}
		if ((mode & 2) != 0) {
			x = w - 1 - x;
			y = h - 1 - y;
		}
		return new Point(flipX ? w - 1 - x : x, flipY ? h - 1 - y : y);
	}

	public static String getCurrentInfo() {
		Runtime runtime = Runtime.getRuntime();
		return "memory used: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " of " + runtime.maxMemory() / 1024 + " KB";
	}

	/** Opens the e-mail apps' chooser with a mail to one address. */
	public static void sendEmail(Context context, String chooserTitle, String to, String subject, String body) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		mail.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(mail, chooserTitle));
	}
}
