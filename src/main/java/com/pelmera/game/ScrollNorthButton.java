/*
 * A two-line main-panel toggle between the map's centre and north scroll modes. It starts disabled
 * and stops blinking once pressed.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollNorthButton extends GuiTextBox {

	final GameView activity;
	
	ScrollNorthButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, 0.6f, 2.1f, 3.2f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_to_center));
		addLine(activity.getResources().getString(R.string.button_label_scroll_to_north));
		setEnabled(false);
	}

	@Override
	public void onAdvance() {
		activity.scrollNorthButton.setBlinking(false);

		if (activity.mapView != null) {
			// Line index 0 selects mode 1 (row offset 12), and index 1 selects mode 0 (offset 6).
			// Without a map, nothing changes.
			int lineIndex = 1 - activity.scrollNorthButton.getLineIndex();
			activity.mapView.setScrollMode(lineIndex);
			activity.updateScrollButtons();
		}
	}
}
