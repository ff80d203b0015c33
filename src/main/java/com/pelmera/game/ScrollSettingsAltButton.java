/*
 * A purchase-panel button that snaps the camera back to page (0, 0) and requests a blossom spawn.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollSettingsAltButton extends GuiTextBox {

	final GameView activity;
	
	ScrollSettingsAltButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.purchasePanel, 4.9f, 0.1f, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_settings));
	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(0, 0);
		activity.requestBlossomSpawn();
	}
}
