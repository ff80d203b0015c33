/*
 * A tappable one-line button on the scores panel whose tap disables that panel.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

/**
 * Closes the scores panel.
 */
class ScoresBackButton extends GuiTextBox {
	final GameView activity;

	ScoresBackButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.scoresPanel, 0.4f, 0.2f, 6.7f, 1, 10.5f, 0.6f, true);
		this.activity = activity;
		// The label is read from the string resources, so it follows the device language.
		addLine(activity.getResources().getString(R.string.button_label_scores_back));
	}

	@Override
	public void onAdvance() {
		activity.scoresPanel.setEnabled(false);
	}
}
