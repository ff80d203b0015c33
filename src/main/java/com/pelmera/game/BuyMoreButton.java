package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class BuyMoreButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	BuyMoreButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.mainPanel, 2.7f, parentUi.rowSpacing, 5.2f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		addLine(parentUi.getResources().getString(R.string.button_label_buy_more));
	}
	
	@Override
	public void onAdvance() {
		// The demo opens the full version's market page. Otherwise it takes the same
		// updatePurchaseState path as BuyLevelsButton.
		if(GameView.demoMode)
			activity.openUrl(activity.getResources().getString(R.string.market_full_link_url));
		else {
			activity.updatePurchaseState();
		}
	}
}
