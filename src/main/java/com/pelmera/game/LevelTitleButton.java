package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

/**
 * The scores panel's status text (levels done, medals, school times); GameView sets it.
 */
class LevelTitleButton extends GuiTextBox {
	final GameView activity;

	LevelTitleButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, false, activity.backgroundLayer, activity.scoresPanel, 0.4f, 3.7f, 6.7f, 3.3f, 10.5f, 0.6f, false);
		this.activity = activity;
		setInteractive(false);
	}
}
