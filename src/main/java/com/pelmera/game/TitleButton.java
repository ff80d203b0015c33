package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

/**
 * The game's title at the top of the main screen; not interactive.
 */
class TitleButton extends GuiTextBox {
	final GameView activity;

	TitleButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, 0.1f, 13.1f, 7.75f, 1, 0.5f, 1, false);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.title));
		setInteractive(false);
	}
}
