/*
 * Advert-panel button placed at x 3.6 with one label. Tapping it moves the shared cameraController
 * straight to a position rather than setting a target.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ContinueAdButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	ContinueAdButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.advertPanel, 3.6f, 0.0f, 4.32f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_advertisement_continue));
	}
	
	@Override
	public void onAdvance() {
		// Sends the camera to cell 0,0.
		activity.cameraController.snapTo(0, 0);
	}
}
