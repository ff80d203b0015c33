/*
 * A scores-panel button at y 1.4 whose press asks the game view to open a fixed scores address.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ViewScoresButton extends GuiTextBox {

	final GameView activity;
	
	ViewScoresButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.scoresPanel, 0.4f, 1.4f, 6.7f, 1, 10.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_view_scores));
	}

	@Override
	public void onAdvance() {
		activity.openUrl("http://www.studio.example/scores/");
	}
}
