/*
 * Gives tests a read-only view of GUI state: boxes walks the widget tree, text and rect read one
 * text box's current line and its pixel rectangle, and map turns a mesh's quads into a grid of
 * tile characters. The other methods return single fields of scroll, view and group objects. No
 * state is kept between calls.
 */
package com.pelmera.tools;

import java.util.ArrayList;
import java.util.List;

/** Reads what the GUI shows: the visible text boxes, their text and their rectangle in pixels. */
public class Screen {
	/**
	 * Depth-first and parent before children, so the list follows drawing order of the tree; a
	 * disabled or out-of-view node hides its whole subtree.
	 */
	public static List<GuiTextBox> boxes(GuiBase root) {
		List<GuiTextBox> found = new ArrayList<GuiTextBox>();
		if (root.enabled && root.inView) {
			if (root instanceof GuiTextBox && ((GuiTextBox) root).lines.size() > 0)
				found.add((GuiTextBox) root);
			for (Object child : root.children)
				found.addAll(boxes((GuiBase) child));
		}
		return found;
	}

	public static String text(GuiTextBox box) {
		// An index outside the lines, such as -1, gives an empty string instead of an exception.
		return box.lineIndex >= 0 && box.lineIndex < box.lines.size() ? (String) box.lines.elementAt(box.lineIndex) : "";
	}

	/** left, top, right, bottom in screen pixels of a width x height view. */
	public static int[] rect(GuiBase box, int width, int height) {
		// The query rectangle maps to the full view; y is measured down from queryTop, so top
		// becomes a smaller pixel row than bottom. Example: queryLeft 0, queryRight 8, left 2 and
		// width 480 give 2 / 8 * 480 = 120.
		float w = box.queryRight - box.queryLeft, h = box.queryTop - box.queryBottom;
		return new int[] { Math.round((box.left - box.queryLeft) / w * width), Math.round((box.queryTop - box.top) / h * height),
				Math.round((box.right - box.queryLeft) / w * width), Math.round((box.queryTop - box.bottom) / h * height) };
	}

	public static boolean blinking(GuiTextBox box) {
		return box.blinkTimer >= 0;
	}

	/**
	 * The map tiles of a GUI mesh, top row first: blank where nothing is drawn, 0 a locked field,
	 * 1-7 a tutorial, a-c a level's difficulty, A-E a medal (A worst, E best).
	 */
	public static String map(BasicMesh mesh) {
		// Rows sorted highest y first, so the text comes out top row first.
		java.util.TreeMap<Integer, java.util.TreeMap<Integer, Character>> rows = new java.util.TreeMap<Integer, java.util.TreeMap<Integer, Character>>(java.util.Collections.reverseOrder());
		int minX = Integer.MAX_VALUE;
		// Each quad has four vertices, and only its first vertex is read.
		for (int v = 0; v < mesh.vertexCount; v += 4) {
			float u = mesh.texCoords[v * 2], z = mesh.vertices[v * 3 + 2];
			int x = Math.round(mesh.vertices[v * 3]), y = Math.round(mesh.vertices[v * 3 + 1]);
			char c;
			// Depth decides the kind: above 0.3 a medal, below 0 a field, anything else is
			// skipped. A medal index of 4 gives 'A', 0 gives 'E'.
			if (z > 0.3f)
				c = (char) ('A' + 4 - Math.round((u - 0.33789062f) / 0.08203125f));
			else if (z < 0) {
				int state = 2 * Math.round(u / 0.1171875f) + Math.round((mesh.texCoords[v * 2 + 1] - 0.8828125f) / 0.1171875f);
				// State 0 gives '0', and state 13 gives 'a'.
				c = state == 0 ? '0' : state < 12 ? (char) ('0' + state) : (char) ('a' + state - 13);
			} else
				continue;
			minX = Math.min(minX, x);
			if (!rows.containsKey(y))
				rows.put(y, new java.util.TreeMap<Integer, Character>());
			rows.get(y).put(x, c);
		}
		StringBuilder out = new StringBuilder();
		// Steps one unit at a time from the top row down to the bottom one, so a y with no tiles
		// still prints an empty line.
		for (int y = rows.isEmpty() ? 0 : rows.firstKey(); !rows.isEmpty() && y >= rows.lastKey(); y--) {
			// Every row starts at the smallest x over all rows, so columns line up, and it ends at
			// that row's own last tile.
			for (int x = minX; rows.containsKey(y) && x <= rows.get(y).lastKey(); x++)
				out.append(rows.get(y).containsKey(x) ? rows.get(y).get(x) : ' ');
			out.append('\n');
		}
		return out.toString();
	}

	public static float scrollX(ScrollPosition view) {
		return view.posX;
	}

	public static float scrollY(ScrollPosition view) {
		return view.posY;
	}

	public static boolean settled(ScrollPosition view) {
		// Counts as settled once both axes are within 0.01 of their targets.
		return Math.abs(view.posX - view.targetX) <= 0.01f && Math.abs(view.posY - view.targetY) <= 0.01f;
	}

	public static int logoFramesLeft(GameView view) {
		return view.logoVerticesLeft;
	}

	public static ParticleManager particles(GameView view) {
		return view.particles;
	}

	public static float[] rotation(GameView view) {
		return new float[] { view.rotationX, view.rotationY, view.rotationZ };
	}

	public static boolean blendEnabled(GuiGroup group) {
		return group.blendEnabled;
	}
}
