/*
 * Large advert-panel button that adds no text lines of its own. Tapping it calls
 * GameView.openMarketLink.
 */
package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

class PlayButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	PlayButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 1024.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.advertPanel, 0.0f, GameView.layoutY, 8.0f, 4.0f, 0.5f, 0.6f, false);
		activity = parentUi;
	}
	
	@Override
	public void onAdvance() {
		activity.openMarketLink();
	}
}
