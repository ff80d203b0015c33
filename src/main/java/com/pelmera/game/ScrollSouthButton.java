/*
 * The south counterpart of the north toggle: a two-line main-panel button that starts disabled. It
 * stops blinking when pressed and switches the map scroll mode when a map exists.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollSouthButton extends GuiTextBox {

	final GameView activity;
	
	ScrollSouthButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, 4.2f, 2.1f, 3.2f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_to_center));
		addLine(activity.getResources().getString(R.string.button_label_scroll_to_south));
		setEnabled(false);
	}

	@Override
	public void onAdvance() {
		activity.scrollSouthButton.setBlinking(false);

		if (activity.mapView != null) {
			// Line index 0 gives mode 2, which takes setScrollMode's default branch (offset 0,
			// target 6). Index 1 gives mode 0, the centre offset of 6.
			int lineIndex = 1 - activity.scrollSouthButton.getLineIndex();
			activity.mapView.setScrollMode(2 * lineIndex);
			activity.updateScrollButtons();
		}
	}
}
