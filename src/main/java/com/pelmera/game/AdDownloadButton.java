/*
 * A one-line advert-panel text button labelled from the download string resource. Pressing it asks
 * the game view to open its market link.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class AdDownloadButton extends GuiTextBox {

	final GameView activity;
	
	AdDownloadButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.advertPanel, 0.1f, GameView.layoutY, 7.8f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_advertisement_download));
	}

	@Override
	public void onAdvance() {
		activity.openMarketLink();
	}
}
