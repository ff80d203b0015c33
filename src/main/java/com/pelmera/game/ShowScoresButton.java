/*
 * A main-panel button sized and placed from the game view's scroll bounds fields; each press
 * toggles whether the scores panel is enabled.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ShowScoresButton extends GuiTextBox {

	final GameView activity;
	
	ShowScoresButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, activity.scrollMinY, activity.scrollStartY, activity.scrollMaxY, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_show_scores));
	}

	@Override
	public void onAdvance() {
		activity.scoresPanel.toggleEnabled();
	}
}
