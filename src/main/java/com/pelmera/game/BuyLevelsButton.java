/*
 * Advert-panel button with one label. Tapping it hands control to GameView.updatePurchaseState
 * instead of opening a link itself.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class BuyLevelsButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	BuyLevelsButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.advertPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_advertisement_buylevels));
	}
	
	@Override
	public void onAdvance() {
		activity.updatePurchaseState();
	}
}
