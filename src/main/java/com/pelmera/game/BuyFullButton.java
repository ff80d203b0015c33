/*
 * Advert-panel button with one label. Tapping it opens the same full-version market URL as
 * BuyButton, through GameView.openUrl.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class BuyFullButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	BuyFullButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.advertPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_advertisement_buyfull));
	}
	
	@Override
	public void onAdvance() {
		activity.openUrl(activity.getResources().getString(R.string.market_full_link_url));
	}
}
