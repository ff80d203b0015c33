/*
 * A non-interactive map-panel label showing fixed text, with auto-advance off, so it serves as a
 * display rather than a press target.
 */
package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

class StartButton extends GuiTextBox {

	final GameView activity;
	
	StartButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mapPanel, 1.75f, 1.5f, 4.5f, 3, 10.5f, 0.6f, true);
		this.activity = activity;
		setInteractive(false);
		setText("Start!");
		setAutoAdvance(false);
	}

}
