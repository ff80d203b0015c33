/*
 * A learn-panel button at vertical position 10.9 whose press asks the game view to start the learn
 * demo in mode 2.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class LearnDifficultButton extends GuiTextBox {

	final GameView activity;
	
	LearnDifficultButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.learnPanel, 0.1f, 10.9f, 7.8f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_learn_watch_difficult));
	}

	@Override
	public void onAdvance() {
		activity.startLearnDemo(2);
	}
}
