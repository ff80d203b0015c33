package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

/**
 * The rules entry of the learn page: shows the first rules page on the story page, where the
 * story button pages on (outroState -1 is the rules mode).
 */
class LearnScrollButton extends GuiTextBox {
	final GameView activity;

	LearnScrollButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.learnPanel, 0.1f, 0.1f, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_learn_rules));
	}

	@Override
	public void onAdvance() {
		activity.outroState = -1;
		activity.rulesPage = 0;
		activity.outroButton.startAnimation(activity.getNextRulesText());
		activity.cameraController.snapTo(0, 1);
	}
}
