/*
 * A learn-panel button at vertical position 12 whose press starts the learn demo in mode 1; the
 * difficult variant uses mode 2.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class LearnEasyButton extends GuiTextBox {

	final GameView activity;
	
	LearnEasyButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.learnPanel, 0.1f, 12f, 7.8f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_learn_watch_easy));
	}

	@Override
	public void onAdvance() {
		activity.startLearnDemo(1);
	}
}
