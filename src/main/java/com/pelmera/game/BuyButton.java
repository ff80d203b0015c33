/*
 * Main-panel button with one label. Tapping it opens the full version's market URL, which is taken
 * from the string resources, through GameView.openUrl.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class BuyButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	BuyButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.mainPanel, 0.4f, 1.8f, 7.2f, 1.2f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_buy));
	}
	
	@Override
	public void onAdvance() {
		activity.openUrl(activity.getResources().getString(R.string.market_full_link_url));
	}
}
